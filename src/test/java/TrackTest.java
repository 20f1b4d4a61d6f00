/*
 * Opens each of the six tracks through the menu keys, as a player would, and lets each race run to
 * the finish with no key pressed. Tracks come in pairs that share a scenery: tracks 1–2 use
 * scenery 0, 3–4 scenery 1 and 5–6 scenery 2. The test checks the fill colour and bird speed of
 * each pair, and that both tracks of a pair share a sky pixel that differs from the next pair's.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrackTest {

    // Each of the six tracks opens from the track menu with its scenery and can be driven to the results.
    @Test
    public void eachTrackOpensWithItsSceneryAndCanBeFinished() throws Exception {
        Race.start();
        int[] fill = { 0xff000000, 0xffdae3e4, 0xff400000 };
        int[] sky = new int[6];
        for (int t = 1; t <= 6; t++) {
            MenuCanvas menu = Race.menu();
            GameHarness.menuKey(menu, -5); // play
            GameHarness.menuKey(menu, -5); // time trial
            // Each press of -4 moves the selection one track to the right, from track 1.
            for (int i = 1; i < t; i++) {
                GameHarness.menuKey(menu, -4);
            }
            GameHarness.menuKey(menu, -5);
            final GameScreen g = Race.run(GameHarness.waitForScreen(Race.m, ScoreCanvas.class));
            // s is the scenery: (t - 1) / 2 gives 0, 0, 1, 1, 2, 2.
            int s = (t - 1) / 2;
            assertEquals(t, midlet.trackNumber);
            assertEquals(fill[s], g.fillColor);
            assertEquals(s == 1 ? 1 : 5, g.birdSpeed);
            int[] px = new int[1];
            GameScreen.images[13].getRGB(px, 0, 1, 0, 0, 1, 1);
            sky[t - 1] = px[0];
            // No key is held, so the car drives itself to the finish.
            GameHarness.waitFor("the finish of track " + t, () -> g.levelFinished);
            g.keyPressed(-5);
            ScoreCanvas results = GameHarness.waitForScreen(Race.m, ScoreCanvas.class);
            assertTrue(midlet.raceFinished);
            assertEquals(g.finishFrame, ScoreCanvas.raceTime);
            results.keyPressed(-7);
        }
        for (int s = 0; s < 3; s++) {
            assertEquals(sky[2 * s], sky[2 * s + 1]);
            // The modulo compares pair 2 with pair 0, so all three pairs differ.
            assertNotEquals(sky[2 * s], sky[(2 * s + 2) % 6]);
        }
    }
}
