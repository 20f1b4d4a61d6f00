/*
 * Generates every data file the game loads into one folder: texts, the bin.bin tables, six tracks,
 * and one-colour PNGs. main runs the writers in turn, and they all write into the static out
 * folder. The tables follow the game's reading order: tileData, spriteData, player frames, bonus
 * sprites, particles, then image ids per scenery. Tracks are built as runs of tile bytes with a
 * Track builder. Routes, zones and the goal are recorded as tiles are added, so each call depends
 * on the length reached by the calls before it. lev.bin then gets a header of offsets to each
 * track.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files into the given folder (src/main/resources):
 * txt.bin, bin.bin, lev.bin, im.bin, the /<id>.png images, /splash.png and /s0.png-/s2.png.
 * Their layouts are the ones the game's code reads. Every image is a blank placeholder of one
 * plain colour. Run from the project root: java tools/MakeData.java src/main/resources
 */
public class MakeData {

    /**
     * Set once in main; open and png resolve every file name against it.
     */
    static File out;

    public static void main(String[] args) throws IOException {
        out = new File(args.length > 0 ? args[0] : "src/main/resources");
        // mkdirs lets a fresh folder work; FileOutputStream fails if the folder is missing.
        out.mkdirs();
        writeTexts();
        writeImages();
        writeTables();
        writeLevels();
    }

    // ---------------------------------------------------------------- txt.bin

    static void writeTexts() throws IOException {
        // Unset entries are filled with empty strings because writeUTF throws on null.
        String[] texts = new String[68];
        java.util.Arrays.fill(texts, "");
        texts[0] = "Play";
        texts[1] = "Records";
        texts[2] = "Please wait...";
        texts[3] = "Options";
        texts[4] = "Help";
        texts[5] = "About";
        texts[6] = "Time trial";
        texts[7] = "Race";
        texts[9] = "Back";
        texts[10] = "Sound";
        texts[11] = "Vibration";
        texts[15] = "Exit";
        // Track names take texts 16–21; the records form starts with texts[16] for track 1.
        String[] tracks = { "Green Valley", "Pine Hills", "Snow Pass", "Ice Ridge", "Red Canyon", "Lava Run" };
        for (int i = 0; i < 6; i++) {
            texts[16 + i] = tracks[i];
        }
        texts[22] = "You";
        texts[23] = "Blaze";
        texts[24] = "Storm";
        texts[25] = "Viper";
        texts[28] = "Tracks";
        texts[30] = "On";
        texts[31] = "Off";
        texts[41] = "Menu";
        texts[42] = "Start";
        texts[43] = "Best time";
        texts[44] = "Your time";
        texts[45] = "New record!";
        texts[46] = "Positions";
        texts[51] = "Drive over stars to collect them and spend one on a shield. Reach the finish as fast as you can.";
        texts[52] = "Racer 1.0\nA racing game for MIDP 2.0 phones.";
        texts[54] = ": key ";
        texts[55] = "Steer left";
        texts[56] = "Steer right";
        texts[57] = "Brake";
        texts[58] = "Shield (spends a star)";
        texts[59] = "Accelerate";
        texts[60] = "Automatic acceleration";
        texts[61] = "Accelerate only with UP";
        texts[62] = "Keys:\n";
        texts[64] = "Set a time, then race against its ghost.";
        texts[65] = "Beat three opponents to the finish line.";
        texts[67] = "Race against the ghost of your best run.";
        // labels[6] is the prefix of save errors, which the failed-save test checks.
        String[] labels = { "Menu", "", "Loading...", "Exit game", "", "Finish! Press any key", "Save error: ", "Resume" };

        // Layout: int count, then each string as writeUTF writes it (a two-byte length, then
        // modified UTF-8), once for texts and once for labels.
        DataOutputStream dos = open("txt.bin");
        dos.writeInt(texts.length);
        for (String s : texts) {
            dos.writeUTF(s);
        }
        dos.writeInt(labels.length);
        for (String s : labels) {
            dos.writeUTF(s);
        }
        dos.close();
    }

