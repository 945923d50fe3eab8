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
            Thread.sleep(time);
        }
        catch(InterruptedException e){
            // An interruption ends the sleep early and is kept, so the caller can see it.
            Thread.currentThread().interrupt();
        }
        catch(Exception e){
        }
    }
}
