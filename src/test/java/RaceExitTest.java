import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The pause menu's exit entry; in its own JVM, since it ends the MIDlet. */
public class RaceExitTest {

    @Test
    public void exitInThePauseMenuEndsTheMidlet() throws Exception {
        final midlet m = GameHarness.start();
        GameHarness.startToMenu(m);
        GameScreen g = RaceTest.race(m, 1);
        RaceTest.pause(g, true);
        g.keyPressed(-2);
        g.keyPressed(-2);
        g.keyPressed(-5);
        GameHarness.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(m) == null);
        assertTrue(g.quitRequested);
    }
}
