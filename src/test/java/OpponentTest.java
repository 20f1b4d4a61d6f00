/*
 * Checks race mode, the second argument 1 to Race.score and Race.open, where GameScreen.entities
 * has four racers: row 0 is the player and rows 1 to 3 are opponents. The tests read [9] together
 * with [4] % 32 as progress for ranking, [15] as finishing place, [0] and [1] as route and branch
 * at a fork, and [6] and [7] as an opponent's target x and swerve hold. Paused tests set rows
 * directly and call moveEntity, updateEntity or updateRanking once each.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class OpponentTest {

    static int expectedPlacement() {
        int[][] e = GameScreen.entities;
        int place = 1;
        for (int i = 1; i < e.length; i++) {
            // The place is one plus the number of opponents with a larger [9] * 32 + [4] % 32; a
            // tie does not count as ahead, so two opponents ahead give place 3.
            place += e[i][9] * 32 + e[i][4] % 32 > e[0][9] * 32 + e[0][4] % 32 ? 1 : 0;
        }
        return place;
    }

    // Race mode: three opponents start beside and ahead, race to the finish, and the places follow the order.
    @Test
    public void threeOpponentsRaceToTheFinish() throws Exception {
        ScoreCanvas s = Race.score(1, 1);
        int[][] e = GameScreen.entities;
        assertEquals(4, e.length);
        for (int i = 1; i < 4; i++) {
            // Odd opponents start at x 200 and even ones at 50; opponent 1 starts at position 0
            // and the others at 33, just into tile 1.
            assertEquals(i % 2 == 1 ? 200 : 50, e[i][3]);
            assertEquals(i < 2 ? 0 : 33, e[i][4]);
        }
        final GameScreen g = Race.run(s);
        for (final int tile : new int[] { 1, g.goalTile / 3, 2 * g.goalTile / 3 }) {
            GameHarness.waitFor("tile " + tile, () -> Race.e(0)[4] / 32 >= tile);
            // Pausing holds the racers still while the game's placement is compared with the
            // recomputed one.
            Race.pause(g, true);
            assertEquals("placement at tile " + tile, expectedPlacement(), GameScreen.placement);
            Race.pause(g, false);
        }
        GameHarness.waitFor("every racer to finish", () -> {
            for (int[] r : GameScreen.entities) {
                // [15] stays negative until that racer finishes.
                if (r[15] < 0) {
                    return false;
                }
            }
            return true;
        });
        g.keyPressed(-5);
        GameHarness.waitForScreen(Race.m, ScoreCanvas.class);
        int[] places = new int[4];
        for (int i = 0; i < 4; i++) {
            places[i] = e[i][15];
            assertEquals(MenuCanvas.texts[22 + i], ScoreCanvas.racerNames[e[i][14]]);
        }
        // The sorted places must be exactly 1 to 4, with no place shared or skipped.
        Arrays.sort(places);
        assertArrayEquals(new int[] { 1, 2, 3, 4 }, places);
    }

    // resolveTile takes branch 0 left of the entry tile's middle, else branch 1; updateRanking puts both on one scale.
    @Test
    public void forkBranchesAndRankingAcrossThem() throws Exception {
        GameScreen g = Race.open(1, 1);
        Race.pause(g, true);
        int[] r = g.routes[0];
        // At the fork's entry tile r[0], x 60 lies left of the middle and takes branch 0, while x
        // 200 takes branch 1.
        int[] p = Race.put(0, r[0] * 32 - 16, 60, 256), o = Race.put(1, r[0] * 32 - 16, 200, 256);
        // The other two racers are parked at the start, out of the way.
        Race.put(2, 0, 128, 0);
        Race.put(3, 0, 128, 0);
        g.moveEntity(0);
        g.moveEntity(1);
        assertEquals(0, p[0]);
        assertEquals(0, p[1]);
        assertEquals(0, o[0]);
        assertEquals(1, o[1]);
        // Branch 0 runs to r[2], then jumps to r[3] and leaves the route; branch 1 jumps from r[1]
        // to r[2] and leaves at r[3].
        p[4] = r[2] * 32 - 16;
        g.moveEntity(0);
        assertEquals("branch 0 jumps from [2] to [3]", r[3], p[4] / 32);
        assertEquals("and leaves the route", -1, p[0]);
        o[4] = r[1] * 32 - 16;
        g.moveEntity(1);
        assertEquals("branch 1 jumps from [1] to [2]", r[2], o[4] / 32);
        assertEquals(0, o[0]);
        o[4] = r[3] * 32 - 16;
        g.moveEntity(1);
        assertEquals(-1, o[0]);

        // Branch 0 near its end is ahead of branch 1 at its first own tile, though that tile number is higher.
        p[0] = 0;
        p[1] = 0;
        p[4] = (r[2] - 1) * 32;
        o[0] = 0;
        o[1] = 1;
        o[4] = r[2] * 32;
        Race.e(2)[4] = (r[3] + 1) * 32;
        g.updateRanking();
        // Both branch progresses stay below r[3], and racer 2, past the join, is ahead of both, so
        // the player places 2.
        assertTrue(o[9] < p[9] && p[9] < r[3]);
        assertEquals(r[3] + 1, Race.e(2)[9]);
        assertEquals(2, GameScreen.placement);
        Race.leave(g);
    }

    // Opponents steer by the curves and swerve from an obstacle 5 tiles ahead; racers block each other; stars are the player's.
    @Test
    public void opponentsSteerSwerveAndBlock() throws Exception {
        GameScreen g = Race.open(1, 1);
        Race.pause(g, true);
        Race.put(0, 0, 128, 0);
        Race.put(2, 0, 50, 0);
        Race.put(3, 0, 200, 0);
        int curve = 1;
        // Finds the first tile with a positive column 0.
        while (Race.row(g, curve)[0] <= 0) {
            curve++;
        }
        int[] o = Race.put(1, (curve - 1) * 32, 128, 300);
        o[6] = 128;
        o[7] = 5; // a swerve hold also rules out a random swerve
        g.updateEntity(1);
        // The target is column 3 of the tile four ahead minus 22 and a further 10, and the hold
        // counts down from 5 to 4.
        assertEquals("target drifts with the curves ahead", Race.row(g, curve + 4)[3] - 22 - 10, o[6]);
        assertEquals(4, o[7]);
        // At speed 300 the step is 300 / 16 + 1 = 19 toward the target, so x goes from 128 to 147.
        assertEquals("steps toward it by speed/16 + 1", 128 + o[2] / 16 + 1, o[3]);

        int rock = Race.find(g, 0), x = Race.row(g, rock)[10];
        Race.put(1, (rock - 5) * 32, x, 300);
        o[6] = x;
        o[7] = 0;
        g.updateEntity(1);
        // Five tiles before the rock with the hold at 0, the opponent takes a new target more than
        // 28 from the rock's x and a hold of 5.
        assertEquals(5, o[7]);
        assertTrue("target moved away from the obstacle", Math.abs(o[6] - x) > 6 + 22);

        int[] p = Race.put(0, 320, 128, 256);
        Race.put(1, 340, 128, 0);
        g.moveEntity(0);
        // A car moves [2] / 16 per call; the player at 320 with an opponent at 340 on the same x
        // ends at 321, and its speed halves to 128.
        assertEquals("the player is blocked", 321, p[4]);
        assertEquals(128, p[2]);
        Race.put(1, 281, 128, 512);
        g.moveEntity(1);
        // Behind the player at the same x, the opponent likewise ends one ahead of its start, and
        // its speed halves from 512 to 256.
        assertEquals("an opponent is blocked", 282, o[4]);
        assertEquals(256, o[2]);
        Race.put(1, 281, 200, 512);
        g.moveEntity(1);
        // At x 200, beside the player, it keeps its speed and moves the full 512 / 16 = 32, from
        // 281 to 313.
        assertEquals("beside, it passes", 313, o[4]);
        assertEquals(512, o[2]);

        int star = Race.find(g, 20), stars = g.starCount;
        Race.put(1, star * 32 - 16, Race.row(g, star)[10], 256);
        g.moveEntity(1);
        assertEquals("an opponent's star is not the player's", stars, g.starCount);
        // The opponent goes back to the start so that only the player meets the star.
        Race.put(1, 0, 128, 0);
        Race.put(0, star * 32 - 16, Race.row(g, star)[10], 256);
        g.moveEntity(0);
        assertEquals("the player still takes it", stars + 1, g.starCount);
        Race.leave(g);
    }

    // After a race-mode finish, the opponents stopped just ahead at the same x push the player no further than its own move.
    @Test
    public void stoppedCarsStayNearTheFinish() throws Exception {
        GameScreen g = Race.open(3, 1);
        Race.pause(g, true);
        for (int i = 0; i < 4; i++) {
            // All four are stopped 10 tiles past the goal, 5 apart and at the same x.
            Race.put(i, (g.goalTile + 10) * 32 + 5 * i, 128, 0);
        }
        Race.pause(g, false);
        Race.ticks(g, 90);
        assertTrue(g.levelFinished);
        // Ninety ticks later the player is still within two tiles of where it was put.
        assertTrue("tile " + Race.e(0)[4] / 32, Race.e(0)[4] / 32 <= g.goalTile + 12);
        g.keyPressed(-5);
        GameHarness.waitForScreen(Race.m, ScoreCanvas.class);
    }
}
