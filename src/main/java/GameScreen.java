/*
 * Runs one race on a full-screen canvas. A game thread first loads the scenery's images and the
 * level from /lev.bin, then ticks about every 55 ms: it applies queued soft-key commands and held
 * keys, moves the player, the AI racers and an optional ghost along a tile map whose forks
 * resolveTile follows, updates ranking and trail, and requests a repaint. paint projects the next
 * six tiles into perspective quads from precomputed row tables and draws them far to near with
 * obstacles, tunnels, racers and particles, then overlays the HUD and the pause menu; it also
 * advances a few display counters, so it is gated to once per tick. Racer state is shared through
 * the static entities table and track geometry through tileData, indexed by 128 plus a tileMap
 * byte. When the loop stops, the recorded trail is gap-filled and saved if the race was finished
 * and no best time exists or it is beaten, resources are dropped and the midlet is sent to the
 * next screen.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fills the whole screen; keyPressed receives the soft keys as the codes -6 and -7.
 */
public final class GameScreen extends FullCanvas {
    /**
     * One row per animation frame: [0] image slot, [1],[2] the frame's offset inside that image,
     * [3],[4] its width and height, [5] the image of an optional second part (negative when there
     * is none), [6],[7] that part's offset, [8],[9] its size, [10],[11] where it sits relative to
     * the frame. computeFrame picks the row.
     */
    public static short[][] playerFrames;
    /**
     * Number of perspective rows, counted in 1/32-tile steps ahead of the player, so 192 covers
     * six tiles; the row tables are allocated with 192 entries, so it must not exceed that.
     */
    int drawDistance;
    /**
     * Column of the 10-pixel arrow strip in images[9] for each paint, so every arrow picture stays
     * up for two paints before the cycle wraps.
     */
    static final int[] frameCycle = { 0, 0, 1, 1, 2, 2 };
    /**
     * Ground colour filled below the background image; black unless the scenery index chosen in
     * the game thread is 1 or 2.
     */
    public int fillColor;
    /**
     * Sprite sheet entries: [0] image slot, [1],[2] offset of the sprite inside that image,
     * [3],[4] its width and height on screen, [5] the half-width used by moveEntity's obstacle hit
     * test. Distance variants sit at increasing indices and are picked through spriteOffsets and
     * spriteLevels.
     */
    static byte[][] spriteData;
    /**
     * One row per racer, row 0 the player and row 1 the ghost while ghostActive. Columns: [0]
     * route index or -1, [1] fork branch, [2] speed in 1/512 tile per tick, [3] lateral x, [4]
     * position in 1/32 tile, [5] remainder 0..15 below that, [6] AI target x, [7] AI swerve hold,
     * [8] acceleration, [9] progress on the main route in tiles, [10] airborne, [11] rising, [12]
     * height, [13] jump peak, [14] racer name index, [15] finish order or -1.
     */
    static int[][] entities;
    /**
     * Lean level 0..3 for holdCount; holdCount is capped at 15, so entries past index 15 are not
     * reached. Example: holdCount 4 gives level 2, and LEFT then shows frame 3.
     */
    static final int[] comboRamp;
    /**
     * One fork per row: [0] entry tile, [1] tile where branch 1 skips ahead, [2] tile it lands on,
     * which is also where branch 0 skips ahead, [3] rejoin tile. Branch 0 thus runs tiles
     * [0]..[2]-1 and branch 1 runs [0]..[1]-1 then [2]..[3]-1; see resolveTile.
     */
    int[][] routes;
    /**
     * x and y per bird in play-area pixels; only the first birdCount rows are drawn and moved, and
     * paint does both.
     */
    int[][] birds;
    /**
     * Tone data in Sound.FORMAT_TONE, handed to Sound.init by playSound; sfxHit serves both the
     * trap and the crash flags, sfxBonus both the star and the shield flags.
     */
    public static byte[] sfxHit;
    public static byte[] sfxBonus;
    public static byte[] sfxFinish;
    /**
     * Width the perspective tables are built for: rowX[0] equals half of it, so at the nearest row
     * 256 lateral units span this many pixels.
     */
    public static int referenceWidth;
    int backgroundHeight;
    int backgroundWidth;
    /**
     * Track pieces, row 128 + tileMap byte. Columns: [0] curve, [1] height step, [2],[3] left and
     * right edge of the main lane at the tile's near end, [4],[5] the same at its far end, [6],[7]
     * the second lane's near edges or -1 when the tile has one lane, [8],[9] its far edges, [10]
     * obstacle x, [11] obstacle sprite when 0 or more, -127 for a tunnel tile and -2 for a
     * post-and-bar marker. moveEntity tests walls against [2],[3],[6],[7].
     */
    static short[][] tileData;
    /**
     * Height of images[8] minus one; drawShadowQuad uses it both as the image offset and as the
     * limit on slice size.
     */
    static int shadowOffset;
    /**
     * Racer sprite size level for segments 0..9 ahead; farther segments use higher levels, which
     * select later entries in spriteData counted from base index 4.
     */
    int[] spriteLevels;
    /**
     * Variant offset added to a tile sprite's index by segment; segments 3 and beyond use the next
     * entry.
     */
    int[] spriteOffsets;
    /**
     * Bonus zone pictures indexed by a zone's [0], the first five columns laid out like
     * spriteData; drawn centred at bonusY while inZone.
     */
    public static byte[][] bonusSprites;
    int bonusY;
    /**
     * Tile whose trap last spawned particles and the hit sound, so consecutive steps on the same
     * trap tile trigger them once.
     */
    private int lastTrapIndex;
    /**
     * Particle pool of 20 slots held column-wise in the five particle arrays; a life of -1 marks a
     * free slot, and updateParticles counts a live one down from 6 to -1.
     */
    private int[] particleLife;
    private int[] particleFrame;
    private int[] particleVelocity;
    private int[] particleX;
    private int[] particleY;
    Sound sound;
    public static byte[][] particleSprites;
    /**
     * Half-width of every racer in lateral units, used for racer, obstacle and wall overlap tests.
     */
    int playerRadius;
    /**
     * True when row 1 of entities replays the best run instead of being an AI racer; the ghost is
     * moved by updateGhost, skipped by findOverlap and drawn with its own sprite set.
     */
    static boolean ghostActive;
    boolean birdsEnabled;
    /**
     * Tile count of the level; tileMap and the trail and ghost arrays have this length.
     */
    int levelLength;
    /**
     * Screen half-width in pixels of 256 lateral units at each perspective row: 88 at row 0,
     * shrinking with distance.
     */
    int[] rowX;
    /**
     * Copy of rowX used as the on-screen height of tunnel mouths, markers and walls at a row.
     */
    int[] rowHeight;
    /**
     * Screen y of each perspective row inside the play area: playHeight at row 0, rising with
     * distance to about 54 pixels higher at row 191.
     */
    int[] rowY;
    int menuIndex;
    Font font;
    /**
     * Counts down after a landing; computeFrame shows frames 19, 19, 18, 18, 17 as it runs down
     * from 5.
     */
    int flashTimer;
    /**
     * Airborne flag as computeFrame last saw it, so a change from airborne to grounded starts the
     * landing flash.
     */
    int prevState;
    public byte[] ghostX;
    public byte[] trailX;
    public char[] ghostFrames;
    /**
     * trailFrames and trailX hold the current run's trail, and ghostFrames and ghostX hold
     * the trail the ghost replays; all four are indexed by tile.
     */
    public char[] trailFrames;
    /**
     * Height of the play area: the screen minus a 35-pixel bar at top and at bottom.
     */
    static int playHeight;
    static int playWidth;
    int screenHeight;
    /**
     * HUD labels cut from images[14]; each column is one label (0 time, 1 placement, 2 speed) and
     * the rows hold its x inside the image, its width and its height.
     */
    byte[][] hudLayout = { { 0, 18, 41 }, { 18, 23, 17 }, { 19, 20, 19 } };
    /**
     * Step in frameCycle for the side arrows; paint advances it while an arrow is shown.
     */
    int arrowFrame;
    boolean leftArrow;
    boolean rightArrow;
    /**
     * Key code the held-key handling acts on, after MenuCanvas.mapKey.
     */
    int pressedKey;
    /**
     * Ticks the same key has been held, 0..15; scales steering and lean.
     */
    int holdCount;
    /**
     * pressedKey as seen on the previous handleKeys tick; keyReleased sets it to pressedKey + 1 so
     * a new press starts a new hold.
     */
    int lastKey;
    /**
     * Set by keyPressed and cleared on release or pause; while true the game thread calls
     * handleKeys each tick.
     */
    boolean keyHeld;
    int lineColor;
    /**
     * Soft-key command queued by keyPressed for the game thread: -1 none, 0 end the run, 1 toggle
     * pause; handleCommand consumes it at the start of a tick, so running and paused change
     * between ticks.
     */
    public int pendingCommand;
    boolean steeringLeft;
    private static Random random = new Random();
    int loadProgress;
    int loadTotal;
    /**
     * Last tile of the race: a racer whose step starts beyond it has finished, and positions are
     * capped at goalTile + 10.
     */
    int goalTile;
    boolean levelFinished;
    /**
     * 1 accelerates automatically while no key is held; 0 accelerates only while UP is held.
     */
    int controlMode;
    public static String[] labels;
    /**
     * Fifteen image slots for the current scenery, filled by loadImage in the game thread and
     * cleared by releaseResources.
     */
    static Image[] images;
    /**
     * True while the crash flip plays; computeFrame advances flipFrame each paint and ends the
     * flip after nine paints.
     */
    boolean flipping;
    int flipFrame;
    midlet midletApp;
    boolean paused;
    /**
     * Image ids per scenery and slot: an id of 0 or more loads /id.png from the jar, a negative id
     * loads (-id).png through the midlet.
     */
    public static byte[][] imageIds;
    /**
     * Alternates 0 and 1 each tick and picks one of the shield overlay's two heights.
     */
    int toggle;
    /**
     * Shield overlay x offset for each player frame 0..9.
     */
    int[] shieldOffsetX;
    /**
     * shieldOffsetY and shieldHeights give, per toggle value, how far the overlay image is shifted
     * up and how tall its clip is, which shows one of two picture rows.
     */
    int[] shieldOffsetY;
    int[] shieldHeights;
    /**
     * Overlap in pixels between the shield overlay's top and the bottom of the player frame.
     */
    int shieldPad;
    /**
     * Approximate slice height for drawShadowQuad, 2..7; the game thread lowers it after ticks
     * under 65 ms and raises it after slower ones.
     */
    static int shadeStep;
    /**
     * Quality counter kept in 0..16 by the same adaptation.
     */
    static int adaptQuality;
    /**
     * Band height in pixels for fillQuad.
     */
    static int stripeWidth;
    boolean accelerating;
    /**
     * Counted down in paint; set to 32 by a snap, blocks another snap while nonzero, and makes the
     * player blink.
     */
    int cooldown;
    boolean steeringRight;
    /**
     * Set by the game thread before each repaint and cleared by paint, so the race view is drawn
     * once per tick.
     */
    boolean needsRepaint;
    /**
     * True when the player's last move pressed against an open wall; paint jolts the sprite more
     * often then.
     */
    boolean wallHit;
    /**
     * Birds currently shown, 0..birds.length; moves by birdDir every 8 ticks.
     */
    int birdCount;
    int birdSpeed;
    /**
     * +1 or -1; every 8 ticks it becomes -1 with chance 2 in 30 and +1 with chance 1 in 30,
     * otherwise it is kept.
     */
    int birdDir;
    /**
     * Sound requests for the next tick: 1 trap, 2 star, 4 finish, 8 crash, 16 shield;
     * playPendingSound plays one and clears them all.
     */
    int soundFlags;
    /**
     * 0 while loading, when paint shows the progress bar; 1 once the race runs.
     */
    int loadState = 0;
    Thread gameThread;
    /**
     * Race time in ticks; it stops once finishFrame is set and is the frame stamp stored in the
     * trail.
     */
    int frameCounter;
    /**
     * frameCounter when the player first finished, -1 before.
     */
    int finishFrame;
    /**
     * Background offset in 1/1024 pixel, changed by curve times speed each tick and wrapped by
     * drawBackground.
     */
    int scrollX;
    byte[] tileMap;
    /**
     * Tile of each of the eight segments from the player's tile forward along its route; laneX and
     * laneY hold each segment's accumulated curve and height offset. Rebuilt in every paint.
     */
    int[] laneTiles;
    /**
     * Ticks of shield left; a star buys 300, and while it runs the top speed is 812 instead of
     * 612.
     */
    int shieldTimer;
    int starCount;
    int lastStarTile;
    /**
     * Player's place, 1 for first; updateRanking recomputes it each tick until the player reaches
     * goalTile and then leaves it.
     */
    static int placement;
    boolean vibrate;
    /**
     * Ticks before another crash may vibrate and request the crash sound.
     */
    int vibrateTimer;
    boolean running;
    int screenWidth;
    /**
     * Set by the pause menu's last entry; the game thread then quits the midlet instead of
     * changing screen.
     */
    boolean quitRequested;
    int[] laneY;
    /**
     * Corners of the quad being drawn: 0 far-left, 1 far-right, 2 near-right, 3 near-left;
     * fillQuad and drawShadowQuad read them.
     */
    public static int[] quadX;
    public static int[] quadY;
    int[] laneX;
    /**
     * Next finish order to hand out, starting at 1.
     */
    int finishCounter;
    /**
     * Current zone in zones, -1 when the level has none; advanced past zones the player has left.
     */
    int zoneIndex;
    boolean inZone;
    /**
     * Bonus zones: [0] bonusSprites index, [1] first tile, [2] end tile, exclusive.
     */
    int[][] zones;
    boolean braking;

