/*
 * Starts the game once in a 1024x768 window before any test, through an anonymous DallaTix
 * subclass that reads two levels in init, counts update calls and samples six pixel colours on the
 * fifth rendered frame before closing the window. The hooks store everything in static fields, so
 * both tests only read those values and depend on runWindow having returned first. Level 6 must
 * match its expected rows, level 99 must come back empty, and the sampled colours must equal fixed
 * RGB values.
 */
package dallatix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.newdawn.slick.AppGameContainer;
import org.newdawn.slick.Color;
import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.SlickException;

import dallatix.levels.LevelDraw;

/**
 * Runs the window for a few frames under the display (Xvfb in CI):
 * LevelDraw needs the GL context that the container makes.
 */
public class DallaTixTest {

    /**
     * Static so the anonymous game subclass can write them during the run and the test methods can
     * read them afterwards.
     */
    static ArrayList<char[]> level6;
    static ArrayList<char[]> missingLevel;
    /**
     * Only needs to be positive to show that the game loop called update.
     */
    static int updates;
    static Color wall, box, keeper, hole, bestWall, visitable;

    @BeforeAll
    static void runWindow() throws SlickException {
        // Each overridden hook calls super first, so the real game behaviour runs and the test
        // only adds its capture.
        AppGameContainer app = new AppGameContainer(new DallaTix() {
            int frames;

            @Override
            public void init(GameContainer gc) throws SlickException {
                super.init(gc);
                LevelDraw levelDraw = new LevelDraw();
                try {
                    level6 = levelDraw.readMapFromFileById(6);
                    // Reading id 99 has to return an empty list rather than throw, as
                    // levelIsReadByNumber asserts.
                    missingLevel = levelDraw.readMapFromFileById(99);
                } catch (IOException ex) {
                    // init may only throw SlickException, so the IOException is wrapped, with the
                    // asset path as its message.
                    throw new SlickException("assets/schaul.txt", ex);
                }
            }

            @Override
            public void update(GameContainer gc, int delta) throws SlickException {
                super.update(gc, delta);
                updates++;
            }

            @Override
            public void render(GameContainer gc, Graphics g) throws SlickException {
                super.render(gc, g);
                // Sampling waits for the fifth frame so the panels have been drawn; exiting on
                // that frame lets app.start return.
                if (++frames == 5) {
                    // middle of a 16x16 tile: panel x + col * 16 + 8, 30 + row * 16 + 8
                    wall = g.getPixel(18, 38);
                    // With a panel x of 10, (50,70) is column 2, row 2: 10 + 2*16 + 8 = 50 and 30
                    // + 2*16 + 8 = 70.
                    box = g.getPixel(50, 70);
                    keeper = g.getPixel(66, 86);
                    hole = g.getPixel(98, 70);
                    bestWall = g.getPixel(308, 38);
                    visitable = g.getPixel(630, 70);
                    gc.exit();
                }
            }
        });
        // Without this, gc.exit would end the JVM and JUnit could not run the tests.
        app.setForceExit(false);
        // Keeps render, and so the frame count, going even when the window has no focus.
        app.setAlwaysRender(true);
        app.setDisplayMode(1024, 768, false);
        app.start();
    }

    @Test
    void levelIsReadByNumber() {
        // Char rows become Strings so that assertArrayEquals compares text instead of array
        // identity.
        String[] rows = level6.stream().map(String::new).toArray(String[]::new);
        assertArrayEquals(new String[]{
            "########",
            "#      #",
            "# $  . #",
            "#  @   #",
            "# $  . #",
            "#      #",
            "########"}, rows);
        assertTrue(missingLevel.isEmpty());
    }

    @Test
    void windowDrawsPanelsAndEvolves() {
        assertRgb(0x30, 0x30, 0x30, wall);
        assertRgb(0xa0, 0x52, 0x2d, box);
        assertRgb(0x1e, 0x50, 0xff, keeper);
        assertRgb(0xff, 0x00, 0x00, hole);
        assertRgb(0x30, 0x30, 0x30, bestWall);
        assertRgb(0xff, 0xff, 0x00, visitable);
        assertTrue(updates > 0);
    }

    static void assertRgb(int red, int green, int blue, Color color) {
        // Joining the three channels into one string makes a failure report all of them at once.
        assertEquals(red + "," + green + "," + blue, color.getRed() + "," + color.getGreen() + "," + color.getBlue());
    }
}
