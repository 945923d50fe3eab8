package com.ralnonix;

/**
 * Interface defines notify method
 */
public interface Notifior{
    /**
     * source type enumerator,
     * INPUT means input issue,
     * OUTPUT means have sent cmd,
     */
    public final static int INPUT=0, OUTPUT=1;
    /**
     * Notify method
     * @param src is source of status
     * @param status is status value
     * @param id is the data buffer, or null
     */
    public void notify(int src, int status, byte[] id);
}