    // ---------------------------------------------------------------- images

    /** Image ids by slot for sceneries 0, 1 and 2; negative ids are records of im.bin. */
    static final int[][] IMAGE_IDS = {
            { 0, 1, 4, 5, 6, 9, 7, 10, 11, 12, 8, 13, 15, -20, 16 },
            { 0, 2, 4, 5, 6, 9, 7, 10, 11, 12, 8, 14, 15, -21, 16 },
            { 0, 3, 4, 5, 6, 9, 7, 10, 11, 12, 8, 13, 15, -22, 16 } };

    static void writeImages() throws IOException {
        png("s0.png", 120, 60, 0xC00000);
        png("s1.png", 120, 60, 0x00A000);
        png("s2.png", 120, 60, 0x0000C0);
        png("splash.png", 176, 220, 0x102050);
        // The widths follow the source rectangles in spriteData below, so a sprite never reads
        // outside its image.
        png("0.png", 16, 4, 0xFFC000);   // particles: four 4x4 frames
        png("1.png", 36, 32, 0x1E7A1E);  // solid object, scenery 0
        png("2.png", 36, 32, 0x204030);  // solid object, scenery 1
        png("3.png", 36, 32, 0x303030);  // solid object, scenery 2
        png("4.png", 80, 24, 0x2060FF);  // opponents by depth
        png("5.png", 32, 32, 0xE02020);  // player frames and ghost
        png("6.png", 16, 16, 0xFFE000);  // star on the road
        png("7.png", 116, 48, 0xC0C0C0); // tunnel posts, tunnel object, bonus sign
        png("8.png", 56, 12, 0xA05000);  // trap and push pad
        png("9.png", 7, 7, 0xFFE000);    // star icon
        png("10.png", 260, 19, 0xFFFFFF); // digit strip, 20 glyphs of 13x19
        png("11.png", 384, 192, 0x606060); // road shading
        png("12.png", 30, 20, 0xFFFF00); // wall arrows
        png("13.png", 4, 4, 0x000000);   // bird
        png("14.png", 3, 3, 0xFFFFFF);   // snowflake
        png("15.png", 42, 25, 0x40FFFF); // shield
        png("16.png", 58, 20, 0x202040); // HUD panels
        // The scenery backgrounds go through midlet.loadImage.
        FileOutputStream im = new FileOutputStream(new File(out, "im.bin"));
        // Scenery skies, in order 0, 1, 2.
        int[] sky = { 0x6090E0, 0xB0C0D0, 0x802010 };
        for (int i = 0; i < 3; i++) {
            byte[] data = pngBytes(176, 96, sky[i]);
            im.write(((20 + i) + ".png;" + data.length + ";").getBytes("US-ASCII"));
            im.write(data);
        }
        im.close();
    }

    static byte[] pngBytes(int w, int h, int rgb) throws IOException {
        // TYPE_INT_RGB has no alpha, so every pixel is fully opaque.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bos);
        return bos.toByteArray();
    }

    static void png(String name, int w, int h, int rgb) throws IOException {
        FileOutputStream fos = new FileOutputStream(new File(out, name));
        fos.write(pngBytes(w, h, rgb));
        fos.close();
    }

    // ---------------------------------------------------------------- bin.bin

    // Tile bytes of lev.bin; each names row 128 + byte of tileData.
    static final int S = 0, R1 = 1, L1 = 2, R2 = 3, L2 = 4, R3 = 5, L3 = 6, UP = 7, DN = 8, RAMP = 9,
            TRAP = 10, PUSHL = 11, PUSHR = 12, STAR = 13, STARL = 14, STARR = 15, ROCKL = 16, ROCKR = 17,
            POSTS = 18, TUN = 19, TUNR = 20, TUNL = 21, TUN2 = 22, TWO = 23, TWOSTAR = 24;

