/*
 * Checks how a race on track 1 treats each kind of track object. It either drives the player there
 * with the game running, or sets a row while paused and calls moveEntity once, then it checks
 * tones and vibration against the settings. p() is the player's row of GameScreen.entities: the
 * tests read [4] / 32 as its tile, [3] as x, [2] as speed and [10] as jump state. rise finds the
 * first tile whose step in column 1 falls in a range. Each test opens its race with Race.open and
 * ends with Race.leave.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ObjectTest {

    static int[] p() {
        return GameScreen.entities[0];
    }

    /**
     * Starts at tile 1 so that tile t - 1 exists, and returns the first t whose column 1 is min to
     * max inclusive above the previous tile's; t has no upper bound.
     */
    static int rise(GameScreen g, int min, int max) {
        int t = 1;
        while (Race.row(g, t)[1] - Race.row(g, t - 1)[1] < min || Race.row(g, t)[1] - Race.row(g, t - 1)[1] > max) {
            t++;
        }
        return t;
    }

    // Each kind of track object acts when the player drives into it on track 1, which holds them all.
    @Test
    public void objectsActWhenThePlayerMeetsThem() throws Exception {
        final GameScreen g = Race.open(1, 0);
        // Columns 1 and 2 of zones[0] are read as the first zone's start and end tiles by the two
        // waits below.
        final int z0 = g.zones[0][1], z1 = g.zones[0][2];
        Race.drive(g, z0 - 2, 50, 300); // zones first: zoneIndex only moves on
        GameHarness.waitFor("the zone's bonus sign", () -> g.inZone && p()[4] / 32 >= z0);
        GameHarness.waitFor("the zone's end", () -> !g.inZone && p()[4] / 32 >= z1);

        // A rise of 4 or more starts a jump, while the paused test shows that a rise of 3 or less
        // does not.
        int ramp = rise(g, 4, 99);
        Race.drive(g, ramp - 3, 128, 400);
        GameHarness.waitFor("a jump", () -> p()[10] > 0);
        // After landing, [10] is back to 0 while flashTimer is still running.
        GameHarness.waitFor("the landing frames", () -> p()[10] == 0 && g.flashTimer > 0);

        final int trap = Race.find(g, 12);
        // Driving at column 10's x puts the player in line with the object, as is also done for
        // the star and the rock.
        Race.drive(g, trap - 2, Race.row(g, trap)[10], 400);
        GameHarness.waitFor("the trap", () -> (Integer) Race.get(g, "lastTrapIndex") == trap);
        assertTrue("slowed by the trap", p()[2] < 400);
        int alive = 0;
        // An entry of 0 or more in particleLife counts as a live particle.
        for (int life : (int[]) Race.get(g, "particleLife")) {
            alive += life >= 0 ? 1 : 0;
        }
        assertTrue("particles", alive > 0);

        final int push = Race.find(g, 16);
        Race.drive(g, push - 2, 128, 400);
        GameHarness.waitFor("the push tile", () -> p()[4] / 32 > push);
        // The x offset from 128 times column 0 must be -15 or less, so the push goes against the
        // sign of that column.
        assertTrue("pushed sideways", (p()[3] - 128) * Race.row(g, push)[0] <= -15);

        final int star = Race.find(g, 20);
        final int stars = g.starCount;
        Race.drive(g, star - 2, Race.row(g, star)[10], 400);
        GameHarness.waitFor("the star", () -> p()[4] / 32 > star + 1);
        assertEquals(stars + 1, g.starCount);
        // FIRE spends the star on a shield, and the key is released so it is not still held on
        // later drives.
        g.keyPressed(-5);
        GameHarness.waitFor("a shield", () -> g.shieldTimer > 0);
        g.keyReleased(-5);
        assertEquals(stars, g.starCount);
        // The range 251 to 300 allows for the ticks the shield has run since the poll saw it
        // start.
        assertTrue(g.shieldTimer > 250 && g.shieldTimer <= 300);
        Race.drive(g, Race.find(g, -2) + 1, 128, 800);
        GameHarness.waitFor("the shielded top speed", () -> p()[2] == 812);

        int rock = Race.find(g, 0); // scenery 0's solid object
        GameHarness.waitFor("no recentring cooldown", () -> g.cooldown == 0);
        Race.drive(g, rock - 2, Race.row(g, rock)[10], 400);
        GameHarness.waitFor("a flip", () -> g.flipping);
        GameHarness.waitFor("the end of the flip", () -> !g.flipping);
        // The flip ends with the player back at x 128.
        assertEquals("recentred", 128, p()[3]);

        final int tun = Race.find(g, -127);
        // The row after the tunnel entry gives the walls: column 2 on the left and column 3 on the
        // right, each met 22 inside.
        final short[] in = Race.row(g, tun + 1);
        Race.drive(g, tun + 1, 5, 400);
        GameHarness.waitFor("the left tunnel wall", () -> g.leftArrow && p()[3] == in[2] + 22);
        Race.drive(g, tun + 1, 250, 400);
        GameHarness.waitFor("the right tunnel wall", () -> g.rightArrow && p()[3] == in[3] - 22);
        GameHarness.waitFor("no recentring cooldown", () -> g.cooldown == 0);
        Race.drive(g, tun - 2, 5, 300);
        GameHarness.waitFor("the tunnel entrance", () -> p()[4] / 32 >= tun);
        // Coming in from x 5, outside the tunnel's edge, nearly stops the car and recentres it.
        assertTrue("stopped at the tunnel's edge", p()[2] < 60 && p()[3] == 128);
        Race.leave(g);
    }

    // moveEntity's rules for each object, the road's walls and the tunnel walls, stepped while paused.
    @Test
    public void moveEntityAppliesObjectsWallsAndTunnels() throws Exception {
        final GameScreen g = Race.open(1, 0);
        Race.pause(g, true);
        // p is the player's array itself, so it shows the effect of each moveEntity below.
        int[] p = p();
        int trap = Race.find(g, 12);
        Race.put(0, trap * 32 - 16, 128, 256);
        g.moveEntity(0);
        // At speed 256 the trap cuts speed to three quarters, 192, and sets the low bit of
        // soundFlags.
        assertEquals(192, p[2]);
        assertTrue((g.soundFlags & 1) != 0);

        int star = Race.find(g, 20), stars = g.starCount;
        Race.put(0, star * 32 - 16, Race.row(g, star)[10], 256);
        g.moveEntity(0);
        // Two calls on the same tile must still add only one star.
        g.moveEntity(0);
        assertEquals("one star per tile", stars + 1, g.starCount);

        int push = Race.find(g, 16), c = Race.row(g, push)[0];
        Race.put(0, push * 32 - 16, 128, 256);
        g.moveEntity(0);
        // Each term is divided separately, leaving the remainder out: for c = 3, 768 / 30 = 25 and
        // 768 / 90 = 8, so x goes from 128 to 95.
        assertEquals(128 - c * 256 / 30 - c * 256 / 90, p[3]);

        int ramp = rise(g, 4, 99), up = rise(g, 1, 3);
        Race.put(0, ramp * 32 - 16, 128, 256);
        g.moveEntity(0);
        assertEquals(1, p[10]);
        // [13] is twice the ramp's rise, so a rise of 6 gives 12.
        assertEquals(2 * (Race.row(g, ramp)[1] - Race.row(g, ramp - 1)[1]), p[13]);
        Race.put(0, up * 32 - 16, 128, 256);
        g.moveEntity(0);
        assertEquals("a rise of 3 or less", 0, p[10]);

        int posts = Race.find(g, -2);
        Race.put(0, posts * 32 - 16, 128, 256);
        g.moveEntity(0);
        assertEquals("posts are not solid", 256, p[2]);
        assertFalse(g.flipping);
        int two = Race.find(g, -127);
        // Moves on to the first tunnel tile whose column 6 is not negative, the one the message
        // below names as having an object between the lanes.
        while (Race.row(g, two)[6] < 0) {
            two++;
        }
        Race.put(0, two * 32 - 16, Race.row(g, two)[3] - 22, 256);
        g.moveEntity(0);
        assertEquals("the object between a tunnel's lanes is not solid", 256, p[2]);

        Race.put(0, (posts + 2) * 32, -150, 256);
        g.moveEntity(0);
        // From x -150 the car is held 100 past the wall line, column 2 + 22 - 100, and speed 256
        // loses 1/32, falling to 248.
        assertEquals("up to 100 past the road's edge", Race.row(g, posts + 2)[2] + 22 - 100, p[3]);
        assertEquals(248, p[2]);
        assertTrue(g.wallHit);

        int tun = Race.find(g, -127);
        Race.put(0, (tun + 1) * 32 - 16, 5, 256);
        g.moveEntity(0);
        assertEquals(Race.row(g, tun + 1)[2] + 22, p[3]);
        // Inside a tunnel the wall costs 1/8 instead, so 256 falls to 224.
        assertEquals("inside, the wall costs 1/8", 224, p[2]);
        assertTrue(g.leftArrow);
        for (int x : new int[] { 5, 251 }) {
            // cooldown is cleared for each case so that each entry is tested from the same start.
            g.cooldown = 0;
            Race.put(0, tun * 32 - 16, x, 256);
            g.moveEntity(0);
            assertEquals("entering past the edge stops", 0, p[2]);
            assertEquals("recentred from x " + x, 128, p[3]);
        }

        int rock = Race.find(g, 0), x = Race.row(g, rock)[10];
        g.cooldown = 0;
        // At speed 160 the rock stops the car, recentres it and vibrates it, while at 256 the same
        // rock starts a flip.
        Race.put(0, rock * 32 - 5, x, 160);
        g.moveEntity(0);
        assertEquals("a slow car stops", 0, p[2]);
        assertEquals(128, p[3]);
        assertTrue(g.vibrate && !g.flipping);
        Race.put(0, rock * 32 - 16, x, 256);
        g.moveEntity(0);
        assertTrue("a fast car flips", g.flipping);
        GameHarness.waitFor("the end of the flip", () -> !g.flipping);
        // The flip ends with speed 0.
        assertEquals(0, p[2]);
        Race.leave(g);
    }

    static int count(ByteArrayOutputStream out, String line) {
        // split with limit -1 keeps empty trailing pieces, so the piece count minus one is the
        // number of occurrences; the line is used as a regex, and the plain texts passed here
        // match as written.
        return out.toString().split(line, -1).length - 1;
    }

    // Tones follow Sound On (soundEnabled) and vibration follows midlet.vibrationEnabled; off, none is asked for.
    @Test
    public void soundAndVibrationFollowTheSettings() throws Exception {
        // Tones, vibration and Sound.play are counted from the lines printed to System.out, so it
        // is redirected here and restored in finally.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            for (boolean on : new boolean[] { true, false }) {
                midlet.soundEnabled = on;
                midlet.vibrationEnabled = on;
                // Clearing the buffer for each setting makes each pass count only its own race.
                out.reset();
                final GameScreen g = Race.open(1, 0);
                final int trap = Race.find(g, 12), star = Race.find(g, 20), rock = Race.find(g, 0);
                Race.drive(g, trap - 2, Race.row(g, trap)[10], 400);
                GameHarness.waitFor("the trap", () -> (Integer) Race.get(g, "lastTrapIndex") == trap);
                // Two more ticks let a sound raised during one tick be played before the lines are
                // counted.
                Race.ticks(g, 2);
                assertEquals(on ? 1 : 0, count(out, "tone of 20 bytes"));
                Race.drive(g, star - 2, Race.row(g, star)[10], 400);
                GameHarness.waitFor("the star", () -> g.starCount > 0);
                Race.ticks(g, 2);
                g.keyPressed(-5);
                GameHarness.waitFor("a shield", () -> g.shieldTimer > 0);
                g.keyReleased(-5);
                Race.ticks(g, 2);
                // Picking up the star and using the shield each give one 23-byte tone.
                assertEquals("star and shield", on ? 2 : 0, count(out, "tone of 23 bytes"));
                Race.drive(g, rock - 2, Race.row(g, rock)[10], 400);
                GameHarness.waitFor("the rock", () -> g.vibrateTimer > 0);
                Race.ticks(g, 2);
                assertEquals(on ? 1 : 0, count(out, "DeviceControl.startVibra"));
                Race.drive(g, g.goalTile - 1, 128, 400);
                GameHarness.waitFor("the finish", () -> g.levelFinished);
                Race.ticks(g, 2);
                assertEquals(on ? 1 : 0, count(out, "tone of 29 bytes"));
                assertEquals(on, count(out, "Sound.play") > 0);
                // FIRE after the finish leaves for the score screen, so the next pass opens a new
                // race.
                g.keyPressed(-5);
                GameHarness.waitForScreen(Race.m, ScoreCanvas.class);
            }
        } finally {
            System.setOut(old);
        }
    }
}
