import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MazeCanvas extends Canvas {
    // Sprite index of each block kind; drawHud shows the icon of the pickup's.
    public int[] blockSpriteBase;
    public int pickupSpriteBase;

    protected void paint(Graphics g) {
        MovinMazeApp.renderer.renderQueued(g, DirectUtils.getDirectGraphics(g), 0, 0);
    }
}
