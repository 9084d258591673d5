/*
 * Checks start-up, the HUD, direct drawing into the buffer, palette decoding, sprite transforms
 * and line drawing by comparing painted pixels with expected colours. The MIDlet is launched once
 * per class and its loaded tables are kept. Before each test those tables are put back and the
 * renderer's cache, queues, buffer and HUD are rebuilt, so one test's swapped tables or queued
 * drawings never reach the next.
 */
import java.io.IOException;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Image;

import org.junit.Before;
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
    private static final int ICON_0 = 0xFFF0C000;
    private static final int ICON_1 = 0xFF00C0C0;
    private static final int PALETTE_0 = 0xFFE03030;
    private static final int PALETTE_1 = 0xFF3050E0;
    private static final int BLACK = 0xFF000000;
    private static final int LINE = 0xFF84E176;

    private static int width;
    private static int height;
    private static int[] startFrame;
    private static byte[][] spriteHeaders;
    private static int[] blockSpriteBase;
    private static int pickupSpriteBase;

    @BeforeClass
    public static void startApp() {
        // Headless runs the MIDlet's startApp, which fills the static canvas and renderer read
        // below; startFrame is taken before any test changes state.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MovinMazeApp"});
        width = MovinMazeApp.gameCanvas.getWidth();
        height = MovinMazeApp.gameCanvas.getHeight();
        startFrame = frame();
        spriteHeaders = MovinMazeApp.renderer.spriteHeaders;
        blockSpriteBase = MovinMazeApp.gameCanvas.blockSpriteBase;
        pickupSpriteBase = MovinMazeApp.gameCanvas.pickupSpriteBase;
    }

    // Each test starts from the state that startApp leaves.
    @Before
    public void resetToStart() {
        // The HUD and transform tests replace these fields, so they are restored first. As in the
        // transform test, initCache runs after the headers are set.
        MovinMazeApp.renderer.spriteHeaders = spriteHeaders;
        MovinMazeApp.gameCanvas.blockSpriteBase = blockSpriteBase;
        MovinMazeApp.gameCanvas.pickupSpriteBase = pickupSpriteBase;
        MovinMazeApp.renderer.initCache();
        MovinMazeApp.renderer.clearQueues();
        MovinMazeApp.renderer.createBuffer(width, height);
        MovinMazeApp.renderer.drawHud();
    }

    private static int[] frame() {
        Image image = Image.createImage(width, height);
        // getRGB copies the painted image row by row with a scan length of width, so pixels[at(x,
        // y)] is the pixel at (x, y).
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
        assertEquals(2, spriteHeaders.length);
        assertEquals(2, MovinMazeApp.renderer.spriteData.length);
        assertArrayEquals(new int[] {0, 1}, blockSpriteBase);
        assertEquals(1, pickupSpriteBase);
    }

    @Test
    public void hudDrawsTheBackgroundAndThePickupIconAndSurvivesAMissingIcon() {
        int[] pixels = frame();
        // The icon fills the 8 x 8 square from (13, 8) to (20, 15).
        assertEquals(BACKGROUND, pixels[at(12, 8)]);
        assertEquals(ICON_1, pixels[at(13, 8)]);
        assertEquals(ICON_1, pixels[at(20, 15)]);
        assertEquals(BACKGROUND, pixels[at(21, 16)]);

        // Entry 99 names no loaded sprite; drawHud must still return and leave the icon's place
        // background. A fresh buffer is made first so that only this drawHud's output is checked.
        MovinMazeApp.gameCanvas.blockSpriteBase = new int[] {99};
        MovinMazeApp.gameCanvas.pickupSpriteBase = 0;
        MovinMazeApp.renderer.createBuffer(width, height);
        MovinMazeApp.renderer.drawHud();
        assertEquals(BACKGROUND, frame()[at(13, 8)]);
    }

    @Test
    public void drawImageAtAndClearAreaPaintTheBuffer() throws IOException {
        MovinMazeApp.renderer.drawImageAt(Image.createImage("/hud_icons/0.png"), 40, 50, 0);
        MovinMazeApp.renderer.clearArea(0, 100, 120);
        int[] pixels = frame();
        assertEquals(ICON_0, pixels[at(40, 50)]);
        assertEquals(ICON_0, pixels[at(47, 57)]);
        assertEquals(BACKGROUND, pixels[at(39, 50)]);
        assertEquals(BACKGROUND, pixels[at(40, 49)]);

        // With 16 x 12 tiles the black block spans (100, 119) to (115, 130), one row above the y
        // passed to clearArea; right and bottom are one past its edges.
        int right = 100 + MovinMazeApp.tileWidth;
        int bottom = 119 + MovinMazeApp.tileHeight;
        assertEquals(BLACK, pixels[at(100, 119)]);
        assertEquals(BLACK, pixels[at(right - 1, bottom - 1)]);
        assertEquals(BACKGROUND, pixels[at(99, 119)]);
        assertEquals(BACKGROUND, pixels[at(100, 118)]);
        assertEquals(BACKGROUND, pixels[at(right, 119)]);
        assertEquals(BACKGROUND, pixels[at(100, bottom)]);
    }

    @Test
    public void spritesDecodeInEachPaletteWithIndexZeroTransparent() {
        // Sprite 0 is 10 x 6 with its anchor at (3, 2).
        MovinMazeApp.renderer.queueSprite(50, 60, 0, 0, 0);
        // The fourth argument picks the palette. The anchor puts the copies' top-left corners at
        // (47, 58) and (97, 58); (47, 58) stays background because the border is index 0.
        MovinMazeApp.renderer.queueSprite(100, 60, 0, 1, 0);
        int[] pixels = frame();
        assertEquals(BACKGROUND, pixels[at(47, 58)]);
        assertEquals(PALETTE_0, pixels[at(48, 59)]);
        assertEquals(PALETTE_0, pixels[at(55, 62)]);
        assertEquals(PALETTE_1, pixels[at(98, 59)]);
    }

    // For sprite 1 (6 x 12, anchor (2, 4)) queued at (60, 60): left, top, width, height of the
    // sprite, and the pixel that its anchor pixel lands on, for transforms 0 to 7.
    private static final int[][] BOXES = {
        {58, 56, 6, 12, 60, 60}, {52, 58, 12, 6, 59, 60}, {56, 52, 6, 12, 59, 59}, {56, 56, 12, 6, 60, 59},
        {56, 56, 6, 12, 59, 60}, {58, 52, 6, 12, 60, 59}, {56, 58, 12, 6, 60, 60}, {52, 56, 12, 6, 59, 59}};

    @Test
    public void queuedSpritesLandOnTheirAnchorInEveryTransformUnderTheLines() {
        // Sprite 1 is swapped for a copy whose anchor pixel is transparent, and initCache rebuilds
        // from it; empty is the frame with nothing queued.
        MovinMazeApp.renderer.spriteHeaders = new byte[][] {spriteHeaders[0], markAnchor(spriteHeaders[1])};
        MovinMazeApp.renderer.initCache();
        int[] empty = frame();
        for (int transform = 0; transform < 8; ++transform) {
            MovinMazeApp.renderer.clearQueues();
            MovinMazeApp.renderer.queueSprite(60, 60, 1, 0, transform);
            int[] pixels = frame();
            // Bounding box (min x, min y, max x, max y) of pixels differing from empty, started
            // inverted so the first changed pixel sets all four.
            int[] drawn = {width, height, -1, -1};
            for (int i = 0; i < pixels.length; ++i) {
                if (pixels[i] != empty[i]) {
                    drawn[0] = Math.min(drawn[0], i % width);
                    drawn[1] = Math.min(drawn[1], i / width);
                    drawn[2] = Math.max(drawn[2], i % width);
                    drawn[3] = Math.max(drawn[3], i / width);
                }
            }
            // The sprite's one-pixel border is transparent.
            int[] box = BOXES[transform];
            // Example, transform 1: box {52, 58, 12, 6} expects drawn pixels from (53, 59) to (62,
            // 62), with background at the anchor (59, 60).
            assertArrayEquals("transform " + transform,
                    new int[] {box[0] + 1, box[1] + 1, box[0] + box[2] - 2, box[1] + box[3] - 2}, drawn);
            assertEquals("anchor of transform " + transform, BACKGROUND, pixels[at(box[4], box[5])]);
        }

        // Transform 7's sprite covers (53..62, 57..60).
        MovinMazeApp.renderer.queueLine(0, 58, 100, 58);
        // The line shows inside the sprite, so lines paint over sprites; clearing the queues
        // restores the empty frame exactly.
        assertEquals(LINE, frame()[at(55, 58)]);
        MovinMazeApp.renderer.clearQueues();
        assertArrayEquals(empty, frame());
    }

    // A copy of a sprite header whose anchor pixel is transparent, its checksums made anew.
    private static byte[] markAnchor(byte[] sprite) {
        // header[0] and header[1] hold width and height and header[2] and header[3] the anchor's
        // column and row. The pixel indices follow from offset 44, row by row. For sprite 1, the
        // anchor byte is 44 + 4 * 6 + 2 = 70 and end is 116.
        byte[] header = sprite.clone();
        int spriteWidth = header[0];
        int end = 44 + spriteWidth * header[1];
        header[44 + header[3] * spriteWidth + header[2]] = 0;
        // Each row is copied after one zero byte, 7 * 12 = 84 bytes for sprite 1.
        byte[] rows = new byte[(spriteWidth + 1) * header[1]];
        for (int row = 0; row < header[1]; ++row) {
            System.arraycopy(header, 44 + row * spriteWidth, rows, 1 + row * (spriteWidth + 1), spriteWidth);
        }
        // An Adler-32 of rows goes big-endian at end. A CRC-32 over header bytes 33 to 43, rows
        // and those Adler bytes follows it.
        Adler32 adler = new Adler32();
        adler.update(rows);
        CRC32 crc = new CRC32();
        crc.update(header, 33, 11);
        crc.update(rows);
        for (int i = 0; i < 4; ++i) {
            header[end + i] = (byte) (adler.getValue() >> (24 - 8 * i));
        }
        crc.update(header, end, 4);
        for (int i = 0; i < 4; ++i) {
            header[end + 4 + i] = (byte) (crc.getValue() >> (24 - 8 * i));
        }
        return header;
    }
}
