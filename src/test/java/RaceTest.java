/*
 * Drives track 1 through the pre-race screen, the loading screen, the keys, the pause menu, the
 * road physics, the level data, ghost saving and a failed save. Most tests open a race with Race
 * and drive it by calling keyPressed and keyReleased on the GameScreen. The physics test pauses
 * the game and calls moveEntity on the test thread, so only one move runs. The helpers at the end
 * are shared with the other race test classes: home returns to the menu after every test, and shot
 * renders a screen into a 176×220 pixel array.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntPredicate;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The race on track 1 from the pre-race screen: start, driving, pause, and the rules below them. */
public class RaceTest {

    static midlet m;

    @BeforeClass
    public static void startGame() throws Exception {
        Race.start();
        m = Race.m;
    }

    @After
    public void backHome() throws Exception {
        home(m);
    }

    @Test
    public void fireOnThePreRaceScreenLoadsAndDrawsTheRace() throws Exception {
        // Fire (-5) starts the race here, where Race.run uses the right soft key.
        Race.score(1, 0).keyPressed(-5);
        List<Integer> loading = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + GameHarness.TIMEOUT;
        GameScreen g = null;
        // Polled without pauses: the loading screen stays up only some milliseconds.
        while (g == null || g.loadState != 1) {
            assertTrue("timed out waiting for the race", System.currentTimeMillis() < end);
            if (GameHarness.current(m) instanceof GameScreen) {
                g = (GameScreen) GameHarness.current(m);
                if (g.loadState == 0) {
                    loading.add(g.loadProgress);
                }
            }
        }
        assertFalse("the loading screen showed", loading.isEmpty());
        List<Integer> sorted = new ArrayList<Integer>(loading);
        // Sorting with null uses natural order; if the sorted copy equals the original, progress
        // never fell.
        sorted.sort(null);
        assertEquals("progress only rises", sorted, loading);
        assertEquals(14, g.loadProgress);
        for (Image image : GameScreen.images) {
            assertNotNull(image);
        }
        // Slot 13, the sky from im.bin, is drawn at the top of the play area below the 35-pixel bar.
        final GameScreen race = g;
        race.needsRepaint = true;
        int[] screen = shot(gr -> race.paint(gr));
        int[] sky = new int[1];
        // Reads pixel (88, 15) of the sky image; on screen it must appear 35 rows lower, at index
        // (35 + 15) * 176 + 88 = 8888. Alpha is masked off on both sides.
        GameScreen.images[13].getRGB(sky, 0, 1, 88, 15, 1, 1);
        assertEquals(sky[0] & 0xffffff, screen[(35 + 15) * 176 + 88] & 0xffffff);
        race.keyPressed(-6);
    }

    @Test
    public void carAcceleratesBrakesAndSteersWithTheKeys() throws Exception {
        final GameScreen g = Race.open(1, 0);
        final int[] p = GameScreen.entities[0];
        GameHarness.waitFor("speed with no key", () -> p[2] > 150);
        // After '9' the speed must not rise over five ticks without a key.
        press(g, 57, () -> g.controlMode == 0); // '9': only UP accelerates
        int speed = p[2];
        Race.ticks(g, 5);
        assertTrue(p[2] <= speed);
        final int s = p[2];
        // -1 (up) accelerates, -2 (down) brakes almost to a stop, -4 steers right and -3 steers
        // left, each key held until its effect shows.
        press(g, -1, () -> p[2] > s + 30);
        press(g, -2, () -> p[2] < 8);
        final int x = p[3];
        press(g, -4, () -> p[3] > x + 40);
        final int x1 = p[3];
        Race.ticks(g, 5);
        assertEquals("steering stops on release", x1, p[3]);
        press(g, -3, () -> p[3] < x1 - 40);
        press(g, 55, () -> g.controlMode == 1); // '7': automatic acceleration
        GameHarness.waitFor("speed with no key again", () -> p[2] > 100);
        g.keyPressed(-6);
    }

    @Test
    public void pauseMenuResumesShowsHelpAndLeavesWithoutSaving() throws Exception {
        final GameScreen g = Race.open(1, 0);
        Race.pause(g, true);
        final int f = g.frameCounter;
        // 300 ms without a frame change shows the timer does not run while paused.
        Thread.sleep(300);
        assertEquals("the timer stops while paused", f, g.frameCounter);
        g.keyPressed(-2);
        g.keyPressed(-2);
        // Three presses down from entry 0 stop at 2 rather than wrapping; the exit test reaches
        // the same last entry with two presses.
        g.keyPressed(-2);
        assertEquals(2, g.menuIndex);
        g.keyPressed(-1);
        g.keyPressed(-1);
        assertEquals(0, g.menuIndex);
        g.keyPressed(-5); // resume
        GameHarness.waitFor("the race to go on", () -> !g.paused && g.frameCounter > f);
        Race.pause(g, true);
        g.keyPressed(-2);
        g.keyPressed(-5); // help
        ResultForm help = GameHarness.waitForScreen(m, ResultForm.class);
        assertEquals(4, midlet.formId);
        help.commandAction(null, help);
        // Closing help returns the same GameScreen instance, still paused.
        assertSame(g, GameHarness.waitForScreen(m, GameScreen.class));
        assertTrue(g.paused);
        Race.pause(g, false);
        final int f2 = g.frameCounter;
        GameHarness.waitFor("the race to go on", () -> g.frameCounter > f2);
        g.keyPressed(-6);
        Race.menu();
        // The record of track 1 is still one byte long, so leaving through the pause menu saved
        // nothing.
        assertEquals(1, GameHarness.records()[1].length);
    }

