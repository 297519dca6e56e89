/*
 * Event message that pairs a kind from Type with an untyped payload; the kind defaults to
 * UPDATE_LOAD_STATE.
 */
package com.solratia.smusic.bean;

public class MEven {
    public Type type = Type.UPDATE_LOAD_STATE;
    public Object object;

    public static enum Type {
        UPDATE_LOAD_STATE,
        UPDATE_PLAY_TIME,
        DOWN_PROGRESS,
        CONTROLL_PLAYER;
    }
}
