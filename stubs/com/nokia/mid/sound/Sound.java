package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound, which no registry serves. It plays nothing: each play
 * prints one line to standard output naming the tone's length in bytes, so a run shows which
 * tone the game asks for.
 */
public class Sound {

    public static final int FORMAT_TONE = 1;

    private byte[] data;

    /**
     * Both arguments are ignored here; the Nokia class builds a beep from them.
     */
    public Sound(int frequency, long duration) {
    }

    public void init(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loop) {
        System.out.println("Sound.play: tone of " + (data == null ? 0 : data.length) + " bytes");
    }

    public void stop() {
    }

    public void release() {
        data = null;
    }
}
