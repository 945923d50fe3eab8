package com.ralnonix;

/**
 * Static function class
 */
class Sleep{
    /**
     * This function called when you want to let a thread sleep a while.
     * @param time
     */
    public static void For(int time){
        try{
            // An interruption is swallowed, so the sleep may end early without notice.
            Thread.sleep(time);
        }
        catch(Exception e){
        }
    }
}
