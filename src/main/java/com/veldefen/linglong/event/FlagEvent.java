package com.veldefen.linglong.event;

/**
 * An event with a boolean flag
 */
public class FlagEvent {

    /**
     * Public and mutable, so any holder of the event can change it.
     */
    public boolean flag;

    public FlagEvent(boolean flag) {
        this.flag = flag;
    }
}
