/*
 * Stand-in for the phone's sound device (Nokia's com.nokia.mid.sound API), which no package
 * registry serves. It keeps only the members SoundPlayer calls and plays nothing: it just keeps
 * the state a real device would report.
 */
package com.nokia.mid.sound;

public class Sound {
    private int state = 3;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        state = 1;
    }

    public void play(int loop) {
        state = 0;
    }

    public void stop() {
        state = 1;
    }

    /** 0 while playing, 1 when stopped (SoundPlayer retries play while it reads 1), 3 before init. */
    public int getState() {
        return state;
    }
}
