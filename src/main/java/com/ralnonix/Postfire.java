package com.ralnonix;

import jpos.events.JposEvent;

/**
 * Postfire interface defines postfire method
 * Called after dispatch event successfully,
 */
public interface Postfire{
    /**
     * Postfire method
     * @param event will be used by postfire
     */
    public void postfire(JposEvent event);
}