    static void writeTables() throws IOException {
        // 256 rows cover every signed byte from -128 to 127. Unused rows still get a plain tile,
        // so writeShorts never meets a null.
        short[][] tiles = new short[256][];
        for (int i = 0; i < 256; i++) {
            tiles[i] = tile(0, 0, -1, 0, -1); // unused rows: plain road, no object
        }
        tiles[128 + S] = tile(0, 0, -1, 0, -1);
        tiles[128 + R1] = tile(1, 0, -1, 0, -1);
        tiles[128 + L1] = tile(-1, 0, -1, 0, -1);
        tiles[128 + R2] = tile(2, 0, -1, 0, -1);
        tiles[128 + L2] = tile(-2, 0, -1, 0, -1);
        tiles[128 + R3] = tile(3, 0, -1, 0, -1);
        tiles[128 + L3] = tile(-3, 0, -1, 0, -1);
        tiles[128 + UP] = tile(0, 2, -1, 0, -1);
        tiles[128 + DN] = tile(0, -2, -1, 0, -1);
        tiles[128 + RAMP] = tile(0, 6, -1, 0, -1);
        // Object 12 is the trap sprite, placed at x 128, the middle of a 0..256 road. -2 marks
        // posts and -127 a tunnel, and -1 means no object.
        tiles[128 + TRAP] = tile(0, 0, -1, 128, 12);
        // A push pad tile also carries a curve of ±1, which drives the sideways push.
        tiles[128 + PUSHL] = tile(1, 0, -1, 128, 16);
        tiles[128 + PUSHR] = tile(-1, 0, -1, 128, 16);
        tiles[128 + STAR] = tile(0, 0, -1, 128, 20);
        tiles[128 + STARL] = tile(0, 0, -1, 60, 20);
        tiles[128 + STARR] = tile(0, 0, -1, 196, 20);
        tiles[128 + ROCKL] = tile(0, 0, -1, 60, 0);
        tiles[128 + ROCKR] = tile(0, 0, -1, 196, 0);
        tiles[128 + POSTS] = tile(0, 0, -1, 0, -2);
        tiles[128 + TUN] = tile(0, 0, -1, 0, -127);
        tiles[128 + TUNR] = tile(1, 0, -1, 0, -127);
        tiles[128 + TUNL] = tile(-1, 0, -1, 0, -127);
        // TUN2 is a tunnel tile split into two lanes.
        tiles[128 + TUN2] = tile(0, 0, 136, 128, -127);
        tiles[128 + TWO] = tile(0, 0, 136, 0, -1);
        tiles[128 + TWOSTAR] = tile(0, 0, 136, 196, 20);

        // spriteData: image slot, source x, y, width, height, collision half-width.
        byte[][] sprites = new byte[32][];
        for (int i = 0; i < 32; i++) {
            // Unused sprites default to a 4×4 rectangle at the origin of slot 0.
            sprites[i] = new byte[] { 0, 0, 0, 4, 4, 0 };
        }
        for (int k : new int[] { 0, 14, 22 }) { // the scenery's solid object
            // Each object has a near sprite k and a half-size far sprite k + 1 from the same
            // image.
            sprites[k] = new byte[] { 1, 0, 0, 24, 32, 12 };
            sprites[k + 1] = new byte[] { 1, 24, 0, 12, 16, 6 };
        }
        // Each entry is {source x, width, height} for depths 0–3. The x values are running sums of
        // the widths (0, 32, 56, 72), and 72 + 8 = 80 is the width of 4.png.
        int[][] depth = { { 0, 32, 24 }, { 32, 24, 18 }, { 56, 16, 12 }, { 72, 8, 6 } };
        for (int d = 0; d < 4; d++) {
            // Opponents use slot 2 in sprites 4–7, and slot 3 takes the same sizes at x 0 in
            // sprites 8–11. All values fit in a signed byte.
            sprites[4 + d] = new byte[] { 2, (byte) depth[d][0], 0, (byte) depth[d][1], (byte) depth[d][2], 0 };
            sprites[8 + d] = new byte[] { 3, 0, 0, (byte) depth[d][1], (byte) depth[d][2], 0 };
        }
        // Slot 10 is 8.png (56×12): the trap at x 0 is 32 wide and the pad at x 32 is 24 wide,
        // which adds up to 56.
        sprites[12] = new byte[] { 10, 0, 0, 32, 8, 16 };   // trap
        sprites[13] = new byte[] { 10, 0, 0, 16, 4, 8 };
        sprites[16] = new byte[] { 10, 32, 0, 24, 12, 12 }; // push pad
        sprites[17] = new byte[] { 10, 32, 0, 12, 6, 6 };
        sprites[20] = new byte[] { 4, 0, 0, 16, 16, 8 };    // star
        sprites[21] = new byte[] { 4, 0, 0, 8, 8, 4 };
        // Slot 6 is 7.png (116×48): posts at x 0–12, the object between the lanes at x 12–36, and
        // the bonus sign at x 36 with width 80, which ends at 116.
        sprites[28] = new byte[] { 6, 12, 0, 16, 32, 8 };   // object between a tunnel's lanes
        sprites[29] = new byte[] { 6, 28, 0, 8, 16, 4 };
        sprites[30] = new byte[] { 6, 0, 0, 8, 48, 4 };     // tunnel posts
        sprites[31] = new byte[] { 6, 8, 0, 4, 24, 2 };

        // playerFrames: slot, source x, y, width, height, second part (none), its source, size, offset.
        short[][] frames = new short[20][];
        for (int f = 0; f < 20; f++) {
            int w = 32, h = 24;
            // Frames 11–15 are drawn 24×32 instead of 32×24.
            if (f >= 11 && f <= 15) { // flip: the car turns over
                w = 24;
                h = 32;
            }
            // Slot 3 is 5.png (32×32), and -1 in field 5 means the frame has no second part.
            frames[f] = new short[] { 3, 0, 0, (short) w, (short) h, -1, 0, 0, 0, 0, 0, 0 };
        }

        byte[][] bonus = { { 6, 36, 0, 80, 16 } };
        // writeBytes writes each inner array as a column, so particle row y is {particles[0][y],
        // …, particles[3][y]}.
        byte[][] particles = { { 0, 4, 8, 12 }, { 0, 0, 0, 0 }, { 4, 4, 4, 4 }, { 4, 4, 4, 4 } };
        byte[][] ids = new byte[3][15];
        for (int s = 0; s < 3; s++) {
            for (int slot = 0; slot < 15; slot++) {
                // The negative ids for im.bin records fit in a signed byte.
                ids[s][slot] = (byte) IMAGE_IDS[s][slot];
            }
        }

        DataOutputStream dos = open("bin.bin");
        // The reading order is fixed, so these six calls must stay in this order.
        writeShorts(dos, tiles);
        writeBytes(dos, sprites);
        writeShorts(dos, frames);
        writeBytes(dos, bonus);
        writeBytes(dos, particles);
        writeBytes(dos, ids);
        dos.close();
    }

