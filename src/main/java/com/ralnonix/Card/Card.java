package com.ralnonix.Card;

import java.util.Arrays;

/**
 * One message read from the reader, split into tracks.
 * <p>
 * Message format: for each track with data, its number (1 to 4), a length byte, then that many
 * bytes, the track as read: start sentinel, characters, end sentinel '?', LRC.
 * Track 1 uses 6-bit characters (0x20 to 0x5F, start sentinel '%'); tracks 2 and 3 use 4-bit
 * characters (0x30 to 0x3F, start sentinel ';'). Track 4 is checked as track 1 is.
 * The LRC is the character after the end sentinel: its code is the XOR of the codes of every
 * character from the start sentinel to the end sentinel (a character's code is its value less
 * 0x20 for 6-bit, less 0x30 for 4-bit), plus that same offset.
 */
public class Card{
    /**
     * Tracks 1 to 4 at index 0 to 3, null for a track the message doesn't hold.
     */
    public Track[] tracks=new Track[4];

    /**
     * Split a message into tracks
     * @param message is one message from the reader
     * @return false if the message is malformed
     */
    public boolean parseTrack(byte[] message){
        int i=0;
        while(i<message.length){
            int number=message[i];
            if(number<1 || number>4)
                return false;
            int from=Math.min(i+2, message.length);
            // a block without its length byte is cut short as well
            int end=(i+1<message.length)? from+(message[i+1]&0xFF): from+1;
            Track t=new Track(number, Arrays.copyOfRange(message, from, Math.min(end, message.length)));
            tracks[number-1]=t;
            if(end>message.length){
                t.error.other=true;
                return false;
            }
            i=end;
        }
        return true;
    }
}
