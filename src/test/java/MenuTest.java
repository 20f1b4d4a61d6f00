/*
 * Drives the menu canvas of one running game with key presses, then checks its state fields, the
 * table entry under the cursor, the forms it opens and the record store. Every test starts from
 * home, which first leaves any pre-race screen or form that an earlier failed test left, so the
 * tests can share the MIDlet in any order. key sends each code through GameHarness.menuKey and
 * waits for the menu thread. restart reruns the midlet constructor so a test can see what a new
 * start reads back. paint captures drawn strings by painting twice until the two runs agree.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The menu side: menus, options, records/help/about forms and the pre-race screen. */
public class MenuTest {

    static midlet m;
    /**
     * Read once the menu shows, so the tests compare against the game's own strings rather than
     * literal words.
     */
    static String[] texts;

    @BeforeClass
    public static void begin() throws Exception {
        m = GameHarness.start();
        GameHarness.startToMenu(m);
        texts = MenuCanvas.texts;
        // Track 3 gets a best time of 1234 ticks, as a finished race would save it.
        midlet.saveGameData(3, new char[1], new byte[1], 1234, 0);
    }

    /** LEFT/RIGHT wrap, FIRE and the left soft key open, the right soft key and Back entries return. */
    @Test
    public void menuKeysMoveWrapOpenAndStepBack() throws Exception {
        MenuCanvas menu = home();
        key(menu, -3);
        // LEFT from entry 0 wraps to entry 5, text 15; assertEntry checks the state, the cursor
        // and the text under the cursor.
        assertEntry(menu, 0, 5, 15);
        key(menu, -4);
        assertEntry(menu, 0, 0, 0);
        // RIGHT to entry 1, then FIRE opens state 2 with its cursor on entry 0, text 10.
        key(menu, -4, -5);
        assertEntry(menu, 2, 0, 10);
        // The right soft key steps back to state 0 with the cursor on the entry that opened state
        // 2.
        key(menu, -7);
        assertEntry(menu, 0, 1, 3);
        key(menu, -3, -6);
        assertEntry(menu, 1, 0, 6);
        key(menu, -5);
        assertEntry(menu, 4, 0, 16);
        key(menu, -7);
        assertEntry(menu, 1, 0, 6);
        key(menu, -3);
        assertEntry(menu, 1, 2, 9);
        key(menu, -5);
        assertEntry(menu, 0, 0, 0);
        // In each submenu LEFT wraps to the last entry, text 9, and FIRE on it returns to the main
        // menu; the cursor it restores is 0 from state 4 but 1 from state 2, as the next steps
        // show.
        key(menu, -5, -5, -3);
        assertEntry(menu, 4, 6, 9);
        key(menu, -5);
        assertEntry(menu, 0, 0, 0);
        key(menu, -4, -5, -3);
        assertEntry(menu, 2, 2, 9);
        key(menu, -5);
        assertEntry(menu, 0, 1, 3);
    }

    /** Sound On/Off is saved in record 1 and a new start opens the Sound menu on it. */
    @Test
    public void soundSettingIsSavedAndReadBackOnNextStart() throws Exception {
        // Choice 0 is On and choice 1 is Off, as the checks on soundEnabled and on byte 1 of
        // record 1 show.
        for (int choice = 0; choice < 2; choice++) {
            MenuCanvas menu = home();
            // RIGHT, FIRE, FIRE reaches the Sound menu, state 5, through options entry 0.
            key(menu, -4, -5, -5);
            assertEquals(5, menu.menuState);
            while (menu.cursorIndex != choice) {
                key(menu, -4);
            }
            key(menu, -5);
            assertEntry(menu, 2, 0, 10);
            boolean on = choice == 0;
            assertEquals(on, midlet.soundEnabled);
            assertEquals(on ? 1 : 0, GameHarness.records()[0][1]);
            // The flag is flipped in memory, so only a read of the saved record can bring it back
            // on restart.
            midlet.soundEnabled = !on;
            restart();
            assertEquals(on, midlet.soundEnabled);
            // FIRE on options entry 0 now opens the Sound menu with its cursor on the saved
            // choice, whose text id is 30 + choice.
            key(menu, -5);
            assertEntry(menu, 5, choice, 30 + choice);
        }
    }