    @Test
    public void roadEdgesSlowTheCarAndCurvesPushItOutward() throws Exception {
        final GameScreen g = Race.open(1, 0);
        Race.pause(g, true);
        int[] p = GameScreen.entities[0];
        // A flat plain tile whose next tile is flat and plain too, so a move that crosses into it
        // meets the same road.
        int flat = find(g, t -> plain(g, t) && Race.row(g, t)[0] == 0);
        move(g, flat, 10, 320);
        assertTrue(g.wallHit);
        // Past the left edge 320 loses 320 / 32 = 10, which leaves 310.
        assertEquals("1/32 of the speed lost past the left edge", 310, p[2]);
        move(g, flat, 250, 320);
        assertTrue(g.wallHit);
        assertEquals(310, p[2]);
        move(g, flat, 10, 96);
        assertEquals("no loss at 100 or below", 96, p[2]);
        move(g, flat, -200, 320);
        // x is held at 100 below 22, which is -78.
        assertEquals("at most 100 units past the edge", 22 - 100, p[3]);
        move(g, flat, 128, 320);
        assertFalse(g.wallHit);
        assertEquals(320, p[2]);
        int curved = find(g, t -> plain(g, t) && Race.row(g, t)[0] != 0);
        int k = Race.row(g, curved)[0];
        move(g, curved, 128, 450);
        // The push is curve × speed / 90, with the product taken first: for a curve of 1, 450 / 90
        // = 5 moves x from 128 to 123, and a curve of -1 moves it to 133.
        assertEquals("pushed against the curve's sign", 128 - k * 450 / 90, p[3]);
        g.keyPressed(-6);
    }

    @Test
    public void trackOneIsReadFromLevBin() throws Exception {
        final GameScreen g = Race.open(1, 0);
        assertTrue(g.goalTile > 0);
        // The run-out after the goal must leave at least 20 tiles.
        assertTrue(g.levelLength >= g.goalTile + 20);
        assertEquals(g.levelLength, g.tileMap.length);
        assertEquals("posts just past the goal", -2, Race.row(g, g.goalTile + 1)[11]);
        // find throws when no two tiles in a row carry -127.
        find(g, t -> Race.row(g, t)[11] == -127); // a tunnel
        assertTrue(g.routes.length > 0);
        for (int[] r : g.routes) {
            // Each route is ordered entry < first branch < second branch < rejoin, and all of it
            // lies before the goal.
            assertTrue(Arrays.toString(r), r[0] < r[1] && r[1] < r[2] && r[2] < r[3] && r[3] < g.goalTile);
            assertTrue("a fork starts on a two-lane tile", Race.row(g, r[0])[6] >= 0);
        }
        assertTrue(g.zones.length > 0);
        assertEquals(0, g.zoneIndex);
        for (int[] z : g.zones) {
            // z[0] indexes bonusSprites, and a zone has first < end, both before the goal.
            assertTrue(Arrays.toString(z), z[0] < GameScreen.bonusSprites.length && z[1] < z[2] && z[2] < g.goalTile);
        }
        for (short[] r : GameScreen.tileData) {
            // No tile row may name object 14 or 22.
            assertTrue("scenery 0 keeps its own solid object", r[11] != 14 && r[11] != 22);
        }
        g.keyPressed(-6);
    }

    @Test
    public void trailIsSavedEveryTenthTileAndReadBackInterpolated() throws Exception {
        char[] c = new char[35];
        byte[] b = new byte[35];
        // Only tiles 0, 10, 20 and 30 are sampled; the rest of the array stays zero.
        c[10] = 100;
        c[20] = 130;
        c[30] = 400;
        b[0] = -20;
        b[10] = 10;
        b[30] = 5;
        c[5] = 999; // not a tenth tile: not saved
        midlet.saveGameData(5, c, b, 321, 7);
        // Three ints of header plus four samples of three bytes each (a char and a byte) make 24.
        assertEquals(12 + 3 * 4, GameHarness.records()[5].length);
        char[] c2 = new char[35];
        byte[] b2 = new byte[35];
        // Loading fills the tiles between samples by linear interpolation with integer division.
        midlet.loadGhostTable(5, c2, b2, false);
        assertEquals(7, ScoreCanvas.selectedIndex);
        assertEquals(321, ScoreCanvas.bestTime);
        // The values below are traced from the samples above.
        assertEquals(400, c2[30]);
        assertEquals(5, b2[30]);
        // c2[5] = (0 + 100) / 2 = 50, c2[15] = (100 + 130) / 2 = 115, b2[5] = (-20 + 10) / 2 = -5,
        // and b2[25] = (0 + 5) / 2 = 2 after truncation.
        assertEquals(50, c2[5]);
        assertEquals(115, c2[15]);
        assertEquals(-5, b2[5]);
        assertEquals(2, b2[25]);
        assertEquals("past the last sample", 0, c2[31]);
        midlet.loadGhostTable(3, null, null, true); // track 3 has no record yet
        // With no record, both values become the -1000 sentinel.
        assertEquals(-1000, ScoreCanvas.bestTime);
        assertEquals(-1000, ScoreCanvas.selectedIndex);
    }

