// Stand-in for the Nokia UI API, which no package registry serves: only the member that the
// game calls. DirectUtils.getDirectGraphics hands out one that draws through MIDP 2.0.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
