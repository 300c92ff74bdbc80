package com.caltelin.tabgame.model;

/**
 * One entry of the event's "sound" object: the key and the name of the sound file in the
 * sound folder (Constants.PATH_SOUND).
 */
public class Sound {
    private final String id;
    private final String file;

    public Sound(String id, String file) {
        this.id = id;
        this.file = file;
    }

    public String getFile() {
        return file;
    }

    @Override
    public String toString() {
        return id + ": " + file;
    }
}
