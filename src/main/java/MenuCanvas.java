/*
 * Runs the game's start-up sequence and main menu on a full-screen canvas. A background thread
 * started by the constructor loads texts and data, shows up to three optional splash images, then
 * shows the title picture for up to five seconds. It then polls every 50 ms. keyPressed only
 * records keys and flags, and the thread consumes them through handleAction or the back-key table,
 * so menu state changes happen on that thread. paint draws whichever screenState the thread has
 * set. When a menu choice clears running, the thread leaves the loop, releases the splash picture
 * and hands control to the owner according to pendingAction.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends FullCanvas
{
    /**
     * screenState picks what paint draws: -1 a blank screen, 0 a blank screen plus texts[2], 1 a
     * centred splash, 3 the title picture, 2 the menu. menuState is a row of menuTable and
     * titleIndex, and cursorIndex is an entry within that row.
     */
    int screenState, pendingAction, actionKey, cursorIndex, menuState, scrollOffset;
    /**
     * Cached at construction; paint uses these sizes, not the canvas's current ones.
     */
    int lineHeight, canvasWidth, canvasHeight;
    /**
     * keyPending is set by keyPressed on the event thread and cleared by the loader thread;
     * stateChanged is set by handleAction and cleared by the loop; running set to false ends the
     * menu loop.
     */
    boolean keyPending, stateChanged, running;
    /**
     * When set, entry 1 of menu row 0 (or, for hideEntryTwo, entry 1 of row 2) is stepped over by
     * LEFT and RIGHT.
     */
    public boolean hideEntryOne = false;
    public boolean hideEntryTwo = true;
    /**
     * Set by any key press; it ends the wait on the title picture early.
     */
    public static boolean skipRequested;
    /**
     * Static, so the numbered splash images are shown only by the first canvas whose loader runs.
     */
    public static boolean splashDone;
    public boolean backPressed = false;
    /**
     * splashImage holds the current splash or title picture; splashBuffer keeps the lowest 35
     * pixel rows of the title picture for drawBackdrop.
     */
    static Image splashImage, splashBuffer;
    public static Font font;
    public static String[] texts;
    public static byte[] trackTextIndex;
    /**
     * Per menuState, the texts index of the scrolling title, or -1 for none.
     */
    byte[] titleIndex;
    /**
     * Each row starts with its entry count, followed by the texts index of each entry, so entry i
     * is row[i + 1]. Rows 5 and 6 share the same two labels for on and off.
     */
    byte[][] menuTable;
    midlet owner;
    Thread loader;

    /**
     * Translates digit-key codes to the device's key code for a game action, so getGameAction
     * later sees a direction, FIRE or a game key. E.g. 52, the code of the 4 key, becomes
     * getKeyCode(LEFT). Any other code passes through unchanged.
     */
    public static int mapKey(int keyCode, Canvas canvas) {
        switch (keyCode) {
            case 50:
                keyCode = canvas.getKeyCode(1);
                break;
            case 52:
                keyCode = canvas.getKeyCode(2);
                break;
            case 53:
                keyCode = canvas.getKeyCode(8);
                break;
            case 54:
                keyCode = canvas.getKeyCode(5);
                break;
            case 55:
                keyCode = canvas.getKeyCode(10);
                break;
            case 56:
                keyCode = canvas.getKeyCode(6);
                break;
            case 57:
                keyCode = canvas.getKeyCode(9);
                break;
        }

        return keyCode;
    }

    public static void clearSplash() {
        MenuCanvas.splashImage = null;
    }

    static {
        MenuCanvas.font = Font.getDefaultFont();
        MenuCanvas.splashDone = false;
        MenuCanvas.skipRequested = false;
        MenuCanvas.splashImage = null;
        MenuCanvas.splashBuffer = null;
        MenuCanvas.texts = null;
        // These six indices match the entries of menuTable row 4, so trackTextIndex[trackNumber -
        // 1] names the entry that set trackNumber.
        MenuCanvas.trackTextIndex = new byte[] { 16, 17, 18, 19, 20, 21 };
    }

    /**
     * Runs on the event thread and only records state; the loader thread acts on it within about
     * 50 ms. A second press before then overwrites actionKey.
     */
    public final void keyPressed(final int key) {
        MenuCanvas.skipRequested = true;
    
        int keyCode = key;
    
        
        // -6, the left soft key, acts as FIRE.
        if (key == -6) {
            keyCode = this.getKeyCode(FIRE);
        }
    
        // -7, the right soft key, is flagged for the back table in the loader loop; it still goes
        // through getGameAction below.
        if (keyCode == -7) {
        	backPressed = true;
        }
    
        int mappedKey = MenuCanvas.mapKey(keyCode, this);
        int gameAction = -99999;
        // getGameAction throws on a code that is not a valid key, so the -99999 sentinel marks
        // keys that are ignored.
        try {
            gameAction = this.getGameAction(mappedKey);
        }
        catch (Exception ex) {}
    
        if (gameAction == -99999) {
            return;
        }
    
        // The mapped code is stored, so handleAction can derive the same game action from it
        // again.
        this.actionKey = mappedKey;
        this.keyPending = true;
    }

    /**
     * Sets up state and starts the loader thread, which does all further work; midlet.errorFlag is
     * cleared for the coming session.
     */
    public MenuCanvas(midlet midTela) {
        this.loader = null;
        this.running = true;
        this.stateChanged = true;
        this.keyPending = false;
        this.screenState = -1;
        this.cursorIndex = 0;
        this.menuState = 0;
        this.pendingAction = 0;
        this.titleIndex = new byte[] { -1, 0, 3, -1, 28, -1, -1 };
        this.menuTable = new byte[][] { { 6, 0, 3, 1, 4, 5, 15 }, { 3, 6, 7, 9 }, { 3, 10, 11, 9 }, { 4, 12, 13, 14, 9 }, { 7, 16, 17, 18, 19, 20, 21, 9 }, { 2, 30, 31 }, { 2, 30, 31 } };
        midlet.errorFlag = false;
        this.owner = midTela;
        // Rows are 1.4 font heights; a 12-pixel font gives 168 / 10 = 16.
        this.lineHeight = MenuCanvas.font.getHeight() * 14 / 10;
        this.canvasWidth = this.getWidth();
        this.canvasHeight = this.getHeight();
        // The thread's steps must run in this order: labels before any text is painted, then
        // splashes, title, menu loop, and finally the hand-off chosen by pendingAction.
        loader = new Thread() {
            public final void run() {
                initLabels();
                screenState = -1;
                repaint();
                serviceRepaints();
                midlet.probeRecordStore();
                // Each of /s0.png to /s2.png that loads is shown for up to 100 waits of 10 ms, and
                // one that fails to load is skipped. A key press ends the whole sequence, not just
                // the current image.
                if (!MenuCanvas.splashDone) {
                    for (int splashIndex = 0; splashIndex < 3; ++splashIndex) {
                        boolean splashDismissed = false;
                        MenuCanvas.splashImage = null;
                        try {
                            MenuCanvas.splashImage = Image.createImage("/s" + Integer.toString(splashIndex) + ".png");
                        }
                        catch (Exception ex) {}
                        if (MenuCanvas.splashImage != null) {
                            screenState = 1;
                            repaint();
                            serviceRepaints();
                            // keyPending is checked before each sleep, so a press is seen within
                            // about 10 ms.
                            for (int tick = 0; tick < 100; ++tick) {
                                if (keyPending) {
                                    keyPending = false;
                                    splashDismissed = true;
                                    break;
                                }
                                try {
                                    Thread.sleep(10L);
                                }
                                catch (Exception ex) {}
                            }
                        }
                        if (splashDismissed) {
                            break;
                        }
                    }
                }
                MenuCanvas.splashDone = true;
                screenState = -1;
                MenuCanvas.splashImage = null;
                repaint();
                serviceRepaints();
                try {
                    MenuCanvas.splashImage = Image.createImage("/splash.png");
                    if (MenuCanvas.splashBuffer == null) {
                        // The buffer is created once and reused by later canvases, so its width
                        // follows the first title picture loaded.
                        MenuCanvas.splashBuffer = Image.createImage(MenuCanvas.splashImage.getWidth(), 35);
                    }
                    // Anchor 36 is BOTTOM|LEFT, so the picture's bottom edge sits on the buffer's
                    // bottom edge and the buffer keeps the picture's lowest 35 pixel rows.
                    MenuCanvas.splashBuffer.getGraphics().drawImage(MenuCanvas.splashImage, 0, 35, 36);
                }
                catch (Exception ex) {}
                screenState = 3;
                repaint();
                serviceRepaints();
                // Waits up to 50 × 100 ms, five seconds, or until any key sets skipRequested.
                for (int tick = 0; tick < 50; ++tick) {
                    try {
                        Thread.sleep(100L);
                    }
                    catch (Exception ex) {}
                    if (MenuCanvas.skipRequested) {
                        break;
                    }
                }
                // Drops keys pressed during the splashes so they do not act on the first menu.
                keyPending = false;
                screenState = 2;
                while (running) {
                    try {
                        Thread.sleep(50L);
                    }
                    catch (Exception ex) {}
                    // Handled before keyPending and clears it, so a right-soft-key press never
                    // also runs handleAction.
                    if (MenuCanvas.this.backPressed) {
                        keyPending=false;
                        MenuCanvas.this.backPressed=false;
                        // the right soft key steps back to the parent menu
                    	switch (menuState) {
                        // Each case returns to the parent row with the cursor on the entry that
                        // opened it, e.g. row 6 was opened from entry 1 of row 2. Back in row 0
                        // does nothing. stateChanged is not set here, so the new row's title
                        // appears without sliding in.
                        case 5:
                            menuState = 2;
                            cursorIndex = 0;
                            break;

                        case 6:
                            menuState = 2;
                            cursorIndex = 1;
                            break;

                        case 1:
                            menuState = 0;
                            cursorIndex = 0;
                            break;

                        case 4:
                            menuState = 1;
                            cursorIndex = 0;
                            break;

                        case 2:
                            menuState = 0;
                            cursorIndex = 1;
                            break;

                        default:
                            break;
                    }
                        
                        
                    }
                
                    if (keyPending) {
                        handleAction();
                        keyPending = false;
                    }
                    // A new row restarts its title at -(width - 1), so all of it but one pixel
                    // lies left of the screen; a row whose titleIndex is -1 keeps the old offset.
                    if (stateChanged) {
                        stateChanged = false;
                        if (titleIndex[menuState] >= 0) {
                            scrollOffset = -MenuCanvas.font.stringWidth(MenuCanvas.texts[titleIndex[menuState]]) + 1;
                        }
                    }
                    repaint();
                    serviceRepaints();
                    // Slides the title 5 pixels right per pass until it reaches 0. E.g. a 60-pixel
                    // title starts at -59, and after 12 passes -59 + 60 = 1 is clamped to 0.
                    if (scrollOffset < 0) {
                        scrollOffset += 5;
                    }
                    scrollOffset = Math.min(0, scrollOffset);
                }
                // Screen 0 shows texts[2] while the next screen is prepared; the splash picture is
                // released first.
                screenState = 0;
                clearSplash();
                repaint();
                serviceRepaints();
                // pendingAction 1 quits, 2 opens screen 3 with raceFinished cleared and
                // ScoreCanvas.screenMode 0, and 3 opens screen 4 with the formId set by
                // handleAction; 0 does nothing.
                switch (pendingAction) {
                    case 1: {
                        try {
                            owner.quitGame();
                        }
                        catch (Exception ex) {}
                        break;
                    }
                    case 2: {
                        midlet.raceFinished = false;
                        ScoreCanvas.screenMode = 0;
                        owner.showScreen(3);
                        break;
                    }
                    case 3: {
                        owner.showScreen(4);
                        break;
                    }
                }
            }
        };
        loader.start();
    }

    /**
     * Runs first on the loader thread; texts must be loaded here before paint or handleAction
     * index into them. racerNames is filled from texts 22 to 25 only once, while it is still null.
     */
    public final void initLabels() {
        this.owner.loadTextResources();
        this.owner.loadGameData();
        if (ScoreCanvas.racerNames == null) {
            ScoreCanvas.racerNames = new String[] { MenuCanvas.texts[22], MenuCanvas.texts[23], MenuCanvas.texts[24], MenuCanvas.texts[25] };
        }
    }

    /**
     * Applies one key on the loader thread. LEFT and RIGHT move the cursor with wrap-around; FIRE
     * either changes menuState or sets pendingAction and clears running to end the loop.
     */
    public final void handleAction() {
        final int gameAction = this.getGameAction(this.actionKey);
        switch (gameAction) {
            case LEFT: {
            	
            	// Wraps to the last entry, e.g. in row 0, which has 6 entries, cursor 0 becomes 5.
            	cursorIndex--;
                if (cursorIndex < 0) {
                    cursorIndex = menuTable[menuState][0] - 1;
                }
                // The hidden entry is skipped by one more step, e.g. with hideEntryOne set, LEFT
                // from 2 lands on 0. Entry 1 is never the first or last entry of rows 0 and 2, so
                // the extra step never needs to wrap.
                if(hideEntryOne && menuState == 0 && cursorIndex == 1) {
                	this.cursorIndex--;
                }
                if(hideEntryTwo && menuState == 2 && cursorIndex == 1) {
                	this.cursorIndex--;
                }
                return;
            }
            case RIGHT: {
            	
                cursorIndex++;
                // Wraps past the last entry to 0; e.g. with hideEntryTwo set in row 2, RIGHT from
                // 0 steps to 1 and on to 2.
                if (cursorIndex > menuTable[menuState][0] - 1) {
                    cursorIndex = 0;
                }
                if(hideEntryOne && menuState == 0 && cursorIndex == 1) {
                	this.cursorIndex++;
                }
                if(hideEntryTwo && menuState == 2 && cursorIndex == 1) {
                	this.cursorIndex++;
                }
                return;
            }
            case FIRE: {
                // Marks the row as changed so the loop restarts the title slide-in; rows without a
                // title are unaffected.
                this.stateChanged = true;
                switch (this.menuState) {
                    default:
                        return;
                    case 0: {
                        switch (this.cursorIndex) {
                            default:
                                return;
                            case 0: {
                                this.menuState = 1;
                                this.cursorIndex = 0;
                                return;
                            }
                            case 1: {
                                this.menuState = 2;
                                this.cursorIndex = 0;
                                return;
                            }
                            case 2: {
                                // formId equals the texts index of the chosen label (1, 4 or
                                // 5), which ResultForm uses as its title.
                                midlet.formId = 1;
                                this.pendingAction = 3;
                                this.running = false;
                                return;
                            }
                            case 3: {
                                midlet.formId = 4;
                                this.pendingAction = 3;
                                this.running = false;
                                return;
                            }
                            case 4: {
                                midlet.formId = 5;
                                this.pendingAction = 3;
                                this.running = false;
                                return;
                            }
                            case 5: {
                                this.pendingAction = 1;
                                this.running = false;
                                return;
                            }
                        }
                    }
                    case 1: {
                        // The last entry of rows 1, 2 and 4 is texts[9]; choosing it returns to
                        // row 0.
                        if (this.cursorIndex == this.menuTable[this.menuState][0] - 1) {
                            this.cursorIndex = 0;
                            this.menuState = 0;
                            return;
                        }
                        switch (this.cursorIndex) {
                            case 0: {
                                // midlet.gameMode records which of the two entries was chosen, 0 or
                                // 1; ScoreCanvas uses it to pick its layout.
                                midlet.gameMode = 0;
                                break;
                            }
                            case 1: {
                                midlet.gameMode = 1;
                                break;
                            }
                        }
                        this.cursorIndex = 0;
                        this.menuState = 4;
                        return;
                    }
                    case 2: {
                        if (this.cursorIndex == this.menuTable[this.menuState][0] - 1) {
                            this.cursorIndex = 1;
                            this.menuState = 0;
                            return;
                        }
                        // Entry 0 opens row 5 for sound, the other non-back entry opens row 6 for
                        // vibration; the cursor starts on the current setting, 0 for on and 1 for
                        // off.
                        if (this.cursorIndex == 0) {
                            this.menuState = 5;
                            this.cursorIndex = 1;
                            if (midlet.soundEnabled) {
                                this.cursorIndex = 0;
                            }
                            return;
                        }
                        this.menuState = 6;
                        this.cursorIndex = 1;
                        if (midlet.vibrationEnabled) {
                            this.cursorIndex = 0;
                            return;
                        }
                        return;
                    }
                    case 4: {
                        if (this.cursorIndex == this.menuTable[this.menuState][0] - 1) {
                            this.cursorIndex = 0;
                            this.menuState = 0;
                            return;
                        }
                        // Entries 0..5 map to trackNumber 1..6. E.g. cursor 2 gives 3, and
                        // trackTextIndex[2] is 18, the same label as menuTable[4][3].
                        midlet.trackNumber = this.cursorIndex + 1;
                        this.pendingAction = 2;
                        this.running = false;
                        return;
                    }
                    case 5: {
                        switch (this.cursorIndex) {
                            case 0: {
                                midlet.soundEnabled = true;
                                break;
                            }
                            case 1: {
                                midlet.soundEnabled = false;
                                break;
                            }
                        }
                        // Saved at once; the cursor goes back to entry 0 of row 2, which opened
                        // this row.
                        midlet.saveFlags();
                        this.menuState = 2;
                        this.cursorIndex = 0;
                        return;
                    }
                    case 6: {
                        switch (this.cursorIndex) {
                            case 0: {
                                midlet.vibrationEnabled = true;
                                break;
                            }
                            case 1: {
                                midlet.vibrationEnabled = false;
                                break;
                            }
                        }
                        // Row 6 was opened from entry 1 of row 2, so the cursor returns there.
                        midlet.saveFlags();
                        this.menuState = 2;
                        this.cursorIndex = 1;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Draws only from fields set by the loader thread; the loop repaints the menu about every 50
     * ms, which also drives the title slide and the arrow blink.
     */
    public final void paint(final Graphics graphics) {
        graphics.setFont(MenuCanvas.font);
        switch (this.screenState) {
            case 0:
            case -1: {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
                if (this.screenState == 0 && MenuCanvas.texts != null && MenuCanvas.texts[2] != null) {
                    drawCenteredText(graphics, MenuCanvas.texts[2], MenuCanvas.font, this.canvasWidth, this.canvasHeight, this.lineHeight);
                    return;
                }
                break;
            }
            case 1: {
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
                // Anchor 3 is HCENTER|VCENTER, centring the splash on a white screen.
                graphics.drawImage(MenuCanvas.splashImage, this.canvasWidth / 2, this.canvasHeight / 2, 3);
                return;
            }
            case 3: {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
                graphics.drawImage(MenuCanvas.splashImage, 0, 0, 20);
                break;
            }
            case 2: {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
                graphics.drawImage(MenuCanvas.splashImage, 0, 0, 20);
                graphics.setColor(255, 255, 255);
                // Row 0 has no title; other rows draw theirs three rows above the bottom, shifted
                // left by scrollOffset.
                if (this.menuState > 0) {
                    graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
                    graphics.setColor(255, 255, 255);
                    if (this.titleIndex[this.menuState] >= 0) {
                        graphics.drawString(MenuCanvas.texts[this.titleIndex[this.menuState]], this.scrollOffset, this.canvasHeight - 3 * this.lineHeight, 20);
                    }
                }
                // Shows only the entry under the cursor, centred one row above the bottom.
                drawCenteredText(graphics, MenuCanvas.texts[this.menuTable[this.menuState][this.cursorIndex + 1]], MenuCanvas.font, this.canvasWidth, this.canvasHeight - this.lineHeight, this.lineHeight);
                // The arrows switch between red and yellow every 250 ms of wall-clock time.
                if (System.currentTimeMillis() % 500L < 250L) {
                    graphics.setColor(-65536);
                }
                else {
                    graphics.setColor(-256);
                }
                graphics.drawString("<", 5, this.canvasHeight - 3 * this.lineHeight / 2, 68);
                graphics.drawString(">", this.canvasWidth - 5, this.canvasHeight - 3 * this.lineHeight / 2, 72);
                graphics.setColor(-256);
                // Sub-rows label the right soft key with texts[9], which keyPressed treats as
                // back.
                if (this.menuState > 0) {
                    graphics.drawString(MenuCanvas.texts[9], this.canvasWidth, this.canvasHeight, 40);
                }
                break;
            }
        }
    }

    /**
     * Centres s in areaWidth with its baseline half a row above bottom. E.g. areaWidth 128 and
     * textWidth 40 give left 44, and the tail ends at 84. Text wider than the area starts at 0 and
     * runs off the right edge.
     */
    public static void drawCenteredText(final Graphics graphics, final String s, final Font font, final int areaWidth, final int bottom, final int rowHeight) {
        graphics.setColor(-65536);
        int textWidth = font.stringWidth(s);
        int left = Math.max((areaWidth - textWidth) / 2, 0);
        if (s.length() > 1) {
            // first character in red, the rest in yellow right-aligned to the text's end
            graphics.drawSubstring(s, 0, 1, left, bottom - rowHeight / 2, 68);
            graphics.setColor(-256);
            // Anchoring the tail at its right end, left + textWidth, joins it to the first
            // character without measuring that character.
            graphics.drawSubstring(s, 1, s.length() - 1, left + textWidth, bottom - rowHeight / 2, 72);
        }
        else {
            graphics.drawString(s, left, bottom - rowHeight / 2, 68);
        }
    }

    /**
     * Shared with ScoreCanvas: a black area with the title strip from splashBuffer along the top
     * and the bottom, and a grey frame between them. splashBuffer must already have been built by
     * MenuCanvas's loader.
     */
    public static void drawBackdrop(final Graphics graphics, int width, int height) {
        graphics.setClip(0, 0, width, height);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, width, height);
        // Anchor 36 is BOTTOM|LEFT: the first strip fills y 0 to 35, and the second ends at the
        // bottom edge.
        graphics.drawImage(MenuCanvas.splashBuffer, 0, 35, 36);
        graphics.drawImage(MenuCanvas.splashBuffer, 0, height, 36);
        graphics.setColor(128, 128, 128);
        // drawRect covers width + 1 by height + 1 pixels, hence the -1; the frame spans y 35 to
        // height - 35, e.g. 35 to 173 on a 208-pixel screen.
        width = width - 1;
        height -= 70;
        graphics.drawRect(0, 35, width, height);
        
    }
}