    /**
     * One tileData row. lane2 >= 0 splits the road into lane 1 (0..120) and lane 2 (lane2..256);
     * otherwise the road is one lane 0..256. Far edges equal the near ones.
     */
    static short[] tile(int curve, int height, int lane2, int objectX, int object) {
        // A two-lane tile keeps lane 1 at 0..120 and lane 2 at lane2..256. With lane2 136 that
        // leaves a 16-unit gap. A one-lane tile spans 0..256, and -1 fills the lane 2 fields.
        int r1 = lane2 >= 0 ? 120 : 256;
        int l2 = lane2 >= 0 ? lane2 : -1;
        int r2 = lane2 >= 0 ? 256 : -1;
        return new short[] { (short) curve, (short) height, 0, (short) r1, 0, (short) r1, (short) l2, (short) r2,
                (short) l2, (short) r2, (short) objectX, (short) object };
    }

    /** Writes M[x][y] as short W, short H, then H rows of W values. */
    static void writeShorts(DataOutputStream dos, short[][] m) throws IOException {
        // Every inner array must be as long as m[0], since only its length is written. For tiles
        // that means 256, then 12, then 12 rows of 256 shorts: all 256 curves first, then all
        // heights, and so on.
        dos.writeShort(m.length);
        dos.writeShort(m[0].length);
        for (int y = 0; y < m[0].length; y++) {
            for (int x = 0; x < m.length; x++) {
                dos.writeShort(m[x][y]);
            }
        }
    }

