package com.ralnonix.connector;

/**
 * Listener of the reader's connection status.
 */
public interface ConnectorListener{
    /**
     * Called when the reader is removed or connected again.
     * @param status is 0 when the reader is removed, 1 when it is connected
     */
    public void StatusUpdated(int status);
}
