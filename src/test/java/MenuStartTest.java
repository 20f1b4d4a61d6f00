/*
 * Checks one launch of the game in NAME_ASCENDING order, with both tests sharing the MIDlet
 * started in begin. The first test expects a freshly created store and follows the splash sequence
 * to the main menu. The second reaches the menu again and takes the Exit entry, which ends that
 * MIDlet, so it has to run last.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** The first start of the game, and its end through the Exit entry (run in this order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuStartTest {

    static midlet m;

    @BeforeClass
    public static void begin() throws Exception {
        m = GameHarness.start();
    }

    /** Default store, the three logos, the title, a key skipping to the main menu. */
    @Test
    public void aFirstStartShowsLogosTitleThenMenu() throws Exception {
        byte[][] recs = GameHarness.records();
        // A first start finds seven records: record 1 of three zero bytes, then six of one byte
        // each.
        assertEquals(7, recs.length);
        assertArrayEquals(new byte[3], recs[0]);
        for (int i = 1; i < 7; i++) {
            assertEquals(1, recs[i].length);
        }
        final MenuCanvas menu = GameHarness.waitForScreen(m, MenuCanvas.class);
        final Set<Image> logos = new HashSet<>();
        // Logos are collected while screenState is 1, and the Set counts each distinct Image once
        // however many polls see it; the wait ends when state 3, the title, shows.
        GameHarness.waitFor("the title", () -> {
            Image shown = MenuCanvas.splashImage;
            if (menu.screenState == 1 && shown != null) {
                logos.add(shown);
            }
            return menu.screenState == 3;
        });
        assertEquals(3, logos.size());
        Image title = MenuCanvas.splashImage;
        // The title image must not be one of the three logos.
        assertFalse(logos.contains(title));
        long pressed = System.currentTimeMillis();
        // '1' is an ordinary character code rather than FIRE, so this also checks that a plain key
        // ends the title.
        menu.keyPressed('1');
        GameHarness.waitFor("the main menu", () -> menu.screenState == 2);
        // The title alone stays up five seconds unless a key cuts it short.
        assertTrue(System.currentTimeMillis() - pressed < 4000);
        assertEquals(0, menu.menuState);
        // Painting into a recorder shows the main menu drawing the title image and texts[0].
        MenuTest.Rec shown = MenuTest.paint(g -> menu.paint(g));
        assertTrue(shown.images.contains(title));
        assertTrue(String.join("", shown.texts).contains(MenuCanvas.texts[0]));
    }

    /** The Exit entry destroys the MIDlet: the emulator drops it and its launcher takes over. */
    @Test
    public void bExitEntryEndsTheMidlet() throws Exception {
        MenuCanvas menu = GameHarness.startToMenu(m);
        // LEFT from the first entry wraps to the last one, whose text id is 15.
        GameHarness.menuKey(menu, -3);
        assertEquals(15, menu.menuTable[0][menu.cursorIndex + 1]);
        GameHarness.menuKey(menu, -5);
        // getMIDletContext returns null once the emulator has dropped the destroyed MIDlet.
        GameHarness.waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getMIDletContext(m) == null);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }
}
