/*
 * Shows the pre-race and post-race score screen and decides whether a race starts. In mode 0 the
 * constructor loads the track's record and, before a race, builds the starting records in
 * GameScreen.entities. An animator thread then repaints every 100 ms and advances the shared
 * scrollX for the hint ticker, until a key clears running. Keys are handled on the event thread
 * and only set startRace and running; once its loop ends, the animator shows screen 0 when
 * startRace is set and screen 1 otherwise.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScoreCanvas extends FullCanvas
{
    public static String[] racerNames;
    int canvasHeight;
    int canvasWidth;
    /**
     * Rows are 1.1 font heights; a 12-pixel font gives 132 / 10 = 13.
     */
    int lineHeight = MenuCanvas.font.getHeight() * 11 / 10;
    /**
     * Static, so every ScoreCanvas shares one ticker position; drawScrollingText draws at
     * -scrollX.
     */
    public static int scrollX;
    Thread animator;
    public static int selectedIndex;
    public static int screenMode;
    /**
     * Templates for GameScreen.entities: baseRecord fills record 0, and altRecord fills the first
     * 14 columns of the other records.
     */
    int[] altRecord;
    int[] baseRecord;
    boolean running;
    public static int bestTime;
    /**
     * texts index of the hint ticker, or -1 for none; set by buildRecords.
     */
    int hintIndex;
    StringBuffer scoreBuffer;
    /**
     * bestTime as it was before the race, compared with bestTime after it.
     */
    public static int previousBest;
    public static int raceTime;
    /**
     * Set by a key when raceFinished is false; read by the animator after its loop.
     */
    boolean startRace;

    static {
        ScoreCanvas.racerNames = null;
        ScoreCanvas.selectedIndex = -1;
        ScoreCanvas.screenMode = 0;
        ScoreCanvas.bestTime = -1;
        ScoreCanvas.previousBest = -1;
        ScoreCanvas.raceTime = -1;
    }

    public ScoreCanvas(final midlet owner) {
        this.baseRecord = new int[] { -1, 0, 0, 50, 0, 0, 0, 0, 7, 0, 0, 0, 0, 0, 0, 0 };
        this.altRecord = new int[] { -1, 0, 0, 50, 33, 0, 100, 0, 8, 0, 0, 0, 0, 0, 0, 0 };
        this.startRace = false;
        this.hintIndex = -1;
        this.scoreBuffer = new StringBuffer("");
        this.running = true;
        this.animator = null;
        this.canvasWidth = this.getWidth();
        this.canvasHeight = this.getHeight();
        switch (ScoreCanvas.screenMode) {
            case 0: {
                // Reloads the record for the chosen track, both before and after a race.
                midlet.loadGhostTable(midlet.trackNumber, null, null, true);
                if (!midlet.raceFinished) {
                    // previousBest is copied from bestTime right after the load above.
                    ScoreCanvas.previousBest = ScoreCanvas.bestTime;
                }
                // Records are built only before a race; after it, GameScreen.entities is kept as
                // it is and paint lists its slots.
                if (!midlet.raceFinished) {
                    this.buildRecords();
                    break;
                }
                break;
            }
        }
        // Runs until a key clears running; because of the last wait of up to 100 ms, the screen
        // changes shortly after the key.
        this.animator = new Thread() {
            public final void run() {
                while (ScoreCanvas.this.running) {
                    try {
                        Thread.sleep(100L);
                    }
                    catch (Exception ex) {}
                    scrollX += 2;
                    repaint();
                    serviceRepaints();
                }
                // After the loop ends, startRace selects screen 0; otherwise screen 1 is shown.
                switch (ScoreCanvas.screenMode) {
                    case 0: {
                        if (ScoreCanvas.this.startRace) {
                            owner.showScreen(0);
                            break;
                        }
                        owner.showScreen(1);
                        break;
                    }
                }
            }
        };
        // Starts the ticker with its left edge at the right side of the screen.
        this.scrollX = -this.canvasWidth;
        this.animator.start();
    }

    /**
     * Handles the soft keys for the current screen mode.
     */
    private void handleSoftKey(int key) {
        switch (ScoreCanvas.screenMode) {
            case 0:
                // Both soft keys end the loop, but only the right one asks for screen 0, and only
                // when raceFinished is false. The corner labels drawn in paint follow the same rule.
                if( key == -7) {
                	if(!midlet.raceFinished)
                		  ScoreCanvas.this.startRace = true;
                	ScoreCanvas.this.running = false;
                }
            	ScoreCanvas.this.running = false;
                break;
            default:
                break;
        }
    }

    public final void keyPressed(final int n) {
    	// Soft keys are handled before getGameAction, which could otherwise map them to an action.
    	if(n == -7 || n == -6) {	
    		handleSoftKey(n);
    		return;
    	}	
    	
        switch (ScoreCanvas.screenMode) {
            default: {
                return;
            }
            case 0: {
                // getGameAction throws on an invalid code, so the sentinel drops such keys.
                int gameAction = -99999;
                try {
                    gameAction = this.getGameAction(n);
                }
                catch (Exception ex) {}
                if (gameAction == -99999) {
                    return;
                }
                // FIRE is the only other key that ends the screen, and it acts like the right soft
                // key.
                if (this.getGameAction(n) == FIRE) {
                    if (!midlet.raceFinished) {
                        ScoreCanvas.this.startRace = true;
                    }
                    ScoreCanvas.this.running = false;
                    return;
                }
                break;
            }
        }
    }

    protected final void paint(final Graphics graphics) {
        graphics.setFont(MenuCanvas.font);
        // The frame and strips come first, and all text is drawn over them.
        MenuCanvas.drawBackdrop(graphics, this.canvasWidth, this.canvasHeight);
        switch (ScoreCanvas.screenMode) {
            case 0: {
                graphics.setColor(-256);
                // rowCount is the number of rows centred in the framed area: 3, or 8 in gameMode 1
                // to make room for the racer list.
                int rowCount = 3;
                int top = 0;
                switch (midlet.gameMode) {
                    case 0: {
                        graphics.drawString(MenuCanvas.texts[6], 4, 2 + 0 * this.lineHeight, 20);
                        break;
                    }
                    case 1: {
                        graphics.drawString(MenuCanvas.texts[7], 4, 2 + 0 * this.lineHeight, 20);
                        rowCount += 5;
                        break;
                    }
                }
                graphics.setColor(-65536);
                // Track label, right-aligned in red; trackNumber must be 1 to 6 to index
                // trackTextIndex.
                graphics.drawString(MenuCanvas.texts[MenuCanvas.trackTextIndex[midlet.trackNumber - 1]], this.canvasWidth - 4, 2 + 0 * this.lineHeight, 24);
                // Centres rowCount rows between y 35 and height - 35. E.g. height 208, lineHeight
                // 13 and 3 rows give (138 - 39) / 2 = 49, so top is 84 and the first row is drawn
                // at 86.
                top = 35 + Math.max((this.canvasHeight - 70 - rowCount * this.lineHeight) / 2, 0);
                final int baseY = top + 0 * this.lineHeight / 2 + 2;
                int row = 0;
                graphics.setColor(-256);
                graphics.drawString(MenuCanvas.texts[43], 5, baseY + 0 * this.lineHeight, 20);
                this.scoreBuffer.setLength(0);
                graphics.setColor(-65536);
                if (ScoreCanvas.bestTime >= 0) {
                    this.scoreBuffer.append(Integer.toString(ScoreCanvas.bestTime));
                }
                else {
                    this.scoreBuffer.append("----");
                }
                graphics.drawString(this.scoreBuffer.toString(), this.canvasWidth - 5, baseY + 0 * this.lineHeight, 24);
                // The race-time row appears only after a race and pushes the later rows down.
                if (midlet.raceFinished) {
                    ++row;
                    graphics.setColor(-256);
                    graphics.drawString(MenuCanvas.texts[44], 5, baseY + 1 * this.lineHeight, 20);
                    this.scoreBuffer.setLength(0);
                    graphics.setColor(-65536);
                    this.scoreBuffer.append(Integer.toString(ScoreCanvas.raceTime));
                    graphics.drawString(this.scoreBuffer.toString(), this.canvasWidth - 5, baseY + 1 * this.lineHeight, 24);
                }
                ++row;
                thresholdNotice: {
                    // In effect, texts[45] shows when raceFinished is set and previousBest is negative
                    // or bestTime is below it.
                    if (midlet.raceFinished) {
                        if (ScoreCanvas.previousBest >= 0) {
                            if (ScoreCanvas.previousBest < 0 || ScoreCanvas.bestTime >= ScoreCanvas.previousBest) {
                                break thresholdNotice;
                            }
                        }
                        graphics.setColor(-65536);
                        graphics.drawString(MenuCanvas.texts[45], this.canvasWidth / 2, baseY + row * this.lineHeight, 17);
                        graphics.setColor(-256);
                        ++row;
                    }
                }
                // In gameMode 1 a header and one name per record follow. Slots 1 and 2 sit in the
                // left column and slots 3 and 4 in the right, all on the two rows under the
                // header.
                switch (midlet.gameMode) {
                    case 1: {
                        graphics.drawString(MenuCanvas.texts[46], this.canvasWidth / 2, baseY + row * this.lineHeight, 17);
                        graphics.setColor(-256);
                        for (int i = 0; i < GameScreen.entities.length; ++i) {
                            int x = 5;
                            int slot;
                            // slots above 2 go to the right column
                            if ((slot = GameScreen.entities[i][15]) > 2) {
                                slot -= 2;
                                x = this.canvasWidth / 2;
                            }
                            // entities[i][14] indexes racerNames, which holds four names.
                            graphics.drawString(ScoreCanvas.racerNames[GameScreen.entities[i][14]], x, baseY + (row + slot) * this.lineHeight, 20);
                        }
                        break;
                    }
                }
                // The hint and the error text use the same line and the same scrollX position.
                if (this.hintIndex >= 0) {
                    drawScrollingText(MenuCanvas.texts[this.hintIndex], this.canvasHeight - this.lineHeight - 35, graphics, MenuCanvas.font, this.canvasWidth);
                }
                if (midlet.raceFinished && midlet.errorFlag) {
                    drawScrollingText(midlet.errorMessage.toString(), this.canvasHeight - this.lineHeight - 35, graphics, MenuCanvas.font, this.canvasWidth);
                }
                // Soft-key labels in green: texts[41] bottom-left, and texts[42] bottom-right only
                // before a race, since only then does the right soft key start one.
                graphics.setColor(0, 255, 0);
                graphics.drawString(MenuCanvas.texts[41], 0, this.canvasHeight, 36);
                if (!midlet.raceFinished) {
                    graphics.drawString(MenuCanvas.texts[42], this.canvasWidth, this.canvasHeight, 40);
                    return;
                }
                break;
            }
        }
    }

    /**
     * Draws s from x = -scrollX, so it moves left 2 pixels per animator tick. Once scrollX passes
     * the text width, the text is off the left edge and restarts at the right. E.g. width 128 and
     * a 200-pixel text give (128 + 200) / 2 = 164 ticks, about 16 s, per pass.
     */
    private static void drawScrollingText(final String s, final int y, final Graphics graphics, final Font font, final int areaWidth) {
        final int stringWidth = font.stringWidth(s);
        graphics.setColor(-256);
        graphics.drawString(s, -ScoreCanvas.scrollX, y, 20);
        if (ScoreCanvas.scrollX > stringWidth) {
            ScoreCanvas.scrollX = -areaWidth;
        }
    }

    /**
     * gameMode 0 gives two rows, or one when bestTime is negative, with hint 67 or 64; gameMode
     * 1 gives four rows with hint 65.
     */
    private void buildRecords() {
        // Builds recordCount rows of 16 ints. Column 15 is a 1-based slot and, in gameMode 1,
        // column 14 is the racer name index.
        GameScreen.entities = null;
        int recordCount = 1;
        switch (midlet.gameMode) {
            case 0: {
                this.hintIndex = 67;
                recordCount = 2;
                if (ScoreCanvas.bestTime < 0) {
                    --recordCount;
                    this.hintIndex = 64;
                    break;
                }
                break;
            }
            case 1: {
                recordCount = 4;
                this.hintIndex = 65;
                break;
            }
        }
        GameScreen.entities = new int[recordCount][this.baseRecord.length];
        for (int i = 0; i < this.baseRecord.length; ++i) {
            GameScreen.entities[0][i] = this.baseRecord[i];
        }
        // Columns 14 and 15 are set before the copy, which only covers columns 0 to 13, so they
        // keep their values. E.g. in gameMode 1, record 2 gets column 3 = 50 and column 4 = 33 * 1
        // = 33, and record 3 gets 200 and 33.
        for (int j = 0; j < recordCount; ++j) {
            GameScreen.entities[j][15] = j + 1;
            if (midlet.gameMode == 1) {
                GameScreen.entities[j][14] = j;
            }
            if (j != 0) {
                for (int k = 0; k < 14; ++k) {
                    GameScreen.entities[j][k] = this.altRecord[k];
                }
                if (j % 2 == 1) {
                    GameScreen.entities[j][3] = 200;
                }
                else {
                    GameScreen.entities[j][3] = 50;
                }
                GameScreen.entities[j][4] = 33 * (j / 2);
                
            }
        }
    }

}