    static void writeBytes(DataOutputStream dos, byte[][] m) throws IOException {
        dos.writeShort(m.length);
        dos.writeShort(m[0].length);
        for (int y = 0; y < m[0].length; y++) {
            for (int x = 0; x < m.length; x++) {
                dos.writeByte(m[x][y]);
            }
        }
    }

    // ---------------------------------------------------------------- lev.bin

    /** A track under construction: its runs, routes, zones and goal. */
    static class Track {
        List<int[]> runs = new ArrayList<int[]>();
        List<int[]> routes = new ArrayList<int[]>();
        List<int[]> zones = new ArrayList<int[]>();
        int length, goal;

        Track add(int repeat, int... pattern) {
            // A run is stored as its repeat count followed by its pattern; add(2, UP, UP, S, DN,
            // DN, S) adds 2 × 6 = 12 tiles.
            int[] run = new int[pattern.length + 1];
            run[0] = repeat;
            System.arraycopy(pattern, 0, run, 1, pattern.length);
            runs.add(run);
            length += repeat * pattern.length;
            return this;
        }

        /** Two-lane approach, branch 0 (left lane) and branch 1 (right lane), then the rejoin. */
        Track fork(int approach, int[] branch0, int[] branch1) {
            // The offsets are taken from length before each add, so each one is the first tile of
            // its part. The branches lie one after the other in the tile sequence, and the last
            // value is the tile after branch 1.
            int entry = length;
            add(approach, TWO);
            int b0 = length;
            add(1, branch0);
            int b1 = length;
            add(1, branch1);
            routes.add(new int[] { entry, b0, b1, length });
            return this;
        }

        Track zone(int first, int end) {
            // Field 0 is the bonus sprite index, always 0 here, followed by the first tile and the
            // end.
            zones.add(new int[] { 0, first, end });
            return this;
        }

        /** The finish: goalTile, posts on the first tile past it, then the run-out. */
        Track finish() {
            // The goal is the last tile before the posts, so the posts land on goal + 1. The
            // 23-tile run-out makes levelLength = goal + 25.
            goal = length - 1;
            add(1, POSTS);
            add(23, S);
            return this;
        }

        byte[] bytes() {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The run count is two base-100 digits, high digit first. Repeat counts, pattern
            // lengths and tile values go out as single bytes, so write keeps only their low 8
            // bits.
            bos.write(runs.size() / 100);
            bos.write(runs.size() % 100);
            digits3(bos, goal);
            digits3(bos, length);
            for (int[] run : runs) {
                bos.write(run[0]);
                bos.write(run.length - 1);
                for (int i = 1; i < run.length; i++) {
                    bos.write(run[i]);
                }
            }
            bos.write(routes.size());
            for (int[] route : routes) {
                for (int v : route) {
                    // Route and zone values are two base-100 digits each, which holds values up to
                    // 9999.
                    bos.write(v / 100);
                    bos.write(v % 100);
                }
            }
            bos.write(zones.size());
            for (int[] zone : zones) {
                for (int v : zone) {
                    bos.write(v / 100);
                    bos.write(v % 100);
                }
            }
            return bos.toByteArray();
        }

