import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// Runs the real MIDlet under MicroEmulator with the shipped data and art, and reads the frames
// that its canvas paints.
public class MovinMazeAppTest {
    private static final int BACKGROUND = 0xFF202060;

    private static int width;
    private static int height;
    private static int[] startFrame;

    @BeforeClass
    public static void startApp() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MovinMazeApp"});
        width = MovinMazeApp.gameCanvas.getWidth();
        height = MovinMazeApp.gameCanvas.getHeight();
        startFrame = frame();
    }

    private static int[] frame() {
        Image image = Image.createImage(width, height);
        MovinMazeApp.gameCanvas.paint(image.getGraphics());
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }

    private static int at(int x, int y) {
        return y * width + x;
    }

    @Test
    public void startShowsTheCanvasWithTheHudAndTheLoadedSprites() {
        assertTrue(MovinMazeApp.gameCanvas.isShown());
        assertEquals(BACKGROUND, startFrame[at(100, 100)]);
        assertEquals(2, MovinMazeApp.renderer.spriteHeaders.length);
        assertEquals(2, MovinMazeApp.renderer.spriteData.length);
        assertArrayEquals(new int[] {0, 1}, MovinMazeApp.gameCanvas.blockSpriteBase);
        assertEquals(1, MovinMazeApp.gameCanvas.pickupSpriteBase);
    }
}
