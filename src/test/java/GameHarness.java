/*
 * Runs the game inside the test JVM and gives each test one way to wait on it: every helper builds
 * a Condition and hands it to waitFor, which polls every 20 ms until TIMEOUT. start must be called
 * first, because current, waitForScreen and the menu helpers all need the MIDlet it returns.
 * startToMenu and menuKey drive the menu canvas by calling keyPressed directly and reading its
 * fields. records reads the saved store back so tests can check it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in-process in MicroEmulator's headless emulator, with an in-memory record
 * store, and polls the game's own state. Each test class runs in a fresh JVM (see the pom), so
 * each starts the game once.
 */
public final class GameHarness {

    /**
     * Milliseconds, counted per waitFor call and not per test, so a test with several waits can
     * run well past one minute.
     */
    static final long TIMEOUT = 60000;

    /**
     * waitFor does not catch what holds throws, so an exception ends the wait at once instead of
     * being retried.
     */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the game as a phone would and returns its MIDlet. */
    static midlet start() throws Exception {
        // The system class loader lets the emulator load the same midlet class the tests use, so
        // the instanceof check and the cast below can match it.
        Headless.main(new String[] { "--appclassloader", "system", "midlet" });
        // Headless.main can return before the MIDlet is current, so the harness polls for it.
        waitFor("the MIDlet to start", new Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() instanceof midlet;
            }
        });
        return (midlet) MIDletBridge.getCurrentMIDlet();
    }

    static Displayable current(midlet m) {
        return Display.getDisplay(m).getCurrent();
    }

    /** Polls until the condition holds, failing after a generous timeout. */
    static void waitFor(String what, Condition condition) throws Exception {
        // The deadline is checked only after a failed poll, so a condition that already holds
        // never times out.
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Sleeping leaves the CPU to the emulator's threads, which are the ones changing the
            // state being polled.
            Thread.sleep(20);
        }
    }

    /** Waits until the screen shown is of the given class, and returns it. */
    static <T> T waitForScreen(final midlet m, final Class<T> type) throws Exception {
        waitFor("a " + type.getName(), new Condition() {
            public boolean holds() {
                // isInstance is false for a null screen, so the wait also covers the time before
                // any screen is set.
                return type.isInstance(current(m));
            }
        });
        // The screen is read a second time; if it changed since the poll, the cast throws
        // ClassCastException.
        return type.cast(current(m));
    }

    /** Starts the game and presses FIRE until the main menu shows. */
    static MenuCanvas startToMenu(midlet m) throws Exception {
        final MenuCanvas menu = waitForScreen(m, MenuCanvas.class);
        waitFor("the main menu", new Condition() {
            public boolean holds() {
                // FIRE is sent on every poll that finds another state, so a logo or title that
                // ignores one press gets another 20 ms later; once state 2 shows, no more keys are
                // sent.
                if (menu.screenState != 2) {
                    menu.keyPressed(-5);
                }
                return menu.screenState == 2;
            }
        });
        return menu;
    }

    /** Presses a key on the menu and waits until the menu thread has taken it. */
    static void menuKey(final MenuCanvas menu, int key) throws Exception {
        menu.keyPressed(key);
        waitFor("the menu to take the key", new Condition() {
            public boolean holds() {
                // Both flags stay set until the menu thread handles the key, so the next key never
                // arrives on top of an unhandled one.
                return !menu.keyPending && !menu.backPressed;
            }
        });
    }

    /** The records of "rms_ghosts", record 1 first. */
    static byte[][] records() throws Exception {
        // false means the store must already exist, and openRecordStore throws if the game has not
        // created it.
        RecordStore rs = RecordStore.openRecordStore("rms_ghosts", false);
        try {
            byte[][] recs = new byte[rs.getNumRecords()][];
            for (int i = 0; i < recs.length; i++) {
                // Record IDs start at 1, so slot i holds record i + 1; this assumes IDs 1 to n
                // with none deleted.
                recs[i] = rs.getRecord(i + 1);
            }
            return recs;
        } finally {
            // Closing in finally releases the store even when getRecord throws.
            rs.closeRecordStore();
        }
    }
}