        static void digits3(ByteArrayOutputStream bos, int v) {
            // Three base-100 digits, high first: 347 gives 0, 3, 47.
            bos.write(v / 10000);
            bos.write(v / 100 % 100);
            bos.write(v % 100);
        }
    }

    static int[] seq(int... tiles) {
        return tiles;
    }

    static void writeLevels() throws IOException {
        Track[] tracks = new Track[6];
        Track t;

        // Track 1: every tile kind the code handles.
        t = tracks[0] = new Track();
        t.add(3, S).add(1, POSTS).add(12, S);
        t.add(1, STAR).add(6, S);
        t.add(8, R1).add(4, S).add(8, L1).add(4, S);
        t.add(1, TRAP).add(8, S);
        t.add(3, UP).add(2, S).add(3, DN).add(4, S);
        t.add(1, RAMP).add(10, S);
        t.add(1, ROCKL).add(8, S).add(1, ROCKR).add(8, S);
        t.add(1, PUSHL).add(5, S).add(1, PUSHR).add(6, S);
        // The zone runs from the first STARL tile to the tile after the straights that follow
        // STARR.
        int zone = t.length;
        t.add(1, STARL).add(3, S).add(1, STARR).add(6, S);
        t.zone(zone, t.length);
        // A tunnel that narrows, splits into two lanes with TUN2 and closes again.
        t.add(4, TUN).add(6, TUNR).add(6, TUN2).add(6, TUNL).add(4, TUN).add(8, S);
        // Branch 0 runs along the left lane with curves, and branch 1 has a star in the right
        // lane.
        t.fork(6, seq(L1, L1, L1, S, S, S, S, S, S, R1, R1, R1), seq(S, S, S, TWOSTAR, TWO, TWO, TWO, S, S));
        t.add(10, S).add(6, R2).add(4, S).add(6, L2).add(8, S);
        t.finish();

        // Track 2: long sweeping curves.
        t = tracks[1] = new Track();
        t.add(3, S).add(1, POSTS).add(10, S);
        t.add(10, R2).add(3, S).add(1, STARR).add(4, S).add(10, L2).add(6, S);
        t.add(1, TRAP).add(6, S).add(1, ROCKR).add(10, S);
        zone = t.length;
        t.add(3, STAR, S, S);
        t.zone(zone, t.length);
        t.add(2, UP, UP, S, DN, DN, S).add(1, RAMP).add(10, S);
        t.add(4, TUN).add(4, TUNL).add(4, TUN2).add(4, TUN).add(6, S);
        t.add(1, PUSHR).add(8, S).add(8, L1).add(8, R1).add(4, S);
        t.fork(5, seq(R1, R1, S, S, S, S, S, S, L1, L1), seq(S, STARR, S, S, S, S));
        t.add(6, S).add(1, ROCKL).add(8, S).add(6, R3).add(8, S);
        t.finish();

        // Track 3: snow, short straights between obstacles.
        t = tracks[2] = new Track();
        t.add(3, S).add(1, POSTS).add(10, S);
        t.add(1, ROCKL).add(6, S).add(1, ROCKR).add(6, S).add(1, STAR).add(6, S);
        t.add(6, L1).add(6, R1).add(4, S);
        t.add(1, RAMP).add(10, S).add(1, TRAP).add(6, S);
        t.fork(6, seq(S, S, S, S, S, S, S, S), seq(S, S, TWOSTAR, TWO, S, S));
        t.add(6, S).add(6, TUN).add(4, TUN2).add(6, TUNR).add(6, S);
        zone = t.length;
        t.add(2, STARL, S, S, STARR, S, S);
        t.zone(zone, t.length);
        t.add(1, PUSHL).add(6, S).add(3, UP).add(3, DN).add(6, S);
        t.add(8, R2).add(4, S).add(8, L2).add(8, S);
        t.finish();

        // Track 4: snow, a long tunnel and a late fork.
        t = tracks[3] = new Track();
        t.add(3, S).add(1, POSTS).add(8, S);
        t.add(1, STARR).add(4, S).add(6, R1).add(6, S);
        t.add(4, TUN).add(8, TUNL).add(6, TUN2).add(8, TUNR).add(4, TUN).add(8, S);
        t.add(1, TRAP).add(6, S).add(1, ROCKR).add(8, S).add(1, RAMP).add(10, S);
        zone = t.length;
        t.add(1, STAR).add(4, S);
        t.zone(zone, t.length);
        t.add(2, UP, UP, UP, S, DN, DN, DN, S);
        t.add(1, PUSHR).add(6, S).add(10, L2).add(6, S).add(1, ROCKL).add(8, S);
        t.fork(6, seq(L1, L1, S, S, S, S, R1, R1, S, S), seq(S, STARR, S, S, S, S, S));
        t.add(8, S).add(6, R2).add(8, S);
        t.finish();

        // Track 5: red canyon, sharp bends.
        t = tracks[4] = new Track();
        t.add(3, S).add(1, POSTS).add(10, S);
        t.add(6, R3).add(6, S).add(6, L3).add(6, S);
        t.add(1, ROCKR).add(8, S).add(1, STARL).add(6, S).add(1, TRAP).add(8, S);
        t.add(1, RAMP).add(10, S).add(3, UP).add(3, DN).add(6, S);
        t.fork(5, seq(S, S, S, S, S, S), seq(S, S, STARR, S, S, S, S, S));
        t.add(6, S).add(4, TUN).add(6, TUNR).add(4, TUN2).add(6, TUNL).add(6, S);
        zone = t.length;
        t.add(2, STAR, S, S, S);
        t.zone(zone, t.length);
        t.add(1, PUSHL).add(6, S).add(1, ROCKL).add(8, S).add(8, R2).add(8, L2).add(6, S);
        t.finish();

        // Track 6: red canyon, the longest, with two forks.
        t = tracks[5] = new Track();
        t.add(3, S).add(1, POSTS).add(10, S);
        t.fork(5, seq(L1, L1, S, S, S, S, R1, R1), seq(S, S, STARR, S, S, S));
        t.add(6, S).add(8, R2).add(4, S).add(8, L2).add(6, S);
        t.add(1, TRAP).add(6, S).add(1, ROCKL).add(8, S).add(1, RAMP).add(10, S);
        t.add(4, TUN).add(6, TUNL).add(6, TUN2).add(6, TUNR).add(4, TUN).add(8, S);
        zone = t.length;
        t.add(3, STARL, S, S, STARR, S, S);
        t.zone(zone, t.length);
        t.add(2, UP, UP, S, DN, DN, S).add(1, PUSHR).add(6, S).add(1, ROCKR).add(8, S);
        t.fork(6, seq(S, S, S, S, S, S, S), seq(S, TWOSTAR, TWO, S, S));
        t.add(6, S).add(6, L3).add(6, S).add(6, R3).add(8, S);
        t.finish();

        // Header: one 3-byte offset from the file start per level, low digit first.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int[] offsets = new int[6];
        for (int i = 0; i < 6; i++) {
            // Six offsets of three bytes make an 18-byte header, so the first track starts at byte
            // 18.
            offsets[i] = 18 + body.size();
            body.write(tracks[i].bytes());
        }
        FileOutputStream fos = new FileOutputStream(new File(out, "lev.bin"));
        for (int off : offsets) {
            // The header puts the low digit first, the reverse of digits3: offset 1234 is written
            // as 34, 12, 0.
            fos.write(off % 100);
            fos.write(off / 100 % 100);
            fos.write(off / 10000);
        }
        body.writeTo(fos);
        fos.close();
    }

    static DataOutputStream open(String name) throws IOException {
        // DataOutputStream writes big-endian, which the readInt and readShort calls that read
        // these files expect.
        return new DataOutputStream(new FileOutputStream(new File(out, name)));
    }
}
