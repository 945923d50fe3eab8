package com.ralnonix.connector;

/**
 * The reader's transport: what JConnector needs of a device. jpos.xml's connector property
 * names the class, which JConnector loads and opens.
 */
public interface Transport{
    /**
     * Open the device
     * @param conn is told of each message the reader has ready (received) and of each status
     * change (StatusUpdated)
     * @return true if opened, otherwise false
     */
    public boolean open(JConnector conn);
    /**
     * Close the device
     */
    public void close();
    /**
     * Write data to the device
     * @return the count written, 0 or less on failure
     */
    public int write(byte[] data, int timeout);
    /**
     * Take the next message from the reader
     * @return the message, or null when none is ready
     */
    public byte[] take();
    /**
     * Hand a control code to the device
     */
    public int ioctrl(int code, int value);
    /**
     * @return the transport type, 4 for serial
     */
    public int getType();
    /**
     * @return the transport name
     */
    public String getTypeName();
}
