package com.ralnonix;

import jpos.events.JposEvent;

/**
 * Prefire interface defines prefire method
 * Called before firing event, if return true, fire out,
 * or will not fire.
 */
public interface Prefire{
    /**
     * Prefire method
     * @param event will be used to decide following behaviour
     * @return if bool true, fire out, otherwise, it will not fire
     */
    public boolean prefire(JposEvent event);
}
