/*
 * Starts the maze game. It builds the canvas and the sprite renderer, and fills them from the
 * bundled sprites.bin resource. It then prepares the renderer's cache, off-screen buffer and HUD,
 * and makes the canvas current. Both objects are held in static fields, which is how the canvas's
 * paint reaches the renderer.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class MovinMazeApp extends MIDlet {
    public static MazeCanvas gameCanvas;
    public static SpriteRenderer renderer;
    // A maze tile's size in pixels.
    public static int tileWidth = 16;
    public static int tileHeight = 12;

    /**
     * The sprite tables and the canvas's block tables are set before initCache, createBuffer and
     * drawHud run. createBuffer takes the size of the canvas made just above.
     */
    protected void startApp() throws MIDletStateChangeException {
        MovinMazeApp.gameCanvas = new MazeCanvas();
        MovinMazeApp.renderer = new SpriteRenderer(this);
        try {
            // sprites.bin: sprite headers, palette chunks, the blockSpriteBase table, pickupSpriteBase.
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/sprites.bin"));
            MovinMazeApp.renderer.spriteHeaders = readArrays(in);
            MovinMazeApp.renderer.spriteData = readArrays(in);
            // Stored as a signed short count followed by that many signed shorts, so a value above
            // 32767 reads back negative.
            int[] blockSpriteBase = new int[in.readShort()];
            for (int i = 0; i < blockSpriteBase.length; ++i) {
                blockSpriteBase[i] = in.readShort();
            }
            MovinMazeApp.gameCanvas.blockSpriteBase = blockSpriteBase;
            MovinMazeApp.gameCanvas.pickupSpriteBase = in.readShort();
            in.close();
        } catch (IOException e) {
            // A read error aborts start-up as a MIDletStateChangeException carrying the error's
            // text.
            throw new MIDletStateChangeException(e.toString());
        }

        MovinMazeApp.renderer.initCache();
        MovinMazeApp.renderer.createBuffer(MovinMazeApp.gameCanvas.getWidth(), MovinMazeApp.gameCanvas.getHeight());
        MovinMazeApp.renderer.drawHud();
        Display.getDisplay(this).setCurrent(MovinMazeApp.gameCanvas);
    }

    // A count, then for each array its length and its bytes.
    private static byte[][] readArrays(DataInputStream in) throws IOException {
        // Example: bytes 00 02, 00 03, three data bytes, 00 00 give two arrays, one of three bytes
        // and one empty; a stream that ends early makes readFully throw EOFException.
        byte[][] arrays = new byte[in.readShort()][];
        for (int i = 0; i < arrays.length; ++i) {
            arrays[i] = new byte[in.readShort()];
            in.readFully(arrays[i]);
        }
        return arrays;
    }

    /**
     * Pause and destroy do nothing; all game state stays in the static fields.
     */
    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