    /** Records lists the six tracks with their best time or ----; Back returns to the menu. */
    @Test
    public void recordsFormListsTracksWithBestTimes() throws Exception {
        ResultForm form = openForm(2);
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            // Track i + 1 is named by texts[16 + i], with a newline after each name and each time;
            // only index 2, track 3, has the saved 1234.
            list.append(texts[16 + i]).append('\n').append(i == 2 ? "1234" : "----").append('\n');
        }
        assertEquals(texts[1], form.getTitle());
        assertEquals(list.toString(), text(form));
        close(form);
    }

    /** Help lists each action with its key between texts 62 and 51; Back returns to the menu. */
    @Test
    public void helpFormListsEachActionWithItsKey() throws Exception {
        ResultForm form = openForm(3);
        StringBuilder help = new StringBuilder(texts[62]);
        for (int j = 0; j < 7; j++) {
            // Each line is the action text texts[55 + j], the separator texts[54], then the j-th
            // character of "4685279" as the key.
            help.append(texts[55 + j]).append(texts[54]).append("4685279".charAt(j)).append('\n');
        }
        assertEquals(texts[4], form.getTitle());
        assertEquals(help.append(texts[51]).toString(), text(form));
        close(form);
    }

    /** About shows texts[52]; Back returns to the menu. */
    @Test
    public void aboutFormShowsTheAboutText() throws Exception {
        ResultForm form = openForm(4);
        assertEquals(texts[5], form.getTitle());
        assertEquals(texts[52], text(form));
        close(form);
    }

    /** Play, mode, track: the pre-race screen shows mode, track, best time, racers and hint. */
    @Test
    public void trackChoiceOpensThePreRaceScreen() throws Exception {
        // Each row gives a mode entry, a track counted from 1, and the hint text id the pre-race
        // screen must choose.
        int[][] cases = { { 0, 3, 67 }, { 0, 1, 64 }, { 1, 2, 65 } }; // mode, track, hint
        for (int[] c : cases) {
            MenuCanvas menu = home();
            key(menu, -5);
            // RIGHT presses pick the mode from entry 0; tracks start at entry 0 as track 1, so
            // track t needs t - 1 presses.
            for (int i = 0; i < c[0]; i++) {
                key(menu, -4);
            }
            key(menu, -5);
            for (int i = 1; i < c[1]; i++) {
                key(menu, -4);
            }
            key(menu, -5);
            final ScoreCanvas pre = GameHarness.waitForScreen(m, ScoreCanvas.class);
            assertEquals(c[2], pre.hintIndex);
            List<String> shown = paint(g -> pre.paint(g)).texts;
            assertTrue(shown.contains(texts[6 + c[0]]));
            assertTrue(shown.contains(texts[15 + c[1]]));
            assertTrue(shown.contains(c[1] == 3 ? "1234" : "----"));
            assertTrue(shown.contains(texts[c[2]]));
            // The four racer names, texts 22 to 25, must be drawn in mode 1 only; the message
            // names the text that failed.
            for (int i = 22; i < 26; i++) {
                assertEquals(texts[i], c[0] == 1, shown.contains(texts[i]));
            }
            final int x = ScoreCanvas.scrollX;
            // scrollX is static, so its value is taken first and the wait needs it to grow while
            // the screen runs.
            GameHarness.waitFor("the hint to scroll", () -> ScoreCanvas.scrollX > x);
            pre.keyPressed(-6);
            // The left soft key leaves for a new MenuCanvas, not the one used to get here.
            assertNotSame(menu, GameHarness.waitForScreen(m, MenuCanvas.class));
        }
    }

    /** hideEntryTwo hides options entry 1, hideEntryOne main entry 1, in both directions. */
    @Test
    public void hiddenEntriesAreSteppedOver() throws Exception {
        MenuCanvas menu = home();
        // With hideEntryTwo set, RIGHT from options entry 0 skips entry 1 and lands on entry 2,
        // and LEFT from 2 skips it back to 0.
        key(menu, -4, -5, -4);
        assertEntry(menu, 2, 2, 9);
        key(menu, -3);
        assertEntry(menu, 2, 0, 10);
        key(menu, -3);
        assertEntry(menu, 2, 2, 9);
        // With the flag cleared, LEFT from entry 2 stops on entry 1 again.
        menu.hideEntryTwo = false;
        key(menu, -3);
        assertEntry(menu, 2, 1, 11);
        menu.hideEntryTwo = true;
        key(menu, -7, -3);
        // With main entry 1 hidden, RIGHT from 0 and LEFT from 2 both step over it; the flag is
        // cleared afterwards so later tests see entry 1.
        menu.hideEntryOne = true;
        key(menu, -4);
        assertEntry(menu, 0, 2, 1);
        key(menu, -3);
        assertEntry(menu, 0, 0, 0);
        menu.hideEntryOne = false;
    }

    /** All three flags survive saveFlags and a new start's loadFlags; the store is not reset. */
    @Test
    public void flagsRoundTripAndStoredDataSurvivesRestart() throws Exception {
        // The two patterns are opposites, so each flag is seen both true and false after a reload.
        boolean[][] sets = { { true, false, true }, { false, true, false } };
        for (boolean[] s : sets) {
            midlet.vibrationEnabled = s[0];
            midlet.soundEnabled = s[1];
            midlet.ghostsEnabled = s[2];
            midlet.saveFlags();
            // Inverting the flags in memory means the assertion passes only if restart loads the
            // saved values.
            midlet.vibrationEnabled = !s[0];
            midlet.soundEnabled = !s[1];
            midlet.ghostsEnabled = !s[2];
            restart();
            assertArrayEquals(s, new boolean[] { midlet.vibrationEnabled, midlet.soundEnabled, midlet.ghostsEnabled });
        }
        byte[][] recs = GameHarness.records();
        // Record 1 holds one byte per flag, and byte 1 is sound, as the Sound test reads it.
        assertArrayEquals(new byte[] { 0, 1, 0 }, recs[0]);
        // Still seven records, so restarting kept the existing store and did not write fresh
        // defaults.
        assertEquals(7, recs.length);
        // Loading track 3's data sets bestTime to the 1234 saved in begin.
        midlet.loadGhostTable(3, null, null, true);
        assertEquals(1234, ScoreCanvas.bestTime);
    }

    /** A form opened from a race (fromRace) returns to that race; a menu form to a new menu. */
    @Test
    public void resultFormClosesToTheScreenThatOpenedIt() throws Exception {
        home();
        midlet.trackNumber = 1;
        midlet.gameMode = 0;
        m.showScreen(0);
        final GameScreen race = GameHarness.waitForScreen(m, GameScreen.class);
        // The help form is opened only after loadState reaches 1, so it goes over a race that has
        // finished loading.
        GameHarness.waitFor("the track to load", () -> race.loadState == 1);
        // busy is set by hand here so the test can see that closing the form clears it.
        ResultForm.busy = true;
        m.showHelp();
        ResultForm form = GameHarness.waitForScreen(m, ResultForm.class);
        assertEquals(texts[4], form.getTitle());
        // A null command still sends the form back to the race, and fromRace and busy are both
        // cleared afterwards.
        form.commandAction(null, form);
        GameHarness.waitFor("the race to show again", () -> GameHarness.current(m) == race);
        assertFalse(ResultForm.fromRace);
        assertFalse(ResultForm.busy);
        // Clearing running ends the race thread; waiting for it stops the race from painting
        // during the menu steps that follow.
        race.running = false;
        GameHarness.waitFor("the race to end", () -> !race.gameThread.isAlive());
        ResultForm.busy = true;
        // A form opened from the menu also clears busy when it closes.
        close(openForm(4));
        assertFalse(ResultForm.busy);
    }

    // ---------------------------------------------------------------- helpers

    /** The main menu with the cursor on its first entry, leaving a screen a failed test left. */
    static MenuCanvas home() throws Exception {
        Displayable left = GameHarness.current(m);
        // Only a pre-race screen or a form is dismissed here; startToMenu presses through any logo
        // or title.
        if (left instanceof ScoreCanvas) {
            ((ScoreCanvas) left).keyPressed(-6);
        } else if (left instanceof ResultForm) {
            ((ResultForm) left).commandAction(null, left);
        }
        MenuCanvas menu = GameHarness.startToMenu(m);
        // The right soft key steps back one level at a time until the main menu shows.
        while (menu.menuState != 0) {
            key(menu, -7);
        }
        while (menu.cursorIndex != 0) {
            key(menu, -4);
        }
        return menu;
    }

    /** Presses keys in turn; after the right soft key, UP (a no-op) waits out the menu tick. */
    static void key(MenuCanvas menu, int... keys) throws Exception {
        for (int k : keys) {
            GameHarness.menuKey(menu, k);
            if (k == -7) {
                // The extra UP is waited on as well, so the step back has finished before the next
                // key is sent.
                GameHarness.menuKey(menu, -1);
            }
        }
    }

    static void assertEntry(MenuCanvas menu, int state, int cursor, int text) {
        assertEquals("menu state", state, menu.menuState);
        assertEquals("cursor", cursor, menu.cursorIndex);
        // Texts are compared instead of ids, so a failure shows the words, and two ids with the
        // same text would pass.
        assertEquals(texts[text], texts[menu.menuTable[state][cursor + 1]]);
    }

    static ResultForm openForm(int entry) throws Exception {
        MenuCanvas menu = home();
        for (int i = 0; i < entry; i++) {
            key(menu, -4);
        }
        key(menu, -5);
        return GameHarness.waitForScreen(m, ResultForm.class);
    }

    static String text(ResultForm form) {
        // Each form checked here keeps all its text in the one StringItem at index 0.
        return ((StringItem) form.get(0)).getText();
    }

    /** Takes the form's Back command and checks it leads to a new main menu. */
    static void close(ResultForm form) throws Exception {
        // closeCommand is private, so reflection fetches the Back command and passes it in as a
        // phone would.
        Field f = ResultForm.class.getDeclaredField("closeCommand");
        f.setAccessible(true);
        Command back = (Command) f.get(form);
        // The Back label is texts[9], the same text as the menus' Back entries.
        assertEquals(texts[9], back.getLabel());
        form.commandAction(back, form);
        MenuCanvas menu = GameHarness.startToMenu(m);
        assertEquals(0, menu.menuState);
    }

    /** Runs the MIDlet's constructor as a new start would, on a thread of its own. */
    static void restart() throws Exception {
        // A new thread runs the constructor, and join waits for it to return before the test reads
        // the flags.
        Thread t = new Thread(() -> new midlet());
        t.start();
        t.join();
    }

    interface Painter {
        void paint(Graphics g);
    }

    /** Paints into a recorder twice until both agree, as the screen's own thread paints too. */
    static Rec paint(Painter p) {
        // The screen's own thread may change state between the two paints, so a result is accepted
        // only when two runs draw the same texts; images are not compared, and the loop has no
        // bound.
        while (true) {
            Rec a = new Rec(), b = new Rec();
            p.paint(a);
            p.paint(b);
            if (a.texts.equals(b.texts)) {
                return a;
            }
        }
    }

    /** Records the strings and images drawn. */
    static final class Rec extends Graphics {
        final List<String> texts = new ArrayList<>();
        final List<Image> images = new ArrayList<>();

        /**
         * Only strings and images are recorded and the other overridden calls do nothing; any
         * Graphics method not overridden here runs the base class.
         */
        public void drawString(String s, int x, int y, int a) { texts.add(s); }
        public void drawImage(Image i, int x, int y, int a) { images.add(i); }
        public void setFont(Font f) { }
        public void setColor(int c) { }
        public void setColor(int r, int g, int b) { }
        public void fillRect(int x, int y, int w, int h) { }
        public void drawRect(int x, int y, int w, int h) { }
        public void setClip(int x, int y, int w, int h) { }
    }
}