    @Test
    public void failedSaveShowsItsErrorOnTheResults() throws Exception {
        // Deleting the store makes saveGameData fail, which sets errorFlag and builds
        // errorMessage.
        RecordStore.deleteRecordStore("rms_ghosts");
        try {
            midlet.errorFlag = false;
            midlet.saveGameData(1, new char[20], new byte[20], 50, 0);
            assertTrue(midlet.errorFlag);
            String message = midlet.errorMessage.toString();
            // The message starts with labels[6] and carries the exception text, which names
            // RecordStore.
            assertTrue(message, message.startsWith(GameScreen.labels[6]) && message.contains("RecordStore"));
            midlet.raceFinished = true;
            ScoreCanvas.screenMode = 0;
            m.showScreen(3);
            final ScoreCanvas results = GameHarness.waitForScreen(m, ScoreCanvas.class);
            // The error text scrolls in, so the shot is taken only once scrollX has passed -150.
            GameHarness.waitFor("the message to scroll in", () -> ScoreCanvas.scrollX > -150);
            int[] withError = shot(gr -> results.paint(gr));
            midlet.errorFlag = false;
            // The shot must change once the flag is cleared, which shows the text is drawn only
            // while errorFlag is set.
            assertFalse(Arrays.equals(withError, shot(gr -> results.paint(gr))));
            results.keyPressed(-6);
        } finally {
            RecordStore rs = RecordStore.openRecordStore("rms_ghosts", true);
            // Rebuilds the store with one-byte records up to record 7, so every other test again
            // finds tracks with no record.
            for (int i = rs.getNumRecords(); i < 7; i++) {
                rs.addRecord(new byte[1], 0, 1);
            }
            rs.closeRecordStore();
        }
    }

    // ---- helpers, also used by the other race test classes

    /** Ends a race or results screen that a test left, and waits for the main menu. */
    static void home(final midlet m) throws Exception {
        if (m.gameScreen != null) {
            // Clearing running stops the race, and the wait then covers the time the GameScreen
            // takes to give way.
            m.gameScreen.running = false;
        }
        GameHarness.waitFor("no race", () -> !(GameHarness.current(m) instanceof GameScreen));
        // The results screen is left with the left soft key; any other screen is left as it is.
        if (GameHarness.current(m) instanceof ScoreCanvas) {
            ((ScoreCanvas) GameHarness.current(m)).keyPressed(-6);
        }
        Race.menu();
    }

    /** Holds a key until the condition holds, then releases it. */
    static void press(GameScreen g, int key, GameHarness.Condition until) throws Exception {
        // Both press and release are sent, so a held key such as steering stops acting once the
        // condition is met.
        g.keyPressed(key);
        GameHarness.waitFor("key " + key + " to act", until);
        g.keyReleased(key);
    }

    static int[] shot(Consumer<Graphics> painter) {
        // 176×220 is the screen size that the pixel indexes in these tests assume.
        Image image = Image.createImage(176, 220);
        painter.accept(image.getGraphics());
        int[] pixels = new int[176 * 220];
        image.getRGB(pixels, 0, 176, 0, 0, 176, 220);
        return pixels;
    }

    /** First tile before the goal that is of the kind, and so is the next one. */
    static int find(GameScreen g, IntPredicate kind) {
        for (int t = 1; t < g.goalTile; t++) {
            // The next tile is tested too, so the caller can use a pair of matching tiles.
            if (kind.test(t) && kind.test(t + 1)) {
                return t;
            }
        }
        throw new AssertionError("no such tile");
    }

    /** A level one-lane tile with no object. */
    static boolean plain(GameScreen g, int t) {
        // Height 0, no second lane (-1) and no object (-1).
        return Race.row(g, t)[1] == 0 && Race.row(g, t)[6] == -1 && Race.row(g, t)[11] == -1;
    }

    /** Runs one move of the paused player from the start of a tile at x with a speed below one tile. */
    private static void move(GameScreen g, int tile, int x, int speed) {
        Race.put(0, 32 * tile, x, speed);
        // Runs the move on the test thread; the caller pauses the game first, so the game thread
        // cannot move the player at the same time.
        g.moveEntity(0);
    }
}
