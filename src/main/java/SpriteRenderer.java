/*
 * Draws game graphics in three layers: a static off-screen buffer, queued sprites, then queued
 * lines. createBuffer must run before drawHud, drawImageAt or clearArea, and initCache before any
 * queueing, since those methods allocate what the others write into. Sprite images are built
 * lazily from raw header and palette bytes into PNG data, then cached per palette and sprite pair.
 * Queueing and rendering share the queues and are synchronized on the renderer, so a frame never
 * reads a half-written entry.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteRenderer {
    public byte[][] spriteHeaders;
    public byte[][] spriteData;
    /**
     * Indexed [paletteIndex][spriteIndex]; a null slot means that combination has not been built
     * yet.
     */
    private Image[][] imageCache;
    /**
     * Five shorts per sprite: x, y, sprite index, palette index and transform.
     */
    private short[] commandQueue;
    private int commandCount;
    private short[] lineQueue;
    private int lineCount;
    private MovinMazeApp app;
    private Image buffer;
    private Graphics bufferGraphics;

    // PNG file signature
    private static final byte[] PNG_SIGNATURE = {-119, 80, 78, 71, 13, 10, 26, 10};

    // tRNS chunk: one alpha entry making palette index 0 transparent, followed by its CRC
    private static final byte[] TRNS_CHUNK = {0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};

    // IEND chunk with CRC
    private static final byte[] IEND_CHUNK = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};

    public SpriteRenderer(MovinMazeApp app) {
        this.app = app;
    }

    public final void createBuffer(int width, int height) {
        this.buffer = Image.createImage(width, height);
        this.bufferGraphics = this.buffer.getGraphics();
    }

    /**
     * Loads both images from resources on every call. Any failure is swallowed, so the buffer can
     * be left with only the background drawn.
     */
    public final void drawHud() {
        try {
            Image hudBg = Image.createImage("/background.png");
            this.bufferGraphics.drawImage(hudBg, 0, 0, 20);
            int pickupBase = MovinMazeApp.gameCanvas.pickupSpriteBase;
            int pickupIconIndex = MovinMazeApp.gameCanvas.blockSpriteBase[pickupBase];
            Image pickupIcon = Image.createImage("/hud_icons/" + pickupIconIndex + ".png");
            this.bufferGraphics.drawImage(pickupIcon, 13, 8, 20);
        } catch (Exception e) {
        }

    }

    public final void drawImageAt(Image image, int x, int y, int unused) {
        this.bufferGraphics.drawImage(image, x, y, 20);
    }

    public final void clearArea(int unused, int x, int y) {
        this.bufferGraphics.setColor(0);
        // The fill starts one pixel above y but keeps the full tile height.
        this.bufferGraphics.fillRect(x, y - 1, MovinMazeApp.tileWidth, MovinMazeApp.tileHeight);
    }

    /**
     * Holds at most 12 lines (48 of the 50 shorts). A 13th line overflows the array and throws.
     */
    public final synchronized void queueLine(int x1, int y1, int x2, int y2) {
        this.lineQueue[this.lineCount++] = (short)x1;
        this.lineQueue[this.lineCount++] = (short)y1;
        this.lineQueue[this.lineCount++] = (short)x2;
        this.lineQueue[this.lineCount++] = (short)y2;
    }

    public final void initCache() {
        try {
            // spriteHeaders and spriteData must already be assigned, or this allocation fails and
            // only prints the exception.
            this.imageCache = new Image[this.spriteData.length][this.spriteHeaders.length];
        } catch (Exception e) {
            System.out.println(">> >> " + e);
        }

        // Room for 102 sprite commands (510 shorts). Queueing a 103rd throws.
        this.commandQueue = new short[512];
        this.lineQueue = new short[50];
    }

    // Assembles a paletted PNG in memory from a sprite header (IHDR, IDAT pieces, pixels)
    // and a 780-byte palette chunk, then caches the decoded image.
    public final void buildSpriteImage(int spriteIndex, int paletteIndex) {
        byte[] header = this.spriteHeaders[spriteIndex];
        byte[] palette = this.spriteData[paletteIndex];
        // Header bytes 0 and 1 give width and height. Each row takes one extra byte, plus 15
        // leading bytes. For width 2 and height 3 this is 3*3+15 = 24, making the array 24+846 =
        // 870 bytes long.
        int dataLength = (header[0] + 1) * header[1] + 15;
        byte[] png = new byte[dataLength + 826 + 20];

        int i;
        for (i = 0; i < 8; ++i) {
            png[i] = PNG_SIGNATURE[i];
        }

        // The 25 bytes at offset 8 come from header positions 4 to 28.
        for (i = 0; i < 25; ++i) {
            png[i + 8] = header[i + 4];
        }

        for (i = 0; i < 780; ++i) {
            png[i + 33] = palette[i];
        }

        for (i = 0; i < 13; ++i) {
            png[i + 33 + 780] = TRNS_CHUNK[i];
        }

        // Copies 15 bytes to offsets 826 to 840. Offset 841 stays zero as the first row's leading
        // byte.
        for (i = 0; i < 15; ++i) {
            png[i + 793 + 33] = header[i + 29];
        }

        // Rows are packed tightly in the header but spaced width+1 apart here, so each row keeps a
        // zero byte before it. With width 2, rows land at 842, 845 and 848.
        for (int row = 0; row < header[1]; ++row) {
            for (i = 0; i < header[0]; ++i) {
                int src = i + 44 + row * header[0];
                png[i + 809 + 33 + row * (header[0] + 1)] = header[src];
            }
        }

        // Copies the 8 header bytes that follow the pixels. They land right after the last row, at
        // 826+dataLength (850 in the width-2 example).
        for (i = 0; i < 8; ++i) {
            png[i + 793 + 33 + dataLength] = header[i + 44 + header[0] * header[1]];
        }

        for (i = 0; i < 12; ++i) {
            png[i + 793 + 33 + dataLength + 8] = IEND_CHUNK[i];
        }

        this.imageCache[paletteIndex][spriteIndex] = Image.createImage(png, 0, png.length);
    }

    public final synchronized void queueSprite(int x, int y, int spriteIndex, int paletteIndex, int transform) {
        this.commandQueue[this.commandCount++] = (short)x;
        this.commandQueue[this.commandCount++] = (short)y;
        this.commandQueue[this.commandCount++] = (short)spriteIndex;
        this.commandQueue[this.commandCount++] = (short)paletteIndex;
        this.commandQueue[this.commandCount++] = (short)transform;
    }

    public final synchronized void clearQueues() {
        this.commandCount = 0;
        this.lineCount = 0;
    }

    /**
     * Draws the buffer, then sprites, then lines, so lines appear on top. Queue counts are not
     * reset here; clearQueues does that.
     */
    public final synchronized void renderQueued(Graphics g, DirectGraphics directGraphics, int unused1, int unused2) {
        g.drawImage(this.buffer, 0, 0, 20);
        int pos = 0;

        while (pos < this.commandCount) {
            short x = this.commandQueue[pos++];
            short y = this.commandQueue[pos++];
            short spriteIndex = this.commandQueue[pos++];
            short paletteIndex = this.commandQueue[pos++];
            short transform = this.commandQueue[pos++];
            byte[] header = this.spriteHeaders[spriteIndex];
            if (this.imageCache[paletteIndex][spriteIndex] == null) {
                this.buildSpriteImage(spriteIndex, paletteIndex);
            }

            if (transform == 0) {
                // Header bytes 2 and 3 are the sprite's anchor, subtracted so (x, y) marks that
                // point.
                g.drawImage(this.imageCache[paletteIndex][spriteIndex], x - header[2], y - header[3], 20);
            } else {
                int offsetX = 0;
                int offsetY = 0;
                int manipulation = 0;
                // Each transform recomputes the anchor inside the rotated or flipped image, using
                // width and height swapped where needed. For case 2, with width 10, height 6 and
                // anchor (2,1), the draw happens at (x-8, y-5). A transform outside 1 to 7 draws
                // at (x, y) with manipulation 0.
                switch (transform) {
                    case 1:
                        offsetX = header[1] - header[3];
                        offsetY = header[2];
                        manipulation = 270;
                        break;
                    case 2:
                        offsetX = header[0] - header[2];
                        offsetY = header[1] - header[3];
                        manipulation = 180;
                        break;
                    case 3:
                        offsetX = header[3];
                        offsetY = header[0] - header[2];
                        manipulation = 90;
                        break;
                    case 4:
                        offsetX = header[0] - header[2];
                        offsetY = header[3];
                        manipulation = 8192;
                        break;
                    case 5:
                        offsetX = header[2];
                        offsetY = header[1] - header[3];
                        manipulation = 16384;
                        break;
                    case 6:
                        offsetX = header[3];
                        offsetY = header[2];
                        manipulation = 16474;
                        break;
                    case 7:
                        offsetX = header[1] - header[3];
                        offsetY = header[0] - header[2];
                        manipulation = 8282;
                }

                directGraphics.drawImage(this.imageCache[paletteIndex][spriteIndex], x - offsetX, y - offsetY, 20, manipulation);
            }
        }

        pos = 0;

        while (pos < this.lineCount) {
            short x1 = this.lineQueue[pos++];
            short y1 = this.lineQueue[pos++];
            short x2 = this.lineQueue[pos++];
            short y2 = this.lineQueue[pos++];
            g.setColor(8708470);
            g.drawLine(x1, y1, x2, y2);
        }

    }
}
