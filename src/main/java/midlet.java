import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * Main MIDlet class of the game.
 * <p>
 * It switches between the screens (GameScreen, MenuCanvas, ScoreCanvas and ResultForm),
 * loads the packed resources from the JAR file and keeps persistent data in the
 * "rms_ghosts" record store (RMS).
 * </p>
 */
public class midlet extends MIDlet {

    // Data fields for screens and persistent values.
    GameScreen gameScreen = null;           // Screen id 0, the race.
    ScoreCanvas scoreScreen = null;         // Screen id 3.
    MenuCanvas menuScreen = null;           // Screen id 1, shown at start.
    ResultForm formScreen = null;           // Screen id 4.
    public static boolean errorFlag = false; // Set when saving game data failed.
    public static StringBuffer errorMessage = new StringBuffer(""); // Message of the last save error.
    boolean firstStart = true;             // True until startApp has run once.
    public static int trackNumber = 1;      // The chosen track, 1 to 6.
    public static int formId = 0;           // Texts index of ResultForm's title, 4 from showHelp.
    public static boolean raceFinished = false; // Set while ScoreCanvas shows a race's results.
    public static int gameMode = 0;         // 0 time trial against the ghost, 1 race.

    // Persistent flags, stored in record 1.
    public static boolean vibrationEnabled = false;
    public static boolean soundEnabled = false;
    public static boolean ghostsEnabled = false;

    /**
     * Constructor for the midlet.
     * <p>
     * Attempts to create the record store (and write default settings if newly created).
     * If it was newly created, it immediately saves flags; otherwise, it loads them.
     * </p>
     */
    public midlet() {
        // If the store cannot be opened this returns false, loadFlags then fails silently, and all
        // three flags stay false.
        if (createRecordStoreIfEmpty()) { // If the record store was just created,
            // A new record 1 holds only one byte, while loadFlags reads three booleans, so the
            // defaults must be written before anything loads them.
            saveFlags();                  // write default flags.
        } else {
            loadFlags();                  // Otherwise, load previously saved flags.
        }
    }

