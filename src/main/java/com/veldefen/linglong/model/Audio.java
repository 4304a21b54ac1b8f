/*
 * Holds one audio file name, together with an id and a playing flag that are set by the client. It
 * is Serializable, so instances can be written out with Java serialization.
 */
package com.veldefen.linglong.model;

import java.io.Serializable;

/**
 * id and isPlaying are set by the client.
 */
public class Audio implements Serializable {
    private int id;
    private String filename;
    private boolean isPlaying;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFilename() {
        return filename;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    /**
     * Setter paired with the isPlaying getter; the flag belongs only to the client.
     */
    public void setIsPlaying(boolean isPlaying) {
        this.isPlaying = isPlaying;
    }
}
