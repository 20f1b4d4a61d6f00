package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Replacement for the Nokia UI API's FullCanvas, which no registry serves: a Canvas that puts
 * itself in full-screen mode, so the whole screen is drawn by the game and the soft keys reach
 * keyPressed as -6 and -7.
 */
public abstract class FullCanvas extends Canvas {

    /**
     * Commands stay allowed here; Nokia's FullCanvas throws IllegalStateException from addCommand.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
