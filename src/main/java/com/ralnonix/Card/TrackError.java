package com.ralnonix.Card;

/**
 * Errors found in one track.
 */
public class TrackError{
    public boolean startSentinel, endSentinel, lrc;
    /**
     * The track's block is cut short by the end of the message.
     */
    public boolean other;

    /**
     * @return true if any error is set
     */
    public boolean isError(){
        return startSentinel || endSentinel || lrc || other;
    }
}
