package com.ralnonix;

/**
 * Claim flag of the service. The object itself is the monitor that claim() waits on
 * and release() notifies.
 */
public class ClaimObject{
    private boolean claimed;

    /**
     * Constructor
     * @param value is the initial claim state
     */
    public ClaimObject(boolean value){
        claimed=value;
    }
    /**
     * @return true if claimed, otherwise false
     */
    public boolean booleanValue(){
        return claimed;
    }
    /**
     * @param value is the new claim state
     */
    public void set(boolean value){
        claimed=value;
    }
}
