/** Opens races as the menu does and places entities on the loaded track (used by the race and track tests). */
final class Race {

    /**
     * Shared by every race test class in the JVM: start builds the MIDlet and brings it to the
     * menu only on the first call, so each later test begins on whatever screen the previous one
     * left, which is why the race tests go back to the menu after each test.
     */
    static midlet m;

    static void start() throws Exception {
        if (m == null) {
            m = GameHarness.start();
            GameHarness.startToMenu(m);
        }
    }

    /** Opens the ScoreCanvas before a race as MenuCanvas does; it builds the entities. */
    static ScoreCanvas score(int track, int mode) throws Exception {
        start();
        // These statics are set before showScreen(3) so that the screen sees them; raceFinished
        // false gives the pre-race view, while the failed-save test sets it true to get the
        // results view.
        midlet.trackNumber = track;
        midlet.gameMode = mode;
        midlet.raceFinished = false;
        ScoreCanvas.screenMode = 0;
        m.showScreen(3);
        return GameHarness.waitForScreen(m, ScoreCanvas.class);
    }

    /** The right soft key on the ScoreCanvas opens the race; waits until the track is loaded. */
    static GameScreen run(ScoreCanvas s) throws Exception {
        s.keyPressed(-7);
        final GameScreen g = GameHarness.waitForScreen(m, GameScreen.class);
        // loadState 1 alone is not enough: frameCounter above zero also shows that the game thread
        // has run at least one frame.
        GameHarness.waitFor("the race to run", () -> g.loadState == 1 && g.frameCounter > 0);
        return g;
    }

    static GameScreen open(int track, int mode) throws Exception {
        return run(score(track, mode));
    }

    /** Waits for the menu after a race has ended, until it has loaded its texts. */
    static MenuCanvas menu() throws Exception {
        final MenuCanvas c = GameHarness.waitForScreen(m, MenuCanvas.class);
        GameHarness.waitFor("the menu", () -> c.screenState == 2);
        return c;
    }

    /** Leaves the race through the left soft key. */
    static void leave(GameScreen g) throws Exception {
        g.keyPressed(-6);
        menu();
    }

    /** Toggles pause with the right soft key; once paused is set, the game thread moves nothing. */
    static void pause(final GameScreen g, final boolean on) throws Exception {
        // The key toggles pause, so it is sent only when the state differs; sending it for a state
        // already held would flip it back.
        if (g.paused != on) {
            g.keyPressed(-7);
        }
        // The wait also needs pendingCommand below zero, so the key has been taken up before the
        // caller touches the entities.
        GameHarness.waitFor("pause " + on, () -> g.paused == on && g.pendingCommand < 0);
    }

    /** Waits for n game ticks (toggle flips once a tick). */
    static void ticks(final GameScreen g, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            // The wait ends only when toggle differs from t; a double flip between polls looks
            // unchanged and the wait goes on, so at least n ticks pass and possibly more.
            final int t = g.toggle;
            GameHarness.waitFor("a tick", () -> g.toggle != t);
        }
    }

    /** First tile from 1 on whose object column [11] is kind. */
    static int find(GameScreen g, int kind) {
        for (int t = 1; t < g.goalTile; t++) {
            if (row(g, t)[11] == kind) {
                return t;
            }
        }
        throw new AssertionError("no tile with object " + kind);
    }

    static short[] row(GameScreen g, int tile) {
        // tileMap holds a signed tile byte and the rows it names start 128 further on: byte 5
        // names row 133 and byte -128 names row 0.
        return GameScreen.tileData[128 + g.tileMap[tile]];
    }

    static int[] e(int i) {
        return GameScreen.entities[i];
    }

    /** Puts entity i at position pos (1/32 tile) and lateral x with a speed, off any fork route. */
    static int[] put(int i, int pos, int x, int speed) {
        int[] r = e(i);
        // -1 in slot 0 takes the entity off any fork route; slots 5, 10 and 12 are cleared too, so
        // no state from its old place carries over.
        r[0] = -1;
        r[2] = speed;
        r[3] = x;
        r[4] = pos;
        r[5] = 0;
        r[10] = 0;
        r[12] = 0;
        return r;
    }

    /** Puts the player at the start of a tile, with the game paused meanwhile. */
    static void drive(GameScreen g, int tile, int x, int speed) throws Exception {
        // Pausing first keeps the game thread from moving the player between the separate field
        // writes in put.
        pause(g, true);
        put(0, tile * 32, x, speed);
        pause(g, false);
    }

    static Object get(Object o, String field) throws Exception {
        // getDeclaredField looks only at the object's own runtime class, so a field inherited from
        // a superclass is not found.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(o);
    }
}