    /**
     * Reads a matrix of bytes from the given DataInputStream.
     * <p>
     * The method first reads two shorts (width and height) and then reads width*height bytes.
     * </p>
     *
     * @param dis The DataInputStream from which to read.
     * @return A two-dimensional byte array representing the matrix.
     * @throws Exception if an I/O error occurs.
     */
    private static byte[][] readByteMatrix(DataInputStream dis) throws Exception {
        short width = dis.readShort();
        short height = dis.readShort();
        // The array is indexed [x][y] while the file stores it row by row, y outer and x inner.
        // Dimensions are signed shorts, so at most 32767 each.
        byte[][] result = new byte[width][height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                result[x][y] = dis.readByte();
            }
        }
        return result;
    }

    /**
     * Loads the "ghost" table from the RMS record store.
     * <p>
     * This method opens the record store, retrieves the record for the given slot,
     * and reads the two stored values into ScoreCanvas. If the "full" flag is false,
     * it also fills the two arrays with every tenth value and interpolates the values in between.
     * </p>
     *
     * @param slot  The record slot.
     * @param chars The array to fill with character data.
     * @param bytes The array to fill with byte data.
     * @param full  If true, only the two stored values are read; otherwise the arrays are filled too.
     */
    public static void loadGhostTable(int slot, char[] chars, byte[] bytes, boolean full) {
        RecordStore rs = null;
        try {
            // false: a missing store throws and ends in the -1000 values rather than creating an
            // empty store.
            rs = RecordStore.openRecordStore("rms_ghosts", false);
            byte[] record = rs.getRecord(slot + 1); // Record numbers start at 1.
            ByteArrayInputStream bais = new ByteArrayInputStream(record);
            DataInputStream dis = new DataInputStream(bais);

            // The stored value is bytes.length from saveGameData, but the sample count here comes
            // from chars.length, so both sides must use the same array length.
            dis.readInt(); // Stored array length, not needed here.
            int storedInt1 = dis.readInt();
            int storedInt2 = dis.readInt();
            ScoreCanvas.selectedIndex = storedInt1;
            ScoreCanvas.bestTime = storedInt2;

            // With full set, the arrays are left untouched and only the 12-byte header is read.
            if (!full) {
                // Read a subset of the data from the stream at 10-unit intervals.
                for (int i = 0; i < chars.length; i += 10) {
                    chars[i] = dis.readChar();
                    bytes[i] = dis.readByte();
                }
                // Interpolate the values between the read points.
                int limit = ((chars.length - 1) / 10) * 10;
                for (int i = 0; i < limit; i++) {
                    int remainder = i % 10;
                    if (remainder != 0) {
                        int base = i / 10;
                        int index1 = base * 10;
                        int index2 = index1 + 10;
                        // Linear interpolation for char values.
                        chars[i] = (char) (chars[index1] + ((chars[index2] - chars[index1]) * remainder) / 10);
                        // Linear interpolation for byte values.
                        bytes[i] = (byte) (bytes[index1] + ((bytes[index2] - bytes[index1]) * remainder) / 10);
                    }
                }
            }
            dis.close();
            rs.closeRecordStore();
        } catch (Exception e) {
            // In case of error, set both values to a default failure state.
            ScoreCanvas.selectedIndex = -1000;
            ScoreCanvas.bestTime = -1000;
        }
        // After a normal run the store is already closed, so this second close throws
        // RecordStoreNotOpenException and is ignored; it only matters when an exception skipped
        // the first close.
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception ignored) { }
        }
    }

    /**
     * Probes the RMS record store.
     * <p>
     * This method opens the record store and queries its size and available size.
     * </p>
     */
    public static void probeRecordStore() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("rms_ghosts", false);
            rs.getSize();
            rs.getSizeAvailable();
            rs.closeRecordStore();
        } catch (Exception e) { }
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception ignored) { }
        }
    }

    /**
     * Loads text resources from the JAR file ("/txt.bin").
     * <p>
     * The file contains two sections, each a count followed by that many strings:
     * first the texts for MenuCanvas, then the labels for GameScreen.
     * </p>
     */
    public final void loadTextResources() {
        // Cleared first so a failed load leaves null rather than arrays from an earlier call;
        // saveGameData checks labels for null.
        MenuCanvas.texts = null;
        GameScreen.labels = null;
        try {
            InputStream is = getClass().getResourceAsStream("/txt.bin");
            DataInputStream dis = new DataInputStream(is);
            int numTexts = dis.readInt();
            MenuCanvas.texts = new String[numTexts];
            for (int i = 0; i < numTexts; i++) {
                MenuCanvas.texts[i] = dis.readUTF();
            }
            int numLabels = dis.readInt();
            GameScreen.labels = new String[numLabels];
            for (int i = 0; i < numLabels; i++) {
                GameScreen.labels[i] = dis.readUTF();
            }
            is.close();
        } catch (Exception e) {
            // Loading failures are ignored.
        }
    }

    /**
     * Loads an image from the JAR file ("/im.bin").
     * <p>
     * The file contains a series of image records. Each record begins with the image name,
     * followed by the byte length, and then the data. This method scans the file to find the image
     * with the given name and returns it as an Image object.
     * </p>
     *
     * @param imageName The name of the image record to load.
     * @return The loaded Image object.
     */
    public final Image loadImage(String imageName) {
        byte[] imgData = null;
        StringBuffer nameBuffer = new StringBuffer("");
        StringBuffer lengthBuffer = new StringBuffer("");
        try {
            DataInputStream is = new DataInputStream(getClass().getResourceAsStream("/im.bin"));
            // Loop through image records.
            while (true) {
                nameBuffer.setLength(0);
                lengthBuffer.setLength(0);
                char ch;
                // Read the image name until a separator ';' is encountered.
                while ((ch = (char) is.read()) != ';') {
                    nameBuffer.append(ch);
                }
                // Read the length of the image data.
                while ((ch = (char) is.read()) != ';') {
                    lengthBuffer.append(ch);
                }
                int length = Integer.parseInt(lengthBuffer.toString());
                // If this record is the one we want, load its data.
                if (imageName.equals(nameBuffer.toString())) {
                    imgData = new byte[length];
                    is.readFully(imgData, 0, length);
                    is.close();
                    break;
                }
                // Otherwise, skip the data for this record.
                is.skipBytes(length);
            }
        } catch (Exception e) {
            // Ignore any loading error.
        }
        Image result = Image.createImage(imgData, 0, imgData.length);
        return result;
    }

    /**
     * Loads the persistent flags (vibration, sound, ghosts) from the RMS record store.
     * <p>
     * It reads three booleans from record 1 of the "rms_ghosts" storage.
     * </p>
     */
    private static void loadFlags() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("rms_ghosts", false);
            byte[] record = rs.getRecord(1); // Flags are stored in record 1.
            ByteArrayInputStream bais = new ByteArrayInputStream(record);
            DataInputStream dis = new DataInputStream(bais);
            vibrationEnabled = dis.readBoolean();
            soundEnabled = dis.readBoolean();
            ghostsEnabled = dis.readBoolean();
            dis.close();
            rs.closeRecordStore();
        } catch (Exception e) { }
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception ignored) { }
        }
    }

    /**
     * Reads a matrix of shorts from the given DataInputStream.
     * <p>
     * The method first reads two shorts (width and height) and then reads width*height shorts.
     * </p>
     *
     * @param dis The DataInputStream from which to read.
     * @return A two-dimensional short array representing the matrix.
     * @throws Exception if an I/O error occurs.
     */
    private static short[][] readShortMatrix(DataInputStream dis) throws Exception {
        short width = dis.readShort();
        short height = dis.readShort();
        short[][] result = new short[width][height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                result[x][y] = dis.readShort();
            }
        }
        return result;
    }

    /**
     * Loads game data from the JAR file ("/bin.bin").
     * <p>
     * This file contains six matrices (short and byte) that are loaded into the
     * corresponding static fields in GameScreen.
     * </p>
     */
    public final void loadGameData() {
        try {
            InputStream is = getClass().getResourceAsStream("/bin.bin");
            DataInputStream dis = new DataInputStream(is);
            // Only load if not already loaded.
            if (GameScreen.tileData == null) {
                // The six matrices must be read in this exact order, matching their order in the
                // file.
                GameScreen.tileData = readShortMatrix(dis);
                GameScreen.spriteData = readByteMatrix(dis);
                GameScreen.playerFrames = readShortMatrix(dis);
                GameScreen.bonusSprites = readByteMatrix(dis);
                GameScreen.particleSprites = readByteMatrix(dis);
                GameScreen.imageIds = readByteMatrix(dis);
            }
            dis.close();
            is.close();
        } catch (Exception e) {
            // Ignore errors when loading game data.
        }
    }

    /**
     * Called when the midlet is being destroyed.
     * <p>
     * No action is needed here.
     * </p>
     *
     * @param unconditional True if the destruction is unconditional.
     */
    public final void destroyApp(boolean unconditional) { }

    /**
     * Called when the midlet is paused.
     * <p>
     * This implementation does nothing.
     * </p>
     */
    protected final void pauseApp() { }

    /**
     * Notifies the system that the midlet should be destroyed.
     */
    public final void quitGame() {
        notifyDestroyed();
    }

    /**
     * Displays a screen based on the given screen identifier.
     *
     * @param screenId The identifier of the screen to show.
     */
    public final void showScreen(int screenId) {
        // Clear any existing screen references.
        gameScreen = null;
        menuScreen = null;
        formScreen = null;
        scoreScreen = null;
        // Id 2 or anything above 4 matches no case: all references are still cleared and the
        // display stays as it was.
        switch (screenId) {
            case 0:
                gameScreen = new GameScreen(this);
                Display.getDisplay(this).setCurrent(gameScreen);
                break;
            case 1:
                menuScreen = new MenuCanvas(this);
                Display.getDisplay(this).setCurrent(menuScreen);
                break;
            case 3:
                scoreScreen = new ScoreCanvas(this);
                Display.getDisplay(this).setCurrent(scoreScreen);
                break;
            case 4:
                formScreen = new ResultForm(this);
                Display.getDisplay(this).setCurrent(formScreen);
                break;
        }
    }

    /**
     * Drops the help screen and shows the race screen (screen id 0) again.
     */
    public final void returnToRace() {
        formScreen = null;
        // showHelp never clears gameScreen, so this returns to the GameScreen shown before the
        // help screen.
        Display.getDisplay(this).setCurrent(gameScreen);
    }

    /**
     * Shows the help screen over the paused race.
     * <p>
     * This sets the fromRace flag in ResultForm, so its command returns to the race, and
     * switches to the help screen (screen id 4).
     * </p>
     */
    public final void showHelp() {
        ResultForm.fromRace = true;
        formId = 4;
        formScreen = new ResultForm(this);
        Display.getDisplay(this).setCurrent(formScreen);
    }

    /**
     * Called when the midlet is started.
     * <p>
     * On the first start, it shows screen id 1; subsequent starts are ignored.
     * </p>
     *
     * @throws MIDletStateChangeException if the state change fails.
     */
    protected final void startApp() throws MIDletStateChangeException {
        // startApp runs again when the midlet resumes from pause; the flag keeps the current
        // screen instead of going back to screen 1.
        if (firstStart) {
            showScreen(1);
            firstStart = false;
        }
    }

    /**
     * Opens (or creates) the persistent record store and checks whether it is empty.
     * <p>
     * If the record store is empty, this method creates the necessary records with default values.
     * </p>
     *
     * @return true if the record store was empty and had to be filled; false otherwise.
     */
    private static boolean createRecordStoreIfEmpty() {
        boolean created = false;
        RecordStore rs = null;
        try {
            // Open (or create) the record store.
            rs = RecordStore.openRecordStore("rms_ghosts", true);
            byte[] dummyData = new byte[13]; // Dummy data for each record.
            int numRecords = rs.getNumRecords();
            if (numRecords == 0) {
                created = true;
                // Add the initial record used for the flags.
                rs.addRecord(dummyData, 0, 1);
                dummyData[0] = 0;
                // Create 6 additional records with default data.
                for (int i = 0; i < 6; i++) {
                    rs.addRecord(dummyData, 0, 1);
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) { }
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception ignored) { }
        }
        return created;
    }

    /**
     * Saves game data to the RMS record store.
     * <p>
     * This writes the length of the bytes array, the two extra parameters (secondParam, then
     * thirdParam) and every tenth entry of the chars and bytes arrays.
     * Errors are caught and recorded in the global error flag.
     * </p>
     *
     * @param slot        The record slot.
     * @param chars       The array of character data to store.
     * @param bytes       The array of byte data to store.
     * @param thirdParam  An extra parameter (written into the record).
     * @param secondParam Another extra parameter (written into the record).
     */
    public static void saveGameData(int slot, char[] chars, byte[] bytes, int thirdParam, int secondParam) {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // Write the array length, secondParam, and thirdParam.
            dos.writeInt(bytes.length);
            // Order on disk is secondParam then thirdParam, the reverse of the argument order;
            // loadGhostTable reads them back into selectedIndex and bestTime in that order.
            dos.writeInt(secondParam);
            dos.writeInt(thirdParam);
            // Write the chars and bytes arrays at 10-unit intervals.
            for (int i = 0; i < chars.length; i += 10) {
                dos.writeChar(chars[i]);
                dos.writeByte(bytes[i]);
            }
            dos.flush();
            byte[] data = baos.toByteArray();
            rs = RecordStore.openRecordStore("rms_ghosts", false);
            // Save the data into the record corresponding to the slot (offset by 1 because record indices start at 1).
            rs.setRecord(slot + 1, data, 0, data.length);
            baos.close();
            rs.closeRecordStore();
        } catch (Exception e) {
            // In case of an error, set the global error flag and record the error message.
            errorFlag = true;
            // Cleared first so only the last save error is kept.
            errorMessage.setLength(0);
            if (GameScreen.labels != null) {
                // Label 6 is used as the message prefix, so the label section needs at least seven
                // entries.
                errorMessage.append(GameScreen.labels[6]);
            }
            errorMessage.append(e.toString());
        }
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception ignored) { }
        }
    }

    /**
     * Saves the current state of persistent flags (vibration, sound, ghosts) to the RMS.
     * <p>
     * Three boolean values are written into record 1 of the record store.
     * </p>
     */
    public static void saveFlags() {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(vibrationEnabled);
            dos.writeBoolean(soundEnabled);
            dos.writeBoolean(ghostsEnabled);
            dos.flush();
            byte[] data = baos.toByteArray();
            rs = RecordStore.openRecordStore("rms_ghosts", false);
            // setRecord replaces the whole record, so the one-byte placeholder becomes three
            // bytes.
            rs.setRecord(1, data, 0, data.length);
            baos.close();
            rs.closeRecordStore();
        } catch (Exception e) { }
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception ignored) { }
        }
    }
}