    static {
        ghostActive = false;
        placement = 1;
        quadX = new int[4];
        quadY = new int[4];
        referenceWidth = 176;
        spriteData = null;
        tileData = null;
        labels = null;
        playerFrames = null;
        comboRamp = new int[] { 0, 0, 1, 1, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3 };
        sfxBonus = new byte[] { 2, 74, 58, 97, 57, -107, -36, -127, 81, -67, -71, -108, 4, 0, 11, 34, -94, -84, 44,
                -62, 44, 0, 0 };
        sfxFinish = new byte[] { 2, 74, 58, 97, 57, -107, -36, -127, 81, -67, -71, -108, 4, 0, 19, 34, -94, 44, 34,
                -62, 44, 42, -62, 108, 48, -61, 12, 0, 0 };
        sfxHit = new byte[] { 2, 74, 58, 97, 57, -107, -36, -127, 81, -67, -71, -108, 4, 0, 7, 34, -94, 44, 0, 0 };
        // Start values for the adaptive shading; the game thread moves them after every tick.
        shadeStep = 3;
        adaptQuality = 3;
        stripeWidth = 3;
    }

    /**
     * Sets the play area to the screen minus two 35-pixel bars, builds the perspective rows and
     * starts the game thread, which loads, runs the tick loop and hands over to the next screen.
     */
    public GameScreen(final midlet m) {
        loadProgress = 0;
        loadTotal = 14;
        font = Font.getDefaultFont();
        fillColor = 0xff000000;
        paused = false;
        cooldown = 0;
        wallHit = false;
        leftArrow = false;
        rightArrow = false;
        arrowFrame = 0;
        levelFinished = false;
        finishCounter = 1;
        needsRepaint = false;
        frameCounter = 0;
        finishFrame = -1;
        gameThread = null;
        drawDistance = 192;
        running = false;
        playerRadius = 22;
        scrollX = 0;
        tileMap = null;
        keyHeld = false;
        holdCount = 0;
        spriteLevels = new int[] { 0, 0, 1, 2, 2, 3, 3, 3, 3, 3 };
        spriteOffsets = new int[] { 0, 0, 0, 1, 1, 1, 1, 1, 1, 1 };
        particleFrame = new int[20];
        particleLife = new int[20];
        particleX = new int[20];
        particleY = new int[20];
        particleVelocity = new int[20];
        lastTrapIndex = 0;
        lastStarTile = -1;
        shieldTimer = 0;
        starCount = 0;
        bonusY = 40;
        inZone = false;
        zoneIndex = -1;
        laneTiles = new int[8];
        laneX = new int[8];
        laneY = new int[8];
        menuIndex = 0;
        quitRequested = false;
        accelerating = false;
        braking = false;
        controlMode = 1;
        toggle = 0;
        shieldOffsetX = new int[] { -5, -5, -4, -1, 4, 4, -5, -5, -5, -5 };
        shieldOffsetY = new int[] { 0, 9 };
        shieldHeights = new int[] { 9, 16 };
        shieldPad = 4;
        flipping = false;
        flipFrame = 0;
        steeringLeft = false;
        steeringRight = false;
        prevState = 0;
        flashTimer = 0;
        pendingCommand = -1;
        vibrate = false;
        vibrateTimer = 0;
        soundFlags = 0;
        // A tone object that playSound re-initialises with each effect's data; releaseResources
        // frees it.
        sound = new Sound(440, 20L);
        birdsEnabled = true;
        birdCount = 0;
        birdDir = -1;
        birdSpeed = 5;
        birds = new int[13][2];
        this.midletApp = m;
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        playWidth = this.screenWidth;
        // playHeight has to be set before initRows, whose tables are built from it.
        playHeight = this.screenHeight - 70;
        initRows();
        // The thread does all loading, runs the tick loop while running is true, and on exit
        // saves, releases resources and switches screens; keyPressed and handleCommand end it by
        // clearing running.
        this.gameThread = new Thread() {
            public final void run() {
                // Shows the loading screen before the slow image loading starts; serviceRepaints
                // waits for that paint.
                GameScreen.this.loadState = 0;
                GameScreen.this.repaint();
                GameScreen.this.serviceRepaints();
                // The image set is (trackNumber - 1)/2, so tracks 1–2, 3–4 and 5–6 share
                // sceneries 0, 1 and 2.
                GameScreen.images = new Image[15];
                for (int i = 0; i < GameScreen.images.length; i++) {
                    GameScreen.this.loadImage(i, (midlet.trackNumber - 1) / 2);
                    // The bar in paint is loadProgress/loadTotal of the width; with 15 images and
                    // loadTotal 14 it reaches full width on the last image.
                    GameScreen.this.loadProgress = i;
                    GameScreen.this.repaint();
                    GameScreen.this.serviceRepaints();
                }
                // Set once images[8] exists; drawShadowQuad depends on it.
                GameScreen.shadowOffset = GameScreen.images[8].getHeight() - 1;
                // Scenery 0 keeps the default black fill.
                switch ((midlet.trackNumber - 1) / 2) {
                    case 1:
                        GameScreen.this.fillColor = 0xffdae3e4;
                        break;
                    case 2:
                        GameScreen.this.fillColor = 0xff400000;
                        break;
                    default:
                        break;
                }
                GameScreen.this.backgroundWidth = GameScreen.images[13].getWidth();
                GameScreen.this.backgroundHeight = GameScreen.images[13].getHeight();
                // loadLevel allocates ghostFrames and ghostX, so it must run before loadGhostTable
                // is handed them.
                GameScreen.this.loadLevel(midlet.trackNumber - 1);
                midlet.loadGhostTable(midlet.trackNumber, GameScreen.this.ghostFrames, GameScreen.this.ghostX,
                        false);
                GameScreen.ghostActive = false;
                // No racer has a finish order yet.
                for (int i = 0; i < GameScreen.entities.length; i++) {
                    GameScreen.entities[i][15] = -1;
                }
                // Ghost replay runs only when midlet.gameMode is 0 and a positive record exists.
                switch (midlet.gameMode) {
                    case 0:
                        if (ScoreCanvas.bestTime > 0) {
                            GameScreen.ghostActive = true;
                        }
                        break;
                    default:
                        break;
                }
                // From here paint draws the race instead of the loading screen.
                GameScreen.this.loadState = 1;
                // startTime marks the end of the previous sleep, so each sleep tops the previous
                // tick's work up to 55 ms. Example: 20 ms of work gives a 35 ms sleep; 70 ms gives
                // none.
                long startTime = System.currentTimeMillis();
                while (GameScreen.this.running) {
                    long frameStart = System.currentTimeMillis();
                    try {
                        Thread.sleep(Math.max(0L, Math.min(55L, 55L - System.currentTimeMillis() + startTime)));
                    } catch (Exception ex) {
                    }
                    startTime = System.currentTimeMillis();
                    // Commands and held keys are applied on this thread, so their effect on
                    // running, paused and speed lands between ticks.
                    if (GameScreen.this.pendingCommand >= 0) {
                        GameScreen.this.handleCommand();
                    }
                    if (GameScreen.this.keyHeld) {
                        GameScreen.this.handleKeys();
                    }
                    // While paused nothing moves, but the screen is still repainted each tick to
                    // show the menu.
                    if (!GameScreen.this.paused) {
                        GameScreen.this.playPendingSound();
                        GameScreen.this.applyPhysics();
                        // Index 0 is the player and index 1 the ghost when active; the AI racers
                        // are updated from the last row down, and the loop stops before those
                        // rows.
                        int startIndex = 0;
                        if (GameScreen.ghostActive) {
                            startIndex++;
                            GameScreen.this.updateGhost();
                        }
                        for (int i = GameScreen.entities.length - 1; i > startIndex; i--) {
                            GameScreen.this.updateEntity(i);
                            GameScreen.this.moveEntity(i);
                        }
                        GameScreen.this.updateParticles();
                        // Arrows are cleared just before the player's move so they show only what
                        // this tick's move did.
                        GameScreen.this.leftArrow = false;
                        GameScreen.this.rightArrow = false;
                        // The player moves after the AI racers, so findOverlap sees their new
                        // positions.
                        GameScreen.this.moveEntity(0);
                        // The race clock freezes once the player has finished.
                        if (GameScreen.this.finishFrame < 0) {
                            GameScreen.this.frameCounter++;
                        }
                        if (GameScreen.this.shieldTimer > 0) {
                            GameScreen.this.shieldTimer--;
                        }
                        if (GameScreen.this.vibrateTimer > 0) {
                            GameScreen.this.vibrateTimer--;
                        }
                        GameScreen.this.toggle++;
                        if (GameScreen.this.toggle > 1) {
                            GameScreen.this.toggle = 0;
                        }
                        // Every 8 ticks the bird count steps by birdDir, clamped to 0..13, and
                        // birdDir may be re-rolled.
                        if (GameScreen.this.frameCounter % 8 == 0) {
                            GameScreen.this.birdCount += GameScreen.this.birdDir;
                            GameScreen.this.birdCount = Math.max(0,
                                    Math.min(GameScreen.this.birdCount, GameScreen.this.birds.length));
                            int r;
                            if ((r = GameScreen.randomInt(30)) < 2) {
                                GameScreen.this.birdDir = -1;
                            }
                            if (r == 2) {
                                GameScreen.this.birdDir = 1;
                            }
                        }
                        // Trail and ranking use the positions after all moves of this tick.
                        GameScreen.this.recordTrail();
                        GameScreen.this.updateRanking();
                        // The background scrolls by the current tile's curve times the player's
                        // speed; drawBackground divides by 1024.
                        int playerTile = GameScreen.entities[0][4] / 32;
                        int tileIndex = 128 + GameScreen.this.tileMap[playerTile];
                        GameScreen.this.scrollX += GameScreen.tileData[tileIndex][0] * GameScreen.entities[0][2];
                        // A zone the player has passed is left behind by one step per tick; inZone
                        // holds only while the player's tile is inside the current zone's
                        // [1]..[2]-1.
                        GameScreen.this.inZone = false;
                        if ((GameScreen.this.zoneIndex >= 0)
                                && (GameScreen.this.zoneIndex < GameScreen.this.zones.length)) {
                            if (GameScreen.this.zones[GameScreen.this.zoneIndex][2] < playerTile) {
                                GameScreen.this.zoneIndex++;
                            }
                            if ((GameScreen.this.zoneIndex < GameScreen.this.zones.length)
                                    && (playerTile >= GameScreen.this.zones[GameScreen.this.zoneIndex][1])
                                    && (playerTile < GameScreen.this.zones[GameScreen.this.zoneIndex][2])) {
                                GameScreen.this.inZone = true;
                            }
                        }
                    }
                    // Skipped while the help screen is up, since paint draws nothing then.
                    if (!ResultForm.busy) {
                        GameScreen.this.needsRepaint = true;
                        GameScreen.this.repaint();
                        GameScreen.this.serviceRepaints();
                    }
                    // duration includes the sleep, so ticks that meet the 55 ms pacing refine
                    // shading and only ticks of 65 ms or more coarsen it.
                    long duration = System.currentTimeMillis() - frameStart;
                    if (duration < 65L) {
                        GameScreen.refineShading();
                        continue;
                    }
                    GameScreen.coarsenShading();
                }
                // fill gaps in the recorded trail with the previous values
                for (int i = 1; i < GameScreen.this.levelLength; i++) {
                    if (GameScreen.this.trailFrames[i] == '\uffff') {
                        GameScreen.this.trailFrames[i] = GameScreen.this.trailFrames[i - 1];
                    }
                    if (GameScreen.this.trailX[i] == 127) {
                        GameScreen.this.trailX[i] = GameScreen.this.trailX[i - 1];
                    }
                }
                // Only a finished run is considered, and it is saved when no best time exists or
                // it is faster.
                if (GameScreen.this.finishFrame > 0) {
                    if ((ScoreCanvas.bestTime < 0) || (GameScreen.this.finishFrame < ScoreCanvas.bestTime)) {
                        if (ScoreCanvas.selectedIndex > 0) {
                            midlet.loadGhostTable(midlet.trackNumber, GameScreen.this.ghostFrames,
                                    GameScreen.this.ghostX, false);
                        }
                        midlet.saveGameData(midlet.trackNumber, GameScreen.this.trailFrames,
                                GameScreen.this.trailX, GameScreen.this.finishFrame, ScoreCanvas.selectedIndex);
                    }
                    ScoreCanvas.bestTime = GameScreen.this.finishFrame;
                    ScoreCanvas.raceTime = GameScreen.this.finishFrame;
                }
                // Images and per-level arrays are dropped before the next screen is shown.
                GameScreen.this.releaseResources();
                if (GameScreen.this.quitRequested) {
                    try {
                        m.quitGame();
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                // Racers still on track receive the following finish orders in table order, so
                // every row has one when the results show.
                if (GameScreen.this.levelFinished) {
                    for (int i = 0; i < GameScreen.entities.length; i++) {
                        if (GameScreen.entities[i][15] < 0) {
                            GameScreen.entities[i][15] = GameScreen.this.finishCounter++;
                        }
                    }
                    midlet.raceFinished = true;
                    ScoreCanvas.screenMode = 0;
                    m.loadTextResources();
                    m.showScreen(3);
                    return;
                }
                // Stopped without finishing and without quitting: back to screen 1.
                m.showScreen(1);
            }
        };
        // running must be true before start, or the loop would exit at once.
        this.running = true;
        this.gameThread.start();
    }

    /**
     * Moves each live particle sideways by its velocity and up by its absolute value and counts
     * its life down; a particle at life 0 moves once more and becomes free at -1.
     */
    public final void updateParticles() {
        for (int i = particleLife.length - 1; i >= 0; i--) {
            if (particleLife[i] >= 0) {
                particleX[i] += particleVelocity[i];
                particleY[i] -= particleVelocity[i] < 0 ? -particleVelocity[i] : particleVelocity[i];
                particleLife[i]--;
            }
        }
    }

    /**
     * Steers one AI racer for a tick: skipped while airborne or past goalTile, otherwise it speeds
     * up, looks five tiles ahead along its route to bias its target x by the curve, swerves toward
     * the roomier side of its lane for an obstacle on the fifth tile or at random, and moves at
     * most speed/16 + 1 toward the target, undoing the move if it would overlap another racer.
     */
    public final void updateEntity(int entityIndex) {
        if (entities[entityIndex][10] > 0) {
            return;
        }
        int px = entities[entityIndex][3];
        int tile = entities[entityIndex][4] / 32;
        if (tile <= goalTile) {
            // speed up by a random amount
            entities[entityIndex][2] += entities[entityIndex][8] - randomInt(entities[entityIndex][8] / 2);
            // The gain lies between half the acceleration and all of it; e.g. [8] 8 adds 5 to 8.
            // [8] must be at least 2, since randomInt needs a nonzero bound. Speed is capped at
            // 515, below the player's 612.
            entities[entityIndex][2] = Math.min(515, entities[entityIndex][2]);
            int curveAhead = 0;
            // advance false reads the route without joining or leaving it, so the look-ahead
            // changes no route state.
            for (int r = 0; r < 5; r++) {
                tile++;
                tile = resolveTile(tile, false, entityIndex);
                curveAhead += tileData[128 + tileMap[tile]][0];
            }
            int sidePos = entities[entityIndex][3];
            boolean swerve = false;
            // The target drifts by the summed curve times half the speed.
            entities[entityIndex][6] += curveAhead * entities[entityIndex][2] / 2;
            int tileIndex = 128 + tileMap[tile];
            boolean nearObstacle = false;
            // Overlap test of the racer's span with a 12-unit obstacle box on the fifth tile
            // ahead. Example with radius 22 and obstacle at 100: racer at 120 spans 94..142, 48
            // wide, within 56, so it swerves; at 140 the span is 68 and it does not.
            if (tileData[tileIndex][11] >= 0
                    && Math.max(sidePos + playerRadius, tileData[tileIndex][10] + 6)
                            - Math.min(sidePos - playerRadius, tileData[tileIndex][10] - 6) <= 2 * (6 + playerRadius)) {
                swerve = true;
                entities[entityIndex][7] = 5;
                nearObstacle = true;
            }
            if (randomInt(128) == 0) {
                swerve = true;
            }
            // An obstacle sighting sets a 5-tick hold; during it a random swerve is cancelled
            // unless the obstacle is still ahead.
            if (entities[entityIndex][7] > 0 && !nearObstacle) {
                swerve = false;
                entities[entityIndex][7]--;
            }
            short laneLeft = tileData[tileIndex][6];
            short laneRight;
            // The second lane applies when the tile has one and x lies beyond its left edge;
            // otherwise the main lane.
            if (laneLeft != -1 && sidePos > laneLeft) {
                laneRight = tileData[tileIndex][7];
            } else {
                laneLeft = tileData[tileIndex][2];
                laneRight = tileData[tileIndex][3];
            }
            int minX = laneLeft + playerRadius;
            int maxX = laneRight - playerRadius;
            if (swerve) {
                // A swerve picks the side with more room and lands within a quarter of the usable
                // width from that edge. Example: minX 40, maxX 200, x 150: left room 110 beats 50,
                // so the target is 42..81.
                if (sidePos - minX > maxX - sidePos) {
                    entities[entityIndex][6] = minX + 2 + randomInt((maxX - minX) / 4);
                } else {
                    entities[entityIndex][6] = maxX - 2 - randomInt((maxX - minX) / 4);
                }
            } else {
                // Without a swerve, a target outside the lane is pulled 10 units inside.
                if (entities[entityIndex][6] < minX) {
                    entities[entityIndex][6] = minX + 10;
                }
                if (entities[entityIndex][6] > maxX) {
                    entities[entityIndex][6] = maxX - 10;
                }
            }
            int toTarget = entities[entityIndex][6] - sidePos;
            // Example: speed 320 allows 21 units a tick.
            int maxStep = entities[entityIndex][2] / 16 + 1;
            int newX;
            if (toTarget > 0) {
                newX = sidePos + Math.min(toTarget, maxStep);
            } else {
                newX = sidePos + Math.max(-maxStep, toTarget);
            }
            entities[entityIndex][3] = newX;
            // A new x that overlaps a racer just ahead is undone.
            if (findOverlap(entityIndex) >= 0) {
                entities[entityIndex][3] = px;
            }
        }
    }

    /**
     * Draws the pause menu box, four lines of 1.6 font heights, centred vertically; its three
     * entries match keyPressed's menuIndex 0..2.
     */
    private void drawMenu(Graphics g) {
        g.setClip(0, 0, this.screenWidth, this.screenHeight);

        // menu box dimensions
        int boxHeight = (MenuCanvas.font.getHeight() * 16) / 10;
        // Example: font height 10 gives boxHeight 16 and a 64-pixel box.
        int boxY = (this.screenHeight - boxHeight * 4) / 2;

        g.setColor(0, 0, 0);
        g.fillRect(0, boxY, this.screenWidth, boxHeight * 4);

        g.setColor(255, 255, 255);
        g.drawRect(0, boxY, this.screenWidth - 1, boxHeight * 4 - 1);

        g.setFont(MenuCanvas.font);

        // the selected entry is drawn white, the others grey
        if (this.menuIndex == 0) {
            g.setColor(255, 255, 255);
        } else {
            g.setColor(100, 100, 100);
        }
        g.drawString(labels[7], this.screenWidth / 2, boxY + (boxHeight / 3), 17);

        if (this.menuIndex == 1) {
            g.setColor(255, 255, 255);
        } else {
            g.setColor(100, 100, 100);
        }
        g.drawString(MenuCanvas.texts[4], this.screenWidth / 2, boxY + (2 * boxHeight / 3) + boxHeight, 17);

        if (this.menuIndex == 2) {
            g.setColor(255, 255, 255);
        } else {
            g.setColor(100, 100, 100);
        }
        g.drawString(labels[3], this.screenWidth / 2, boxY + (3 * boxHeight), 17);
    }

    /**
     * Drops the images and the per-level arrays and releases the sound once the run has ended and
     * its trail has been saved.
     */
    private void releaseResources() {
        images = null;
        ghostFrames = null;
        ghostX = null;
        trailFrames = null;
        trailX = null;
        tileMap = null;
        // A failing release is ignored, which leaves sound set.
        try {
            sound.release();
            sound = null;
        } catch (Exception ex) {
        }
    }

    /**
     * Applies the queued soft-key command on the game thread: 0 ends the loop, 1 toggles pause;
     * after the finish either key only ends the loop, with pause cleared.
     */
    public final void handleCommand() {
        if (this.pendingCommand == 0) {
            this.running = false;
        } else {
            this.paused = !this.paused;
        }
        if (this.levelFinished) {
            this.paused = false;
            this.running = false;
        }
        this.pendingCommand = -1;
    }

    /**
     * Picks the player's frame for this paint with priority flip, held key, landing flash, then 0;
     * it also sets the steering flags the side arrows read and may end a flip. Called from paint,
     * so it advances once per drawn tick.
     */
    private int computeFrame() {
        this.steeringLeft = false;
        this.steeringRight = false;
        if ((this.prevState > 0) && (entities[0][10] <= 0)) {
            this.flashTimer = 6;
        }
        if (this.flashTimer > 0) {
            this.flashTimer--;
        }
        int frame = 0;
        if (this.flashTimer > 0) {
            // Example: flashTimer 5 after the decrement gives frame 19.
            frame = 17 + (this.flashTimer / 2);
        }
        if (this.keyHeld) {
            // LEFT and RIGHT lean further the longer the key is held, through
            // comboRamp. LEFT sets steeringLeft and RIGHT sets steeringRight, which place the side
            // arrows.
            switch (getGameAction(pressedKey)) {
                case LEFT:
                    this.steeringLeft = true;
                    frame = 1 + comboRamp[this.holdCount];
                    // At full lean the left frame alternates 4 and 5 every two ticks.
                    if ((frame == 4) && ((this.frameCounter % 4) >= 2)) {
                        frame++;
                    }
                    break;
                case RIGHT:
                    this.steeringRight = true;
                    frame = 6 + comboRamp[this.holdCount];
                    break;
                case DOWN:
                    frame = 10;
                    break;
                default:
                    break;
            }
        }
        if (this.flipping) {
            frame = 11 + (this.flipFrame / 2);
            this.flipFrame++;

            // After nine paints, frames 11 to 15, the flip ends with the player stopped and,
            // unless cooldown blocks it, placed mid-lane.
            if (this.flipFrame >= 9) {
                this.flipping = false;
                this.flipFrame = 0;
                entities[0][2] = 0;
                snapToPlatform();
            }
        }
        this.prevState = entities[0][10];
        return frame;
    }

    // moves the ghost along the recorded trail
    public final void updateGhost() {
        // ghostFrames[i] is the frame on which the recorded run was on tile i, and ghostX[i]
        // is its lateral x / 8. The ghost moves forward tile by tile until it reaches a tile
        // recorded at or after the current frame, and never goes past goalTile + 10.
        int i = entities[1][4] / 32;
        while (true) {
            // x is restored from the stored x/8, so it is accurate to 8 units, and [5] is zeroed
            // since the trail keeps whole tiles only.
            entities[1][3] = (this.ghostX[i] * 8);
            entities[1][5] = 0;
            if (this.frameCounter <= this.ghostFrames[i]) {
                // advance true lets the ghost's row join and leave forks as a racer does.
                int tk = resolveTile(i, true, 1);
                tk = Math.min(this.goalTile + 10, tk);

                entities[1][4] = 32 * tk;
                return;
            }

            i++;
            int tk = resolveTile(i, true, 1);
            i = Math.min(this.goalTile + 10, tk);

            entities[1][4] = 32 * i;

            if (i >= this.goalTile + 10) {
                return;
            }
        }
    }

    /**
     * Stores the frame and x/8 for the player's current tile; it runs each tick and after each
     * move step, so a tile visited over several ticks keeps the last frame. Example: x 200 stores
     * 25.
     */
    public final void recordTrail() {
        int i = entities[0][4] / 32;

        this.trailFrames[i] = (char) this.frameCounter;
        this.trailX[i] = (byte) (entities[0][3] / 8);
    }

    /**
     * Stops any playing tone, loads the new tone data and plays it once; a failure is ignored and
     * the tick carries on.
     */
    private void playSound(byte[] soundData) {
        try {
            this.sound.stop();
            this.sound.init(soundData, Sound.FORMAT_TONE);
            this.sound.play(1);
        } catch (Exception ex) {
        }
    }

    /**
     * Pauses when the canvas is hidden, so the pause menu is up when it returns.
     */
    public final void hideNotify() {
        this.paused = true;
    }

    /**
     * Runs on the event thread. After the finish any key ends the run; the soft keys only queue a
     * command. Other keys are mapped to game actions: while racing they start a hold for
     * handleKeys, while paused UP, DOWN and FIRE drive the menu and other keys just clear the
     * hold.
     */
    public final void keyPressed(int key) {
        if (this.levelFinished) {
            this.running = false;
            return;
        }

        if (key == -6) {
            this.pendingCommand = 0;
            return;
        }
        if (key == -7) {
            this.pendingCommand = 1;
            return;
        }

        key = MenuCanvas.mapKey(key, this);

        // -99999 marks a key for which getGameAction threw; such a key is ignored.
        int g = -99999;
        try {
            g = getGameAction(key);
        } catch (Exception ex) {
        }
        if (g == -99999) {
            return;
        }
        if (!this.paused || ((getGameAction(key) != UP) && (getGameAction(key) != DOWN)
                && (getGameAction(key) != FIRE))) {
            if (this.paused) {
                this.keyHeld = false;
                if (g == -99999 || (g != FIRE)) {
                    return;
                }
                this.paused = !this.paused;
                return;
            }
            this.holdCount = 0;
            this.pressedKey = key;
            this.keyHeld = true;
            return;
        }
        // menuIndex stays within 0..2.
        if (getGameAction(key) == UP) {
            this.menuIndex = Math.max(0, --this.menuIndex);
        } else if (getGameAction(key) == DOWN) {
            this.menuIndex = Math.min(2, ++this.menuIndex);
        } else if (getGameAction(key) == FIRE) {
            // Entry 0 resumes. Entry 1 opens the help through showHelp with ResultForm.busy set,
            // so paint draws nothing in the meantime. Entry 2 ends the run and quits.
            if (this.menuIndex < 2) {
                if (this.menuIndex == 1) {
                    ResultForm.busy = true;
                    this.midletApp.showHelp();
                } else {
                    this.paused = false;
                }
            } else {
                this.quitRequested = true;
                this.running = false;
            }
        }
        this.keyHeld = false;
    }

    /**
     * Ends the hold; lastKey becomes pressedKey + 1 so it differs from a repeat of the same key,
     * and the next hold starts at holdCount 0.
     */
    public final void keyReleased(int key) {
        this.keyHeld = false;
        this.lastKey = this.pressedKey + 1;
    }

    /**
     * Maps the tile an entity would enter next onto the tile it really enters, following the fork
     * branch it is on. entities[entityIndex][0] holds the route (-1 when none) and [1] the branch.
     * With advance false the route state is only read, so look-ahead and drawing can call this
     * freely. With true, the entity joins a route on reaching its entry tile and leaves it at the
     * rejoin tile.
     */
    private int resolveTile(int tile, boolean advance, int entityIndex) {
        if (entities[entityIndex][0] < 0) {
            if (advance) {
                int ix = routes.length;
                while (--ix >= 0) {
                    // Scans every fork from the last; if several share an entry tile, the lowest
                    // index is kept.
                    if (routes[ix][0] == tile) {
                        entities[entityIndex][0] = ix;
                        // The branch is fixed on joining, from x on the racer's current tile: at
                        // or left of the midpoint between the main lane's right edge and the
                        // second lane's left edge gives branch 0, else branch 1.
                        if (entities[entityIndex][3] <= (tileData[128 + tileMap[entities[entityIndex][4] / 32]][3]
                                + tileData[128 + tileMap[entities[entityIndex][4] / 32]][6]) / 2) {
                            entities[entityIndex][1] = 0;
                        } else {
                            entities[entityIndex][1] = 1;
                        }
                    }
                }
            }
        } else {
            int r = entities[entityIndex][0];
            // Example with fork {100, 120, 140, 150}: branch 1 asking for tile 120 gets 140,
            // branch 0 asking for 140 gets 150.
            if ((tile == routes[r][1]) && (entities[entityIndex][1] != 0)) {
                tile = routes[r][2];
            } else if ((tile == routes[r][2]) && (entities[entityIndex][1] == 0)) {
                tile = routes[r][3];
            }
            if (!advance) {
                return tile;
            }
            // The racer leaves the route when the mapped tile is the rejoin tile.
            if (tile == routes[r][3]) {
                entities[entityIndex][0] = -1;
            }
        }

        return tile;
    }

    /**
     * Draws n as d digits from the 13×19 glyph strip in images[7], glyph k at x 13·k, one pixel
     * apart, right to left; once n runs out the leading positions use glyph 10, and hd first draws
     * glyph 10 in front. Example: n 42, d 5 draws glyphs 10, 10, 10, 4, 2.
     */
    private static void drawDigits(int x, int y, int n, int d, Graphics g, boolean hd) {
        int z = 0;
        if (hd) {
            g.setClip(x, y, 13, 19);
            g.drawImage(images[7], x - 13 * 10, y, 0x14);
            x += 13 + 1;
        }
        int i = d;
        while (--i >= 0) {
            g.setClip(x + (i * 13 + i), y, 13, 19);
            g.drawImage(images[7], x + (i * 13 + i) - (13 * ((n % 10) + z)), y, 0x14);
            n /= 10;
            if (n == 0) {
                z = 10;
            }
        }
    }

    /**
     * Builds the perspective tables for the current playHeight; row i is i/32 tile ahead, and with
     * drawDistance 192 the divisor is 65i + 3840. Row 0 gives rowY playHeight and rowX 88; row 191
     * gives playHeight - 54 and 26.
     */
    private void initRows() {
        this.rowY = null;
        this.rowX = null;
        this.rowHeight = null;
        this.rowY = new int[192];
        this.rowX = new int[192];
        this.rowHeight = new int[192];
        for (int i = 0; i < this.drawDistance; i++) { // perspective table
            this.rowY[i] = (playHeight - (70 - (1400 * this.drawDistance) / (65 * i + 20 * this.drawDistance)));

            this.rowX[i] = (referenceWidth / 2
                    - (80 - (1600 * this.drawDistance) / (65 * i + 20 * this.drawDistance)));

            this.rowHeight[i] = this.rowX[i];
        }
    }

    /**
     * Applies the held key once per tick unless paused: UP and DOWN set flags applyPhysics reads
     * this tick, LEFT and RIGHT shift x while grounded, FIRE spends a star on a shield or ends a
     * finished race, GAME_A and GAME_B switch controlMode.
     */
    private void handleKeys() {
        if (this.paused) {
            return;
        }
        if (this.pressedKey == this.lastKey) {
            this.holdCount++;
        } else {
            this.holdCount = 0;
        }
        this.lastKey = this.pressedKey;
        if (this.holdCount > 15) {
            this.holdCount = 15;
        }
        int px = entities[0][3];
        switch (getGameAction(this.pressedKey)) {
            case UP:
                this.accelerating = true;
                return;
            case LEFT:
                if (entities[0][10] <= 0) {
                    // The step grows with hold and speed and has a fixed part that shrinks with
                    // speed. Examples: speed 612 with holdCount 3 gives 11 + 0 = 11; speed 0 gives
                    // 19.
                    entities[0][3] -= (entities[0][2] * this.holdCount) / (64 + 32 * this.holdCount)
                            + (612 - entities[0][2]) / 32;
                    // A step that overlaps a racer ahead is undone.
                    if (findOverlap(0) >= 0) {
                        entities[0][3] = px;
                        return;
                    }
                }
                break;
            case RIGHT:
                if (entities[0][10] <= 0) {
                    entities[0][3] += (entities[0][2] * this.holdCount) / (64 + 32 * this.holdCount)
                            + (612 - entities[0][2]) / 32;
                    if (findOverlap(0) >= 0) {
                        entities[0][3] = px;
                        return;
                    }
                }
                break;
            case DOWN:
                braking = true;
                return;
            case FIRE:
                // A star starts a 300-tick shield only when none is running; flag 16 requests its
                // sound.
                if ((this.shieldTimer <= 0) && (this.starCount > 0)) {
                    this.soundFlags |= 16;
                    this.starCount--;
                    this.shieldTimer += 300;
                }
                if (this.levelFinished) {
                    this.running = false;
                }
                break;
            case GAME_A:
                // GAME_A makes acceleration need UP; GAME_B restores automatic acceleration (see
                // applyPhysics).
                controlMode = 0;
                return;
            case GAME_B:
                controlMode = 1;
                return;
            default:
                break;
        }
    }

    /**
     * Turns this tick's accelerate and brake requests into speed and clears them, so each must be
     * renewed every tick; nothing changes while airborne. Example: acceleration 6 at speed 384
     * adds 6 - 3 = 3, capped at 612; the shield adds 4 to the gain and lifts the cap to 812.
     * Braking removes 1/8 a tick.
     */
    private void applyPhysics() {
        switch (controlMode) {
            case 1:
                // In automatic mode any held key, steering included, stops acceleration for the
                // tick.
                if (!keyHeld) {
                    accelerating = true;
                }
                break;
            default:
                break;
        }

        if (entities[0][10] <= 0) {
            if (accelerating) {
                if (this.shieldTimer <= 0) {
                    entities[0][2] += Math.max(entities[0][8] - (entities[0][2] / 128), 1);
                    entities[0][2] = Math.min(entities[0][2], 612);
                } else {
                    entities[0][2] += Math.max((entities[0][8] + 4) - (entities[0][2] / 128), 1);
                    entities[0][2] = Math.min(entities[0][2], 812);
                }
            } else if (braking) {
                entities[0][2] -= entities[0][2] / 8;
                if (entities[0][2] < 0) {
                    entities[0][2] = 0;
                }
            }
        }
        accelerating = false;
        braking = false;
    }

    /**
     * Does nothing while the help screen is up. In loadState 0 it draws the loading text and a
     * progress bar. In loadState 1 it draws the top bar, the play area translated 35 pixels down
     * and the bottom bar, then the pause menu or the end message when needed.
     */
    protected final void paint(Graphics g) {
        if (ResultForm.busy) {
            return;
        }
        g.setFont(this.font);
        switch (this.loadState) {
            case 0:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                MenuCanvas.drawCenteredText(g, labels[2], font, this.screenWidth, this.screenHeight,
                        this.font.getHeight());
                g.setColor(0xffffff00);
                g.fillRect(0, this.screenHeight / 2, (this.loadProgress * this.screenWidth) / this.loadTotal, 3);
                break;

            case 1: {
                // Only repaints requested by the game thread draw, so the counters paint advances
                // (cooldown, arrow frame, bird positions, flip) move once per tick and not on
                // extra system repaints.
                if (!this.needsRepaint) {
                    return;
                }
                this.needsRepaint = false;

                // The top and bottom bars use the menu's splash image as background.
                g.drawImage(MenuCanvas.splashBuffer, 0, 0, 0x14);

                g.setColor(128, 128, 128);
                g.drawLine(0, 34, this.screenWidth - 1, 34);

                // elapsed time
                g.setClip(0, 6, this.hudLayout[1][0], this.hudLayout[2][0]);
                g.drawImage(images[14], 0 - this.hudLayout[0][0], 6, 0x14);
                // Race time in ticks, five digits.
                drawDigits(2 + this.hudLayout[1][0], 6, this.frameCounter, 5, g, false);

                // Play-area drawing below uses y 0 at the top of the play area; undone before the
                // speedometer.
                g.translate(0, 35);

                g.setClip(0, 0, this.screenWidth, this.screenHeight);

                // render the track
                int x = entities[0][3];
                int leftEdgeX = 0;
                int rightEdgeX = playWidth;
                int leftEdgeY = 0;
                int rightEdgeY = 0;
                int leftEdgeTile = -1;
                int rightEdgeTile = -1;
                boolean tunnelAhead = false;
                boolean inTunnel = false;
                int tunnelStart = -1;
                int tunnelEnd = -1;
                // Player position split into tile and the offset within it, 0..31.
                int baseTile = entities[0][4] / 32;
                int dt = entities[0][4] % 32;
                int curveX = 0;
                int curveY = 0;

                laneX[0] = 0;
                laneY[0] = 0;
                laneTiles[0] = baseTile;

                // Tiles ahead of the player along its route; advance false leaves the route state
                // untouched.
                for (int i = 1; i <= 7; i++) {
                    laneTiles[i] = resolveTile(laneTiles[i - 1] + 1, false, 0);
                }
                // Segment i's offset is the sum over segments 1..i, the first scaled by the part
                // not yet passed. Example: curves 2 then 3 with dt 16 give laneX 1 then 4.
                for (int i = 1; i <= laneX.length - 1; i++) {
                    curveX += tileData[128 + tileMap[laneTiles[i]]][0];
                    curveY += tileData[128 + tileMap[laneTiles[i]]][1];
                    if (i == 1) {
                        // the first segment is only partly ahead of the player
                        curveX -= (curveX * dt) / 32;
                        curveY -= (curveY * dt) / 32;
                    }
                    laneX[i] = curveX;
                    laneY[i] = curveY;
                }

                // Start at the second-to-last row, since each quad also reads row + 1.
                int row = this.drawDistance - 2;
                int lane = (entities[0][4] + row) / 32 - baseTile;

                // The player's own tile decides whether the view is inside a tunnel.
                if (tileData[128 + this.tileMap[laneTiles[0]]][11] == -127) {
                    inTunnel = true;
                    tunnelAhead = true;
                    tunnelStart = 0;
                    tunnelEnd = 0;
                }

                // tunnelStart becomes the first and tunnelEnd the last tunnel segment among 1..6;
                // inside a tunnel only tunnelEnd moves.
                for (int i = 1; i <= 6; i++) {
                    if (tileData[128 + this.tileMap[laneTiles[i]]][11] == -127) {
                        if (!tunnelAhead) {
                            tunnelAhead = true;
                            tunnelStart = i;
                            tunnelEnd = i;
                        } else {
                            tunnelEnd = i;
                        }
                    }
                }
                if (!inTunnel) {
                    this.drawBackground(g);
                    g.setColor(this.fillColor);
                    // From the smaller of the farthest road row and the background's bottom, the
                    // rest of the play area gets the ground colour.
                    int fillHeight = Math.min(this.rowY[row + 1] + laneY[lane + 1], this.backgroundHeight);
                    g.fillRect(0, fillHeight, playWidth, playHeight - fillHeight);
                    int entranceRow;
                    // entranceRow is the row where the tunnel's first tile begins. Example:
                    // tunnelStart 3 and offset 10 give row 86; the mouth there is a black band
                    // rowHeight tall.
                    if (tunnelAhead && (entranceRow = 32 * tunnelStart - entities[0][4] % 32) <= row) {
                        g.setColor(0);
                        g.fillRect(0, this.rowY[entranceRow] + laneY[tunnelStart] - this.rowHeight[entranceRow],
                                playWidth, this.rowHeight[entranceRow]);
                    }
                } else {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, playWidth, playHeight);
                    int exitRow;
                    // Inside, the exit is visible when a non-tunnel segment follows within view;
                    // background and ground are drawn only through a band at the exit row.
                    if (tunnelEnd < 6
                            && (exitRow = Math.max(32 * (tunnelEnd + 1) - entities[0][4] % 32, 0)) <= row) {
                        g.setClip(0, this.rowY[exitRow] + laneY[tunnelEnd + 1] - this.rowHeight[exitRow], playWidth,
                                this.rowHeight[exitRow]);
                        this.drawBackground(g);
                        g.setColor(this.fillColor);
                        int fillHeight = Math.min(this.rowY[row + 1] + laneY[lane + 1], this.backgroundHeight);
                        g.fillRect(0, fillHeight, playWidth, playHeight - fillHeight);
                        g.setClip(0, 0, playWidth, playHeight);
                    }
                }

                // One segment per pass, far to near, so nearer quads and sprites paint over
                // farther ones.
                while (row >= 0) {
                    int laneIndex = (entities[0][4] + row) / 32 - baseTile;
                    int tk = laneTiles[laneIndex];
                    int yl = 128 + tileMap[tk];
                    // xi is the row where this segment begins; for the player's own segment it is
                    // negative, so it is clamped to 0 and xo keeps the part already passed.
                    // Example: at position 1000 (dt 8) segment 6 spans rows 191..184, and segment
                    // 0 gives xi -8, so xo 8.
                    int xi = row - (entities[0][4] + row) % 32;
                    int xo = 0;
                    if (xi < 0) {
                        xo = -xi;
                        xi = 0;
                    }
                    // Far edge at row + 1 with the next segment's offset, near edge at xi with
                    // this segment's.
                    quadY[0] = this.rowY[row + 1] + laneY[lane + 1];
                    quadY[1] = quadY[0];
                    quadY[2] = this.rowY[xi] + laneY[lane];
                    quadY[3] = quadY[2];

                    // Lateral t maps to screenWidth/2 - rowX + 2·rowX·(t - x + 128)/256 plus the
                    // curve offset, so the player's x lands mid-screen and 256 units span 2·rowX
                    // pixels. Example: row 0, rowX 88, screen 176, t = x + 64 gives 132.
                    quadX[0] = screenWidth / 2 - rowX[row + 1]
                            + 2 * rowX[row + 1] * (tileData[yl][4] - x + 128) / 256 + laneX[lane + 1];
                    quadX[1] = quadX[0] + 2 * rowX[row + 1] * (tileData[yl][5] - tileData[yl][4]) / 256;
                    quadX[3] = screenWidth / 2 - rowX[xi] + 2 * rowX[xi] * (tileData[yl][2] - x + 128) / 256
                            + laneX[lane];
                    quadX[2] = quadX[3] + 2 * rowX[xi] * (tileData[yl][3] - tileData[yl][2]) / 256;

                    int nearLeft = quadX[3];
                    int nearRight = quadX[2];
                    int farLeft = quadX[0];
                    int farRight = quadX[1];
                    // Inside a tunnel, the innermost left and right road edges of the tunnel
                    // segments are kept with their rows for the wall fill below.
                    if (inTunnel && (laneIndex > tunnelStart) && (laneIndex <= tunnelEnd)) {
                        if (leftEdgeX <= quadX[3]) {
                            leftEdgeX = quadX[3];
                            leftEdgeY = quadY[3];
                            leftEdgeTile = laneIndex;
                        }
                        if ((tileData[yl][6] < 0) && (rightEdgeX >= quadX[2])) {
                            rightEdgeX = quadX[2];
                            rightEdgeY = quadY[3];
                            rightEdgeTile = laneIndex;
                        }
                    }

                    // Road surface first, then two-pixel edge lines on each side.
                    drawShadowQuad(g);
                    lineColor = 0xffff0000;
                    // Edge lines alternate red and white by tile parity.
                    if ((tk % 2) == 1) {
                        lineColor = 0xffffffff;
                    }
                    g.setColor(lineColor);
                    g.drawLine(quadX[0], quadY[0], quadX[3], quadY[3]);
                    g.drawLine(quadX[0] + 1, quadY[0], quadX[3] + 1, quadY[3]);
                    g.drawLine(quadX[1] - 2, quadY[0], quadX[2] - 2, quadY[3]);
                    g.drawLine(quadX[1] - 1, quadY[0], quadX[2] - 1, quadY[3]);

                    // second lane of a split track
                    if (tileData[yl][6] >= 0) {
                        quadX[0] = screenWidth / 2 - rowX[row + 1]
                                + 2 * rowX[row + 1] * (tileData[yl][8] - x + 128) / 256 + laneX[lane + 1];
                        quadX[1] = quadX[0] + 2 * rowX[row + 1] * (tileData[yl][9] - tileData[yl][8]) / 256;
                        quadX[3] = screenWidth / 2 - rowX[xi] + 2 * rowX[xi] * (tileData[yl][6] - x + 128) / 256
                                + laneX[lane];
                        quadX[2] = quadX[3] + 2 * rowX[xi] * (tileData[yl][7] - tileData[yl][6]) / 256;
                        nearRight = quadX[2];
                        farRight = quadX[1];

                        drawShadowQuad(g);
                        lineColor = 0xffff0000;
                        if ((tk % 2) == 1) {
                            lineColor = 0xffffffff;
                        }
                        g.setColor(lineColor);
                        g.drawLine(quadX[0], quadY[0], quadX[3], quadY[3]);
                        g.drawLine(quadX[0] + 1, quadY[0], quadX[3] + 1, quadY[3]);
                        g.drawLine(quadX[1] - 2, quadY[0], quadX[2] - 2, quadY[3]);
                        g.drawLine(quadX[1] - 1, quadY[0], quadX[2] - 1, quadY[3]);

                        if ((inTunnel || (laneIndex > tunnelStart) && (laneIndex <= tunnelEnd))
                                && (rightEdgeX >= quadX[2])) {
                            rightEdgeX = quadX[2];
                            rightEdgeY = quadY[3];
                            rightEdgeTile = laneIndex;
                        }
                    } else {
                        // centre stripe
                        if ((tk % 3) == 0) {
                            int q1 = tileData[yl][4] + tileData[yl][5] >> 1;
                            int q2 = tileData[yl][2] + tileData[yl][3] >> 1;
                            quadX[0] = screenWidth / 2 - rowX[row + 1]
                                    + 2 * rowX[row + 1] * (q1 - 10 - x + 128) / 256 + laneX[lane + 1];
                            quadX[1] = screenWidth / 2 - rowX[row + 1]
                                    + 2 * rowX[row + 1] * (q1 + 10 - x + 128) / 256 + laneX[lane + 1];
                            quadX[2] = screenWidth / 2 - rowX[xi] + 2 * rowX[xi] * (q2 + 10 - x + 128) / 256
                                    + laneX[lane];
                            quadX[3] = screenWidth / 2 - rowX[xi] + 2 * rowX[xi] * (q2 - 10 - x + 128) / 256
                                    + laneX[lane];

                            fillQuad(g, 0xffffffff);
                        }
                        // The right corners go back to the main lane's so later drawing uses its
                        // edges.
                        quadX[1] = farRight;
                        quadX[2] = nearRight;
                    }

                    int j;

                    if (tileData[yl][11] >= 0) {
                        // A tile sprite is drawn only when its tile begins at or ahead of the
                        // player.
                        if ((tk * 32) >= (entities[0][4] + xi)) {
                            // Farther segments use the next sprite variant.
                            j = tileData[yl][11] + spriteOffsets[lane];
                            int spriteX = screenWidth / 2 - rowX[xi]
                                    + 2 * rowX[xi] * (tileData[yl][10] - x + 128) / 256 + laneX[lane]
                                    - spriteData[j][3] / 2;
                            int spriteY = quadY[2] - spriteData[j][4];
                            if (clipVisible(spriteX, spriteY, spriteData[j][3], spriteData[j][4], g)) {
                                g.drawImage(images[spriteData[j][0]], spriteX - spriteData[j][1],
                                        spriteY - spriteData[j][2], 0x14);
                            }
                            g.setClip(0, 0, playWidth, playHeight);
                        }
                    } else {
                        switch (tileData[yl][11]) {
                            case -127:
                                // Every fourth tunnel tile gets a pair of side sprites at the left
                                // and right road edges; the right one is shifted left by its width
                                // so its right side sits on the edge.
                                if ((tk % 4) == 0) {
                                    for (int k = 0; k < 2; k++) {
                                        if ((tk * 32) >= (entities[0][4] + xi)) {
                                            j = 30 + spriteOffsets[lane];
                                            short sx = tileData[yl][2];
                                            if (k == 1) {
                                                if (tileData[yl][6] >= 0) {
                                                    sx = tileData[yl][7];
                                                } else {
                                                    sx = tileData[yl][3];
                                                }
                                            }
                                            int spriteX = screenWidth / 2 - rowX[xi]
                                                    + 2 * rowX[xi] * (sx - x + 128) / 256 + laneX[lane];
                                            if (k == 1) {
                                                spriteX -= spriteData[j][3];
                                            }
                                            // These sprites sit rowHeight above the road row.
                                            int spriteY = rowY[xi] + laneY[lane] - spriteData[j][4] - rowHeight[xi];
                                            if (clipVisible(spriteX, spriteY, spriteData[j][3], spriteData[j][4], g)) {
                                                g.drawImage(images[spriteData[j][0]], spriteX - spriteData[j][1],
                                                        spriteY - spriteData[j][2], 0x14);
                                            }
                                        }
                                    }
                                }
                                // A split tunnel tile shows sprite 28 or 29 at the tile's [10].
                                if (tileData[yl][6] >= 0 && (tk * 32) >= (entities[0][4] + xi)) {
                                    j = 28 + spriteOffsets[lane];
                                    int spriteX = screenWidth / 2 - rowX[xi]
                                            + 2 * rowX[xi] * (tileData[yl][10] - x + 128) / 256 + laneX[lane]
                                            - spriteData[j][3] / 2;
                                    int spriteY = quadY[2] - spriteData[j][4];
                                    if (clipVisible(spriteX, spriteY, spriteData[j][3], spriteData[j][4], g)) {
                                        g.drawImage(images[spriteData[j][0]], spriteX - spriteData[j][1],
                                                spriteY - spriteData[j][2], 0x14);
                                    }
                                    g.setClip(0, 0, playWidth, playHeight);
                                }
                                g.setClip(0, 0, playWidth, playHeight);
                                break;
                            case -2: {
                                // Marker -2 draws two posts rowX/20 wide and rowHeight tall just
                                // outside the road edges, and a white bar across the road 1/8 of
                                // their height.
                                g.setColor(100, 100, 0);
                                int postWidth = rowX[xi] / 20;
                                int postHeight = rowHeight[xi];
                                g.fillRect(nearLeft - postWidth, quadY[3] - postHeight, postWidth, postHeight);
                                g.fillRect(nearRight, quadY[3] - postHeight, postWidth, postHeight);

                                g.setColor(255, 255, 255);
                                g.fillRect(nearLeft, quadY[3] - postHeight, nearRight - nearLeft, postHeight / 8);
                                break;
                            }
                            default:
                                break;
                        }
                    }

                    // opponents on this segment
                    for (int p = 1; p < entities.length; p++) {
                        int aah;
                        // aah is the racer's row: this segment's start row plus the racer's offset
                        // in the tile, minus the part behind the player; only rows
                        // 0..drawDistance-1 are drawn.
                        if (tk == entities[p][4] / 32
                                && (aah = xi + entities[p][4] % 32 - xo) < this.drawDistance && aah >= 0) {
                            // spriteLevels picks the size for the distance; the ghost uses the set
                            // four entries later.
                            j = 4 + spriteLevels[lane];
                            if ((p == 1) && GameScreen.ghostActive) {
                                j += 4;
                            }
                            int spriteX = screenWidth / 2 - this.rowX[aah]
                                    + 2 * rowX[aah] * (entities[p][3] - x + 128) / 256 + laneX[lane]
                                    - spriteData[j][3] / 2;
                            // Jump height shrinks with distance by rowY[aah]/rowY[0].
                            int spriteY = this.rowY[aah] + laneY[lane] - spriteData[j][4]
                                    - entities[p][12] * this.rowY[aah] / this.rowY[0];
                            if (clipVisible(spriteX, spriteY, spriteData[j][3], spriteData[j][4], g)) {
                                g.drawImage(images[spriteData[j][0]], spriteX - spriteData[j][1],
                                        spriteY - spriteData[j][2], 0x14);
                                g.setClip(0, 0, playWidth, playHeight);
                                if (midlet.gameMode != 0) {
                                    g.setColor(255, 255, 255);
                                    // Name tags are drawn only when midlet.gameMode is 1.
                                    if (midlet.gameMode == 1) {
                                        g.drawString(ScoreCanvas.racerNames[entities[p][14]],
                                                spriteX + spriteData[j][3] / 2, spriteY, 33);
                                    }
                                }
                            }
                        }
                    }
                    g.setClip(0, 0, playWidth, playHeight);
                    // Inside a tunnel, the last tunnel segment blacks out the screen beside its
                    // far end, and the segment after it blacks out everything below its near end.
                    if (inTunnel) {
                        if (laneIndex == tunnelEnd) {
                            g.setColor(0);
                            g.fillRect(0, 0, farLeft, quadY[0]);
                            g.fillRect(farRight, 0, playWidth - farRight, quadY[0]);
                        }
                        if ((tunnelEnd < 6) && (laneIndex == (tunnelEnd + 1))) {
                            g.setColor(0);
                            g.fillRect(0, quadY[2], playWidth, playHeight - quadY[2]);
                        }
                    }

                    // tunnel entrance ahead
                    if (tunnelAhead && !inTunnel && laneIndex == tunnelStart) {
                        g.setColor(0);
                        // The mouth around the first tunnel segment: black between the road and
                        // the recorded edges, a grey band half a rowHeight tall above it, and grey
                        // walls left and right of the road.
                        int leftHeight = rowHeight[xi] - (quadY[3] - leftEdgeY);
                        if (leftHeight > 0 && leftEdgeX - nearLeft > 0) {
                            g.fillRect(nearLeft, quadY[3] - rowHeight[xi], leftEdgeX - nearLeft, leftHeight);
                        }
                        int rightHeight = rowHeight[xi] - (quadY[3] - rightEdgeY);
                        int rightWidth = -rightEdgeX + nearRight;
                        if (rightHeight > 0 && rightWidth > 0) {
                            g.fillRect(rightEdgeX, quadY[3] - rowHeight[xi], rightWidth, rightHeight);
                        }
                        g.setColor(200, 200, 200);
                        g.fillRect(0, quadY[3] - rowHeight[xi] - rowHeight[xi] / 2, playWidth, rowHeight[xi] / 2);
                        if (nearLeft > 0) {
                            g.fillRect(0, quadY[3] - rowHeight[xi], nearLeft, rowHeight[xi]);
                        }
                        g.fillRect(nearRight, quadY[3] - rowHeight[xi], playWidth - nearRight, rowHeight[xi]);
                    }

                    // tunnel walls
                    if (inTunnel) {
                        g.setClip(0, 0, playWidth, playHeight);
                        g.setColor(0);
                        // Beside the road, everything from the top down to the recorded edge row
                        // is painted black as wall.
                        if (leftEdgeTile <= tunnelEnd) {
                            int wallHeight = leftEdgeY;
                            if ((wallHeight > 0) && ((leftEdgeX - nearLeft > 0) || (lane == 0))) {
                                leftEdgeX = nearLeft;
                                g.fillRect(0, 0, leftEdgeX, wallHeight + 1);
                            }
                        }
                        if (rightEdgeTile <= tunnelEnd) {
                            int wallHeight = rightEdgeY;
                            if ((wallHeight > 0) && ((-rightEdgeX + nearRight > 0) || (lane == 0))) {
                                rightEdgeX = nearRight;
                                g.fillRect(rightEdgeX, 0, playWidth - rightEdgeX, wallHeight + 1);
                            }
                        }
                    }

                    // The next pass starts at the row just before this segment.
                    row = xi - 1;
                    lane--;
                }

                // computeFrame may end a flip and move the player, so it runs once here per drawn
                // tick.
                int xa = computeFrame();
                short frameWidth = playerFrames[xa][3];

                // Height above the road: on the ground a small random jolt, more often after a
                // wall hit (20 in 128 for 2 pixels) than otherwise (5 in 100 for 1).
                int ycrt = entities[0][12];
                if (ycrt == 0) {
                    if (wallHit) {
                        if (randomInt(128) < 20) {
                            ycrt += 2;
                        }
                    } else if (randomInt(100) < 5) {
                        ycrt++;
                    }
                }
                // The shield lifts the player 6 pixels.
                if (this.shieldTimer > 0) {
                    ycrt += 6;
                }
                // cooldown counts down per paint; the sprite shows on 5 of every 8 values.
                if (this.cooldown > 0) {
                    this.cooldown--;
                }
                // blink while recovering
                if (this.cooldown % 8 < 5) {
                    // The player is centred horizontally and stands on the bottom of the play
                    // area.
                    int x1 = this.screenWidth / 2 - playerFrames[xa][3] / 2;
                    int y1 = 0 + playHeight - ycrt - playerFrames[xa][4];
                    if (clipVisible(x1, y1, playerFrames[xa][3], playerFrames[xa][4], g)) {
                        g.drawImage(images[playerFrames[xa][0]], x1 - playerFrames[xa][1], y1 - playerFrames[xa][2],
                                0x14);
                    }
                    // An optional second part is drawn at its own offset from the frame.
                    if ((playerFrames[xa][5] >= 0) && clipVisible(x1 + playerFrames[xa][10],
                            y1 + playerFrames[xa][11], playerFrames[xa][8], playerFrames[xa][9], g)) {
                        g.drawImage(images[playerFrames[xa][5]], x1 + playerFrames[xa][10] - playerFrames[xa][6],
                                y1 + playerFrames[xa][11] - playerFrames[xa][7], 0x14);
                    }
                    // The shield overlay is drawn only for frames below 10, the range shieldOffsetX
                    // covers; toggle alternates its two heights.
                    if ((xa < 10) && (this.shieldTimer > 0)) {
                        int shieldY = y1 + (playerFrames[xa][4] - this.shieldPad);
                        if (clipVisible(x1 + this.shieldOffsetX[xa], shieldY, images[12].getWidth(),
                                this.shieldHeights[this.toggle], g)) {
                            g.drawImage(images[12], x1 + this.shieldOffsetX[xa],
                                    shieldY - this.shieldOffsetY[this.toggle], 0x14);
                        }
                    }
                }
                // side arrows
                if (this.leftArrow || this.rightArrow) {
                    // Arrows sit 10 pixels above the bottom, or near the top of the frame when the
                    // player is steering toward the wall that produced them.
                    int arrowY = playHeight - 10;
                    if ((this.steeringLeft && this.leftArrow) || (this.steeringRight && !this.leftArrow)) {
                        arrowY = playHeight - playerFrames[xa][4] + 3;
                    }
                    if (this.leftArrow) {
                        g.setClip(this.screenWidth / 2 - frameWidth / 2 - 10 + 1, arrowY, 10, 10);
                        g.drawImage(images[9],
                                (this.screenWidth / 2) - (frameWidth / 2) + 1 - 10 - (10 * frameCycle[this.arrowFrame]),
                                arrowY - 0, 0x14);
                    }
                    if (this.rightArrow) {
                        g.setClip((this.screenWidth / 2) + (frameWidth / 2) - 1, arrowY, 10, 10);
                        g.drawImage(images[9],
                                (this.screenWidth / 2) + (frameWidth / 2) - 1 - (10 * frameCycle[this.arrowFrame]),
                                arrowY - 10, 0x14);
                    }
                    this.arrowFrame++;
                    if (this.arrowFrame >= frameCycle.length) {
                        this.arrowFrame = 0;
                    }
                }

                // particles
                g.setClip(0, 0, playWidth, playHeight);
                g.setColor(0, 255, 0);
                int j = this.particleLife.length;
                while (--j >= 0) {
                    // Live particles are cut from images[0] using the particleSprites rows: x and
                    // y offset, width and height, each indexed by frame.
                    if (this.particleLife[j] >= 0 && clipVisible(this.particleX[j], this.particleY[j],
                            particleSprites[2][this.particleFrame[j]], particleSprites[3][this.particleFrame[j]], g)) {
                        g.drawImage(images[0], this.particleX[j] - particleSprites[0][this.particleFrame[j]],
                                this.particleY[j] - particleSprites[1][this.particleFrame[j]], 0x14);
                    }
                }

                // birds
                if (!inTunnel) {
                    g.setClip(0, 0, playWidth, playHeight);
                    // Birds move as they are drawn and respawn at the top once they leave at the
                    // bottom or left. Scenery 1 drops them nearly straight down; the others send
                    // them diagonally down-left and respawn them across playWidth + playHeight, so
                    // some enter from the right.
                    if (birdsEnabled) {
                        if (((midlet.trackNumber - 1) / 2) != 1) {
                            int i = birdCount;
                            while (--i >= 0) {
                                g.drawImage(images[11], this.birds[i][0] -= birdSpeed + i % 2,
                                        this.birds[i][1] += birdSpeed + i % 2, 0x14);
                                if ((this.birds[i][1] > playHeight) || (this.birds[i][0] < -5)) {
                                    this.birds[i][1] = -1;
                                    this.birds[i][0] = randomInt(playWidth + playHeight);
                                }
                            }
                        } else {
                            int i = birdCount;
                            while (--i >= 0) {
                                g.drawImage(images[11], this.birds[i][0] -= i % 2,
                                        this.birds[i][1] += birdSpeed + i % 2, 0x14);
                                if ((this.birds[i][1] > playHeight) || (this.birds[i][0] < -5)) {
                                    this.birds[i][1] = -1;
                                    this.birds[i][0] = randomInt(playWidth);
                                }
                            }
                        }
                    }
                }

                if (this.inZone) {
                    int e = this.zones[this.zoneIndex][0];
                    g.setClip(playWidth / 2 - bonusSprites[e][3] / 2, this.bonusY, bonusSprites[e][3],
                            bonusSprites[e][4]);
                    g.drawImage(images[bonusSprites[e][0]], playWidth / 2 - bonusSprites[e][3] / 2 - bonusSprites[e][1],
                            this.bonusY - bonusSprites[e][2], 0x14);
                }

                g.setClip(0, 0, playWidth, playHeight);
                g.translate(0, -35);

                // speedometer
                g.setClip(playWidth - this.hudLayout[1][2], 6, this.hudLayout[1][2], this.hudLayout[2][2]);
                g.drawImage(images[14], playWidth - this.hudLayout[1][2] - this.hudLayout[0][2], 6, 0x14);
                // Speed shown on a 0..270 scale for 0..612, so the shield's 812 shows 358.
                drawDigits(playWidth - 39 - 4 - this.hudLayout[1][2], 5, 270 * entities[0][2] / 612, 3, g, false);

                g.setClip(0, 0, playWidth, playHeight);
                // Bottom bar: y 0 is now the bar's top edge.
                g.translate(0, 35 + playHeight);
                g.setClip(0, 0, this.screenWidth, 35);
                g.drawImage(MenuCanvas.splashBuffer, 0, 0, 0x14);
                g.setColor(128, 128, 128);
                g.drawLine(0, 0, this.screenWidth - 1, 0);
                g.setColor(255, 0, 0);
                g.drawLine(0, 4, playWidth, 4);
                // progress markers
                int v = entities.length;
                // Markers sit at progress / goalTile of the width. Example: goalTile 400,
                // playWidth 176, progress 100 gives x 44. Row 0 is drawn last, in red, over the
                // blue ones.
                while (--v >= 0) {
                    int progress = Math.min(entities[v][9], this.goalTile);
                    int markerX = progress * playWidth / this.goalTile;

                    g.setColor(0, 0, 230);
                    if (v == 0) {
                        g.setColor(0xffff0000);
                    }
                    g.fillRect(markerX - 3, 1, 7, 7);
                }
                // Placement glyph beside its label; hidden while paused.
                if (!this.paused) {
                    g.setClip(6, 35 - this.hudLayout[2][1] - 3, this.hudLayout[1][1], this.hudLayout[2][1]);
                    g.drawImage(images[14], 6 - this.hudLayout[0][1], 35 - this.hudLayout[2][1] - 3, 0x14);
                    drawIcon(g, 12 + this.hudLayout[1][1], 12, placement);
                }

                g.setClip(0, 0, playWidth, playHeight);
                // One icon per unused star, 8 pixels apart from the centre, bottom-anchored at y
                // 31.
                for (int i = 0; i < this.starCount; i++) {
                    g.drawImage(images[5], (this.screenWidth / 2) + (8 * i), 31, 0x24);
                }

                g.translate(0, -(35 + playHeight));
                // Racing ends here; paused adds the menu and soft-key labels; finished adds the
                // end message over the whole screen.
                if (!this.paused && !this.levelFinished) {
                    break;
                }
                if (!this.levelFinished) {
                    this.drawMenu(g);
                    drawMessage(g);
                    return;
                }
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                drawMessage(g);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Fills the quad from the far edge (corners 0, 1) to the near edge (3, 2) in bands of
     * stripeWidth rows, interpolating left x and width linearly with depth; a quad shorter than
     * one band becomes one rectangle at the average position. Nothing is drawn when the far edge
     * has no width.
     */
    private static void fillQuad(Graphics graphics, int color) {
        int height = quadY[2] - quadY[0];
        int farX = quadX[0];
        int farWidth = quadX[1] - farX;
        int nearX = quadX[3];
        int nearWidth = quadX[2] - nearX;
        int top = quadY[0];
        int midWidth = farWidth + nearWidth >> 1;

        if (farWidth > 0) {
            graphics.setColor(color);
            if (height < stripeWidth) {
                graphics.fillRect((farX + nearX) >> 1, top, midWidth + 1, height + 1);
                return;
            }

            for (int i = 0; i <= height; i += stripeWidth) {
                graphics.fillRect(farX + (((nearX - farX) * i) / height), top + i,
                        farWidth + (((nearWidth - farWidth) * i) / height),
                        stripeWidth < height - i ? stripeWidth : height - i + 1);
            }
        }
    }

    // shades the current track quad with the shadow image
    private static final void drawShadowQuad(Graphics g) {
        int height = quadY[2] - quadY[0];
        int farX = quadX[0];
        int farWidth = quadX[1] - farX;
        int nearX = quadX[3];
        int nearWidth = quadX[2] - nearX;
        int top = quadY[0];
        if ((farWidth > 0) && (height > 0)) {
            // The slice height follows shadeStep: height 30 with shadeStep 3 gives 1 + 30/11 = 3,
            // with shadeStep 7 gives 7.
            int step = 1 + height / (1 + height / shadeStep);
            for (int i = 0; i < height; i += step) {
                int sliceX = farX + (((nearX - farX) * i) / height);
                int halfWidth = farWidth + (((nearWidth - farWidth) * i) / height) >> 1;
                int sliceHeight = step < height - i ? step : height - i;
                // Each slice clips to its rectangle and shows images[8] shifted by the slice's
                // half-width; slices whose half-width plus height reach shadowOffset are left
                // undrawn.
                if ((halfWidth + sliceHeight) < shadowOffset
                        && clipVisible(sliceX, top + i, 2 * halfWidth, sliceHeight, g)) {
                    g.drawImage(images[8], sliceX - shadowOffset + halfWidth, top + i - halfWidth, 0x14);
                }
            }
        }
        // Restores the play-area clip for the caller.
        g.setClip(0, 0, playWidth, playHeight);
    }

    /**
     * When not paused, draws labels[5] centred in green over black copies one pixel up-left and
     * down-right; when paused the text is empty and the two soft-key labels go in the bottom
     * corners.
     */
    private void drawMessage(Graphics graphics) {
        StringBuffer parts = new StringBuffer("");
        if (!this.paused) {
            parts.append(labels[5]);
        }
        graphics.setColor(0, 0, 0);
        for (int m = -1; m < 2; m++) {
            if (m == 0) {
                continue;
            }

            graphics.drawString(parts.toString(), playWidth / 2 + m, playHeight / 2 + m, 17);
        }
        graphics.setColor(0, 255, 0);
        graphics.drawString(parts.toString(), playWidth / 2, playHeight / 2, 17);
        if (this.paused) {
            graphics.drawString(labels[0], 0, this.screenHeight, 36);
            graphics.drawString(labels[7], this.screenWidth, this.screenHeight, 40);
        }
    }

    /**
     * Draws glyph number placement from the digit strip in images[7].
     */
    private static void drawIcon(Graphics g, int x, int y, int placement) {
        g.setClip(x, y, 13, 19);
        g.drawImage(images[7], x - (13 * placement), y, 0x14);
    }

    /**
     * Advances one racer by its speed in steps of at most one tile (512 fine units), so tile
     * effects, fork jumps, jumps and walls apply to every tile crossed. Each step handles the
     * finish, blocking by a racer ahead, the fork jump, the player's jump arc, obstacle hits and
     * walls, then writes x and speed back. Example: speed 612 gives a 512 step and a 100 step.
     */
    public final void moveEntity(int entityIndex) {
        boolean go = true;
        // wallHit reflects only this tick's move.
        if (entityIndex == 0) {
            this.wallHit = false;
        }
        int remaining = entities[entityIndex][2];
        // go forces one pass even at zero speed, so finishing, the jump arc and wall checks still
        // run.
        while ((remaining > 0) || go) {
            go = false;
            int startMove = entities[entityIndex][4];
            int startTile = startMove / 32;
            int v = entities[entityIndex][2];
            int p = entities[entityIndex][3];
            // Past goalTile the player's finish is stamped once, each racer gets its order once,
            // and speed is quartered each step; beyond goalTile + 10 the step moves nothing.
            if (startTile > goalTile) {
                if (entityIndex == 0) {
                    this.shieldTimer = 0;
                    this.levelFinished = true;
                    if (this.finishFrame == -1) {
                        this.finishFrame = this.frameCounter;
                        this.soundFlags |= 4;
                    }
                }

                if (entities[entityIndex][15] < 0) {
                    entities[entityIndex][15] = this.finishCounter++;
                }

                entities[entityIndex][2] /= 4;
                v = entities[entityIndex][2];

                if (startTile > goalTile + 10) {
                    remaining = 0;
                }
            }
            int startX = p;
            // Position in 1/512 tile is [4]·16 + [5]. Example: [4] 1000 and [5] 3 give 16003.
            int startPos = startMove * 16 + entities[entityIndex][5];
            int endPos = startPos + Math.min(remaining, 512);
            remaining -= 512;
            entities[entityIndex][4] = endPos / 16;
            entities[entityIndex][5] = endPos % 16;
            // A racer just ahead caps the new position at the start plus findOverlap's result,
            // ends the move and halves the speed.
            int overlap = findOverlap(entityIndex);
            if (overlap >= 0) {
                int blockedPos = Math.min(startPos + overlap, endPos);
                entities[entityIndex][4] = blockedPos / 16;
                entities[entityIndex][5] = blockedPos % 16;
                remaining = 0;
                v /= 2;
            }
            int newTile = entities[entityIndex][4] / 32;
            // advance true joins or leaves forks here; the jump is added to [4] below, which keeps
            // the offset within the tile.
            int enteredTile = resolveTile(newTile, true, entityIndex);
            int mV = 128 + tileMap[enteredTile];
            if (entityIndex == 0) {
                // Jump arc: rising adds 1 per step, 3 while below half the peak; past the peak it
                // falls the same way and lands at 0.
                if (entities[entityIndex][10] > 0) {
                    if (entities[entityIndex][11] > 0) { // rising
                        entities[entityIndex][12]++;
                        if (entities[entityIndex][12] < entities[entityIndex][13] / 2) {
                            entities[entityIndex][12] += 2;
                        }
                        if (entities[entityIndex][12] > entities[entityIndex][13]) {
                            entities[entityIndex][11] = 0;
                        }
                    } else {
                        entities[entityIndex][12]--;
                        if (entities[entityIndex][12] < entities[entityIndex][13] / 2) {
                            entities[entityIndex][12] -= 2;
                        }
                        if (entities[entityIndex][12] < 0) {
                            entities[entityIndex][12] = 0;
                            entities[entityIndex][10] = 0;
                        }
                    }
                }
                // The rise is the height step from the start tile to the entered tile. Example:
                // speed 512 and rise 5 give a peak of 4·5 = 20.
                int rise = -tileData[128 + tileMap[startTile]][1] + tileData[mV][1];
                // a steep rise launches the player into a jump
                if (rise > 3) {
                    entities[entityIndex][10] = 1;
                    entities[entityIndex][13] = (v / 128) * rise;
                    entities[entityIndex][12] = 0;
                    entities[entityIndex][11] = 1;
                }
            }
            entities[entityIndex][4] += (enteredTile - newTile) * 32;
            // An obstacle hits when the racer's span and the sprite's half-width box overlap.
            if (tileData[mV][11] >= 0) {
                byte halfWidth = spriteData[tileData[mV][11]][5];
                int spanRight = Math.max(p + playerRadius, tileData[mV][10] + halfWidth);
                int spanLeft = Math.min(p - playerRadius, tileData[mV][10] - halfWidth);

                if ((spanRight - spanLeft) <= (2 * (halfWidth + playerRadius))) {
                    short sprite = tileData[mV][11];
                    // Trap sprite 12: the player's first step on a trap tile spawns particles at
                    // the trap's screen spot and requests the hit sound; every racer loses a
                    // quarter of its speed.
                    if ((entityIndex == 0) && (sprite == 12) && (this.lastTrapIndex != enteredTile)) {
                        int particleStartX = screenWidth / 2 - rowX[0]
                                + 2 * rowX[0] * (tileData[mV][10] - p + 128) / 256 + laneX[0]
                                - spriteData[sprite][3] / 2;
                        soundFlags |= 1;
                        spawnParticle(particleStartX, playHeight - spriteData[sprite][4], v);
                        this.lastTrapIndex = enteredTile;
                    }
                    switch (sprite) {
                        case 12:
                            v = (v * 3) / 4;
                            break;
                        case 16:
                            // Sprite 16 pushes the racer sideways by curve times speed / 30.
                            p -= (tileData[mV][0] * v) / 30;
                            break;
                        case 20:
                            // Stars are the player's; lastStarTile makes a star tile count only once.
                            if ((entityIndex == 0) && (this.lastStarTile != enteredTile)) {
                                this.starCount++;
                                this.soundFlags |= 2;
                                this.lastStarTile = enteredTile;
                            }
                            break;
                        default:
                            // Any other sprite is a crash: the player vibrates at most once per 10
                            // ticks; above speed 170 it starts a flip if none runs and keeps its
                            // speed for now; otherwise the racer stops, an AI racer jumps to its
                            // target x, and the player is placed mid-lane unless cooldown blocks
                            // it.
                            if ((entityIndex == 0) && (this.vibrateTimer == 0)) {
                                this.vibrate = true;
                                this.soundFlags |= 8;
                                this.vibrateTimer = 10;
                            }
                            if ((entityIndex == 0) && !this.flipping && (v > 170)) {
                                this.flipping = true;
                                break;
                            }
                            v = 0;
                            if (entityIndex != 0) {
                                p = entities[entityIndex][6];
                                break;
                            }
                            if ((entityIndex == 0) && !this.flipping && snapToPlatform()) {
                                p = entities[entityIndex][3];
                            }
                            break;
                    }
                }
            }
            // Curves drift the racer by curve × speed / 90; e.g. curve 3 at speed 450 moves x by
            // -15.
            int newX = p - tileData[mV][0] * v / 90;
            boolean pastLeft = newX - playerRadius < tileData[mV][2];
            boolean pastRight = newX + playerRadius > tileData[mV][3];
            boolean pastSplitLeft = newX - playerRadius < tileData[mV][6];
            boolean pastSplitRight = newX + playerRadius > tileData[mV][7];
            // A wall applies only when x is outside the main lane and also outside the second
            // lane, or the tile has no second lane.
            if ((pastLeft || pastRight) && (pastSplitLeft || pastSplitRight || tileData[mV][6] == -1)) {
                int distRight = Math.abs(newX - tileData[mV][3]);
                int distSplit = Math.abs(newX - tileData[mV][6]);
                // When the lanes touch, a point left of the shared edge counts one unit closer to
                // the main lane.
                if ((tileData[mV][3] == tileData[mV][6]) && (newX < tileData[mV][3])) {
                    distRight--;
                }
                // Tunnel walls are hard: x is clamped inside and speed drops by 1/8, and entering
                // a tunnel tile from outside also stops the racer and snaps the player. Open walls
                // are soft: x may go up to 100 units past the clamp point, and above speed 100 the
                // racer loses 1/32.
                boolean tunnel = tileData[mV][11] == -127;
                // The nearer of the main right edge and the second lane's left edge decides which
                // lane's walls apply.
                if (tileData[mV][6] != -1 && (distRight >= distSplit || tileData[mV][6] == -1)) {
                    if (pastSplitLeft) {
                        newX = tileData[mV][6] + playerRadius;
                        v -= v / 8;
                    } else if (pastSplitRight) {
                        if (tunnel) {
                            newX = tileData[mV][7] - playerRadius;
                            if (entityIndex == 0) {
                                this.rightArrow = true;
                            }
                            v -= v / 8;
                            if (tileData[128 + tileMap[startMove / 32]][11] != -127) {
                                v = 0;
                                if (entityIndex == 0 && !this.flipping && snapToPlatform()) {
                                    newX = entities[entityIndex][3];
                                }
                            }
                        } else {
                            // Example: edge 200 and radius 22 hold x at 278 at most.
                            newX = Math.min(newX, tileData[mV][7] - playerRadius + 100);
                            if (entityIndex == 0) {
                                this.wallHit = true;
                            }
                            if (v > 100) {
                                v -= v / 32;
                            }
                        }
                    }
                } else if (pastLeft) {
                    if (tunnel) {
                        if (entityIndex == 0) {
                            this.leftArrow = true;
                        }
                        newX = tileData[mV][2] + playerRadius;
                        v -= v / 8;
                        if (tileData[128 + tileMap[startMove / 32]][11] != -127) {
                            v = 0;
                            if (entityIndex == 0 && !this.flipping && snapToPlatform()) {
                                newX = entities[entityIndex][3];
                            }
                        }
                    } else {
                        newX = Math.max(tileData[mV][2] + playerRadius - 100, newX);
                        if (entityIndex == 0) {
                            this.wallHit = true;
                        }
                        if (v > 100) {
                            v -= v / 32;
                        }
                    }
                } else if (pastRight) {
                    if (tileData[mV][6] == -1 && !tunnel) {
                        newX = Math.min(newX, tileData[mV][3] - playerRadius + 100);
                        if (entityIndex == 0) {
                            this.wallHit = true;
                        }
                        if (v > 100) {
                            v -= v / 32;
                        }
                    } else {
                        newX = tileData[mV][3] - playerRadius;
                        if (tunnel) {
                            if (entityIndex == 0) {
                                this.rightArrow = true;
                            }
                            if (tileData[128 + tileMap[startMove / 32]][11] != -127) {
                                v = 0;
                                if (entityIndex == 0 && !this.flipping && snapToPlatform()) {
                                    newX = entities[entityIndex][3];
                                }
                            }
                        }
                        v -= v / 8;
                    }
                }
            }
            // An x that overlaps another racer is replaced by the step's starting x.
            entities[entityIndex][3] = newX;
            if (findOverlap(entityIndex) >= 0) {
                entities[entityIndex][3] = startX;
            }
            entities[entityIndex][2] = v;
            // Each step records the player's trail, so every tile crossed gets a frame stamp.
            if (entityIndex == 0) {
                this.recordTrail();
            }
        }
    }

    /**
     * Raises the slice height toward 7 and the quality counter toward 16 after a slow tick.
     */
    public static void coarsenShading() {
        shadeStep++;
        shadeStep = Math.min(shadeStep, 7);
        adaptQuality++;
        adaptQuality = Math.min(adaptQuality, 16);
    }

    /**
     * Lowers the slice height toward 2 and the quality counter toward 0 after a fast tick.
     */
    public static void refineShading() {
        shadeStep--;
        shadeStep = Math.max(shadeStep, 2);
        adaptQuality--;
        adaptQuality = Math.max(adaptQuality, 0);
    }

    /**
     * Reads the level with index level from /lev.bin. Every multi-byte number in the file is stored as
     * base-100 digits, one per byte, so each byte is expected to hold 0..99. A read failure is
     * swallowed, which leaves whatever was read so far; the particle, bird and obstacle setup
     * below still runs.
     */
    public final void loadLevel(int level) {
        int je = 0;
        DataInputStream l = null;
        try {
            l = new DataInputStream(getClass().getResourceAsStream("/lev.bin"));
            byte[] r = new byte[4];

            if (level > 0) {
                l.skipBytes(3 * level);
            }

            // offset table, then the level's own data
            l.readFully(r, 0, 3);
            // The offset is stored low digit first and counts from the file start, and
            // 3·(level+1) bytes are already consumed. Example: level 2 with offset 250 skips 6
            // bytes, reads 3, then skips 250 - 9 = 241.
            l.skipBytes((r[0] + (100 * r[1]) + (10000 * r[2])) - (3 * (level + 1)));
            // The other numbers are stored high digit first: bytes 1, 23, 45 read as 12345.
            l.readFully(r, 0, 2);
            int runCount = (r[0] * 100) + r[1];

            l.readFully(r, 0, 3);
            this.goalTile = (10000 * r[0]) + (100 * r[1]) + r[2];
            l.readFully(r, 0, 3);
            this.levelLength = (10000 * r[0]) + (100 * r[1]) + r[2];
            this.tileMap = new byte[levelLength];
            if (this.ghostFrames == null) {
                this.ghostFrames = new char[this.levelLength];
                this.trailFrames = new char[this.levelLength];
                this.trailX = new byte[this.levelLength];
                for (int me = 0; me < this.levelLength; me++) {
                    this.trailFrames[me] = '\uffff';
                    this.trailX[me] = 127;
                }
                this.ghostX = new byte[this.levelLength];
            }
            // The ghost starts as a copy of the trail; the game thread hands both ghost arrays to
            // loadGhostTable afterwards.
            for (int p = 0; p < this.levelLength; p++) {
                this.ghostFrames[p] = this.trailFrames[p];
                this.ghostX[p] = this.trailX[p];
            }
            // run-length encoded tile map: repeat count, pattern length, pattern
            for (int j = 0; j < runCount; j++) {
                l.readFully(r, 0, 2);
                byte repeat = r[0];
                byte length = r[1];
                byte[] data = new byte[length];
                l.readFully(data, 0, length);
                // Example: repeat 3, length 2, pattern 5 7 gives 5 7 5 7 5 7. The decoded runs
                // must fit in levelLength.
                for (int i = 0; i < repeat; i++) {
                    for (int di = 0; di < length; di++) {
                        tileMap[je++] = data[di];
                    }
                }
            }

            l.readFully(r, 0, 1);
            // One count byte, then four two-byte values per fork.
            byte routeCount = r[0];
            this.routes = new int[routeCount][4];
            for (int i = 0; i < routeCount; i++) {
                for (int j = 0; j < 4; j++) {
                    l.readFully(r, 0, 2);
                    this.routes[i][j] = (r[0] * 100) + r[1];
                }
            }
            l.readFully(r, 0, 1);
            byte len = r[0];
            this.zones = new int[len][3];
            // zoneIndex stays -1 without zones, which turns off the zone check in the game loop.
            if (len > 0) {
                this.zoneIndex = 0;
            }
            for (int i = 0; i < len; i++) {
                for (int j = 0; j < 3; j++) {
                    l.readFully(r, 0, 2);
                    this.zones[i][j] = (r[0] * 100) + r[1];
                }
            }
        } catch (Exception ee) {
        }
        try {
            l.close();
        } catch (Exception ee) {
        }
        // All particle slots start free.
        for (int i = this.particleLife.length - 1; i >= 0; i--) {
            this.particleLife[i] = -1;
        }
        // Scenery 1 uses slow birds, which paint moves nearly straight down.
        if (((midlet.trackNumber - 1) / 2) == 1) {
            this.birdSpeed = 1;
        }
        if (this.birdsEnabled) {
            int i = this.birds.length;
            while (--i >= 0) {
                this.birds[i][0] = randomInt(playWidth);
                this.birds[i][1] = randomInt(playHeight);
            }
        }
        // obstacle sprite depends on the scenery
        for (int i = 0; i < tileData.length; i++) {
            short i1;
            // Rows using 0, 14 or 22 are rewritten to the current scenery's variant; since
            // tileData is static and the three values map onto each other, a later load finds them
            // again.
            if (((i1 = tileData[i][11]) == 0) || (i1 == 14) || (i1 == 22)) {
                switch ((midlet.trackNumber - 1) / 2) {
                    case 0:
                        tileData[i][11] = 0;
                        break;
                    case 1:
                        tileData[i][11] = 22;
                        break;
                    case 2:
                        tileData[i][11] = 14;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Returns a value in 0..l-1 for positive l by taking the absolute value of the remainder; l
     * must not be 0.
     */
    static final int randomInt(int l) {
        int i = random.nextInt() % l;
        if (i < 0) {
            return -i;
        }
        return i;
    }

    /**
     * Loads slot index of images for scenery set: an id of 0 or more comes from the jar resource
     * /id.png and a failure leaves the slot unset; a negative id goes to midletApp.loadImage with
     * (-id).png.
     */
    public final void loadImage(int index, int set) {
        if (imageIds[set][index] >= 0) {
            try {
                images[index] = Image.createImage("/" + Integer.toString(imageIds[set][index]) + ".png");
                return;
            } catch (Exception ex) {
                return;
            }
        }
        images[index] = midletApp.loadImage(Integer.toString(-1 * imageIds[set][index]) + ".png");
    }

    /**
     * Moves the player to the centre of its lane unless cooldown is running, then sets cooldown to
     * 32 and returns true. The main lane is used when the tile has one lane or x is at or left of
     * the main right edge; otherwise the second lane.
     */
    private boolean snapToPlatform() {
        if (this.cooldown > 0) {
            return false;
        }
        this.cooldown = 32;
        int tile = entities[0][4] / 32;

        if (tileData[128 + tileMap[tile]][6] == -1) {
            entities[0][3] = (tileData[128 + tileMap[tile]][2] + tileData[128 + tileMap[tile]][3]) / 2;
        } else if (entities[0][3] <= tileData[128 + tileMap[tile]][3]) {
            entities[0][3] = (tileData[128 + tileMap[tile]][2] + tileData[128 + tileMap[tile]][3]) / 2;
        } else {
            entities[0][3] = (tileData[128 + tileMap[tile]][6] + tileData[128 + tileMap[tile]][7]) / 2;
        }

        return true;
    }

    /**
     * Wraps scrollX into 0..1024·width, adding one width first so a small negative scroll wraps
     * too, and tiles images[13] from -scrollX/1024 in up to three copies. Example: width 200,
     * scrollX 51200 draws copies at -50 and 150.
     */
    private void drawBackground(Graphics g) {
        this.scrollX = (this.scrollX + 1024 * this.backgroundWidth) % (1024 * this.backgroundWidth);

        g.drawImage(images[13], -this.scrollX / 1024, 0, 0x14);
        int v = backgroundWidth - this.scrollX / 1024;
        if (v < playWidth) {
            g.drawImage(images[13], v, 0, 0x14);
        }
        v += this.backgroundWidth;
        if (v < playWidth) {
            g.drawImage(images[13], v, 0, 0x14);
        }
    }

    /**
     * Vibration follows midlet.vibrationEnabled, and tones follow midlet.soundEnabled. At most one
     * tone plays per tick, chosen by flag priority 1, 2, 4, 8, 16; all flags are cleared,
     * including any that were not played.
     */
    final void playPendingSound() {
        if (midlet.vibrationEnabled && this.vibrate) {
            try {
                // startVibra runs with 99 and 99 ms; a failure is ignored.
                DeviceControl.startVibra(99, 99L);
            } catch (Exception exception) {
            }
            this.vibrate = false;
        }
        if (!midlet.soundEnabled) {
            return;
        }
        if (soundFlags == 0) {
            return;
        }
        if ((this.soundFlags & 1) != 0) {
            playSound(sfxHit);
        } else if ((this.soundFlags & 2) != 0) {
            playSound(sfxBonus);
        } else if ((this.soundFlags & 4) != 0) {
            playSound(sfxFinish);
        } else if ((this.soundFlags & 8) != 0) {
            playSound(sfxHit);
        } else if ((this.soundFlags & 16) != 0) {
            playSound(sfxBonus);
        }
        this.soundFlags = 0;
    }

    /**
     * Returns false when the rectangle lies fully outside the play area; otherwise clips to it,
     * intersected with the play area, so the sprite-sheet image drawn next shows only that
     * rectangle.
     */
    private static boolean clipVisible(int px, int py, int width, int height, Graphics g) {
        if ((px >= GameScreen.playWidth) || (px + width <= 0)) {
            return false;
        }
        if ((py >= GameScreen.playHeight) || (py + height <= 0)) {
            return false;
        }
        g.setClip(px, py, width, height);
        g.clipRect(0, 0, GameScreen.playWidth, GameScreen.playHeight);
        return true;
    }

    /**
     * Rebuilds layout and perspective tables for a new screen size.
     */
    protected final void sizeChanged(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        playWidth = this.screenWidth;
        playHeight = this.screenHeight - 70;
        initRows();
    }

    /**
     * Looks for a racer just ahead: 1..31 units of [4] in front and laterally within two radii;
     * returns 32 minus that gap, or -1. Example: racers at 1000 and 1010 with x 100 and 140: the
     * union 78..162 is 84 wide, within 88, so it returns 22; at x 150 it is 94 wide and nothing is
     * found.
     */
    private int findOverlap(int currentIndex) {
        int startPos = entities[currentIndex][4];
        int startX = entities[currentIndex][3];
        int index = entities.length;

        while (--index >= 0) {
            if (index == currentIndex) {
                continue;
            }
            // the ghost never collides
            if (ghostActive && (index == 1)) {
                continue;
            }

            int diff = entities[index][4] - startPos;
            if (diff < 1 || diff >= 0x20) {
                continue;
            }
            int spanRight = Math.max(startX + playerRadius, entities[index][3] + playerRadius);
            int spanLeft = Math.min((startX - playerRadius), entities[index][3] - playerRadius);
            if ((spanRight - spanLeft) <= (2 * (playerRadius + playerRadius))) {
                return 0x20 - diff;
            }
        }
        return -1;
    }

    /**
     * Starts up to seven free particles spread over a trap sprite's size from the point, with
     * speed vx/16 + 1; of seven, three move left and four right. Stops early when the pool runs
     * out.
     */
    private void spawnParticle(int px, int py, int vx) {
        int na = 6;
        for (int i = 0; i < this.particleLife.length; i++) {
            if (this.particleLife[i] == -1) {
                na--;
                this.particleX[i] = px + randomInt(spriteData[12][3]);
                this.particleY[i] = py + randomInt(spriteData[12][4]);
                this.particleFrame[i] = randomInt(particleSprites[0].length);
                this.particleVelocity[i] = vx / 16 + 1;
                if ((na % 2) == 0) {
                    this.particleVelocity[i] *= -1;
                }
                this.particleLife[i] = 6;
            }
            if (na < 0) {
                return;
            }
        }
    }

    /**
     * Projects each racer's tile onto the main route and, while the player has not reached
     * goalTile, counts the racers ahead of it. Off a fork progress is the tile itself; on branch
     * 0, tiles [0]..[2] scale onto [0]..[3]; on branch 1 the skipped tiles are removed first.
     * Example: fork {100, 120, 140, 150}: branch 0 at 120 maps to 125, branch 1 at 145 maps to
     * 141.
     */
    public final void updateRanking() {
        int na = 0;

        for (int i = 0; i < entities.length; i++) {
            int r;
            if ((r = entities[i][0]) < 0) {
                entities[i][9] = entities[i][4] / 32;
            } else {
                // position projected onto the main route
                int terr = entities[i][4] / 32;
                if (entities[i][1] == 0) {
                    entities[i][9] = routes[r][0] + ((terr - routes[r][0]) * (routes[r][3] - routes[r][0]))
                            / (routes[r][2] - routes[r][0]);
                } else {
                    if (terr > routes[r][1]) {
                        terr -= (routes[r][2] - routes[r][1]);
                    }
                    terr -= routes[r][0];
                    entities[i][9] = routes[r][0] + ((terr * (routes[r][3] - routes[r][0]))
                            / (((routes[r][3] - routes[r][0]) - routes[r][2]) + routes[r][1]));
                }
            }
            if ((entities[0][4] / 32) < goalTile) {
                if (i == 0) {
                    placement = 1;
                    // Row 0 comes first, so the player's progress in 1/32 tile is known before the
                    // others compare; a tie does not count as ahead.
                    na = entities[i][9] * 32 + (entities[i][4]) % 32;
                } else if (((entities[i][9]) * 32 + (entities[i][4]) % 32) > na) {
                    placement++;
                }
            }
        }
    }
}
