/*
 * Opens track 1, pauses it, moves the pause menu down twice to its third entry and fires it, then
 * waits for MicroEmulator to drop the MIDlet's context and checks quitRequested.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The pause menu's exit entry; in its own JVM, since it ends the MIDlet. */
public class RaceExitTest {

    @Test
    public void exitInThePauseMenuEndsTheMidlet() throws Exception {
        GameScreen g = Race.open(1, 0);
        final midlet m = Race.m;
        Race.pause(g, true);
        g.keyPressed(-2);
        g.keyPressed(-2);
        g.keyPressed(-5);
        GameHarness.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(m) == null);
        assertTrue(g.quitRequested);
    }
}
