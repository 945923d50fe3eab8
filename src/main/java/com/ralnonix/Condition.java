package com.ralnonix;

/**
 * Condition interface
 */
public interface Condition{

    /**
     * Is the receiver ready for the next event to be fired?
     * @return true if ready, otherwise false
     */
    public boolean isReady();
}
