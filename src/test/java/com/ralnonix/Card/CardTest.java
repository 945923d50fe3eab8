package com.ralnonix.Card;

import static org.junit.Assert.*;

import org.junit.Test;

public class CardTest{
    static Card parsed(boolean ok, String message){
        Card card=new Card();
        assertEquals(message, ok, card.parseTrack(message.getBytes()));
        return card;
    }

    @Test
    public void goodTracksPass(){
        // ";123?" has the 4-bit LRC '4', "%A?" the 6-bit LRC '['
        Card card=parsed(true, "\u0001\u0004%A?[\u0002\u0006;123?4\u0004\u0004%A?[");
        for(int i: new int[]{0, 1, 3}){
            assertFalse(card.tracks[i].error.isError());
            assertTrue(card.tracks[i].isExist && card.tracks[i].isDecoded);
        }
        assertNull(card.tracks[2]);
    }

    @Test
    public void eachFaultIsFlagged(){
        assertTrue(parsed(true, "\u0002\u0006%123?4").tracks[1].error.startSentinel);
        assertTrue(parsed(true, "\u0002\u0006;1234?").tracks[1].error.endSentinel);
        TrackError lrc=parsed(true, "\u0002\u0006;123?5").tracks[1].error;
        assertTrue(lrc.lrc && !lrc.startSentinel && !lrc.endSentinel && !lrc.other);
        assertFalse(parsed(true, "\u0002\u0006;1A3?4").tracks[1].isDecoded);
        assertTrue(parsed(false, "\u0002\u0009;123?4").tracks[1].error.other);
        parsed(false, "\u0005\u0001x");
    }
}
