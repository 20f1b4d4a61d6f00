/*
 * Finishes track 1 and checks the timer, the results screen, the saved record in the rms_ghosts
 * store and the ghost that replays it. Track 1's record lives in record 2, read back as
 * records()[1]. Its layout is int levelLength, an unchecked int, int best frame, and then one char
 * frame and one byte x/8 for every tenth tile. The tests share the single MIDlet from Race and go
 * back to the menu after each one. The ghost and slow-run tests first write their own record with
 * saveTrack1Trail.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Finishing a time trial on track 1: timer, results, saved record, and the record's ghost. */
public class RaceFinishTest {

    static midlet m;

    @BeforeClass
    public static void startGame() throws Exception {
        Race.start();
        m = Race.m;
    }

    @After
    public void backHome() throws Exception {
        RaceTest.home(m);
    }

    @Test
    public void finishStopsTheTimerAndSavesTheNewRecordShownInResultsAndRecords() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("rms_ghosts", false);
        // A one-byte record counts as no record, which is why previousBest comes out negative
        // below.
        rs.setRecord(2, new byte[1], 0, 1); // no record on track 1 yet
        rs.closeRecordStore();
        final GameScreen g = Race.open(1, 0);
        // Passes the player's current x and speed so that it only jumps ahead to two tiles before
        // the goal.
        Race.drive(g, g.goalTile - 2, Race.e(0)[3], Race.e(0)[2]);
        GameHarness.waitFor("the finish", () -> g.levelFinished);
        int f = g.finishFrame;
        assertTrue(f > 0);
        // Three more ticks without a change show that frameCounter froze at the finish frame.
        Race.ticks(g, 3);
        assertEquals("the timer stopped", f, g.frameCounter);
        g.keyPressed(-5); // any key
        final ScoreCanvas results = GameHarness.waitForScreen(m, ScoreCanvas.class);
        assertTrue(midlet.raceFinished);
        assertEquals(f, ScoreCanvas.raceTime);
        assertEquals(f, ScoreCanvas.bestTime);
        assertTrue(ScoreCanvas.previousBest < 0);
        // The first shot is taken with previousBest negative; after previousBest is set to the
        // same time the picture must differ, so the new-record notice depends on it.
        int[] notice = RaceTest.shot(gr -> results.paint(gr));
        ScoreCanvas.previousBest = f;
        assertFalse("new record notice", Arrays.equals(notice, RaceTest.shot(gr -> results.paint(gr))));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameHarness.records()[1]));
        assertEquals(g.levelLength, in.readInt());
        // The second int is not checked here.
        in.readInt();
        assertEquals(f, in.readInt());
        int frame = 0;
        // One sample per tenth tile; on a 100-tile track that is tiles 0, 10, …, 90. Frames never
        // fall, and at tile 0 the byte is 50 / 8 = 6 in integer division.
        for (int i = 0; i < g.levelLength; i += 10) {
            int next = in.readChar();
            assertTrue("tile " + i, next >= frame);
            frame = next;
            int x = in.readByte();
            assertTrue("x / 8 at the start", i > 0 || x == 50 / 8);
        }
        // Tiles reached after the finish are stored with the finish frame, so the last sample
        // equals f.
        assertEquals("the tiles after the finish keep its frame", f, frame);
        // read returning -1 shows nothing follows the last sample.
        assertEquals(-1, in.read());
        results.keyPressed(-7);
        Race.menu();
        // formId 1 with screen 4 opens the records form, whose text starts with the track name
        // texts[16] and then the best frame.
        midlet.formId = 1;
        m.showScreen(4);
        ResultForm records = GameHarness.waitForScreen(m, ResultForm.class);
        String text = ((StringItem) records.get(0)).getText();
        assertTrue(text, text.startsWith(MenuCanvas.texts[16] + "\n" + f + "\n"));
        // A null command still closes the form back to the menu.
        records.commandAction(null, records);
        Race.menu();
    }

    @Test
    public void ghostReplaysTheSavedTrailAndNeverBlocks() throws Exception {
        // Best 900 cannot be beaten by a real run; the trail moves one tile every 4 frames at x
        // 48.
        saveTrack1Trail(900);
        final GameScreen g = Race.open(1, 0);
        assertTrue(GameScreen.ghostActive);
        final int[] p = GameScreen.entities[0];
        final int[] ghost = GameScreen.entities[1];
        for (int k = 0; k < 2; k++) {
            Race.ticks(g, 8);
            Race.pause(g, true);
            // The ghost was moved on the last tick, on frame frameCounter - 1.
            int t = ghost[4] / 32;
            int frame = g.frameCounter - 1;
            // The ghost stands on the first tile whose frame is at least the current one: at frame
            // 33, ghostFrames[8] is 32 and ghostFrames[9] is 36, so it is on tile 9.
            assertTrue("frame " + frame + " tile " + t, g.ghostFrames[t] >= frame && (t == 0 || g.ghostFrames[t - 1] < frame));
            // ghostX holds x / 8, so 6 becomes 48.
            assertEquals(g.ghostX[t] * 8, ghost[3]);
            assertTrue("the ghost leads at first", k > 0 || ghost[4] > p[4] + 32);
            Race.pause(g, false);
        }
        GameHarness.waitFor("the player to drive through the ghost", () -> p[4] > ghost[4] + 32);
        // Passing the ghost while less than two radii apart sideways shows that the two overlapped
        // without a collision.
        assertTrue(Math.abs(p[3] - ghost[3]) < 2 * g.playerRadius);
        g.keyPressed(-6);
    }

    @Test
    public void slowerRunKeepsTheRecord() throws Exception {
        // A best of one frame means the run is always slower, so the stored bytes must stay as
        // they are.
        saveTrack1Trail(1);
        byte[] before = GameHarness.records()[1];
        final GameScreen g = Race.open(1, 0);
        Race.drive(g, g.goalTile - 2, Race.e(0)[3], Race.e(0)[2]);
        GameHarness.waitFor("the finish", () -> g.levelFinished);
        int f = g.finishFrame;
        g.keyPressed(-5);
        GameHarness.waitForScreen(m, ScoreCanvas.class);
        assertArrayEquals(before, GameHarness.records()[1]);
        assertEquals(f, ScoreCanvas.raceTime);
        assertEquals(1, ScoreCanvas.bestTime);
        assertEquals(1, ScoreCanvas.previousBest);
    }

    /** Saves a record for track 1 with the given best: tile i reached on frame 4·i at x 48. */
    static void saveTrack1Trail(int best) {
        // Tiles past levelLength are never read, so the surplus is harmless.
        char[] frames = new char[1000]; // longer than the track: only its own tiles are read
        byte[] xs = new byte[1000];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = (char) (4 * i);
            xs[i] = 6;
        }
        midlet.saveGameData(1, frames, xs, best, 0);
    }
}
