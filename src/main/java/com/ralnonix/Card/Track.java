package com.ralnonix.Card;

/**
 * One track of a card, as read: start sentinel, characters, end sentinel, LRC.
 * @see Card
 */
public class Track{
    public byte[] data;
    /**
     * The track holds data.
     */
    public boolean isExist;
    /**
     * Each character is in the track's character set.
     */
    public boolean isDecoded=true;
    public TrackError error=new TrackError();

    /**
     * Constructor, checks the track's framing and characters
     * @param number is the track number, 1 to 4
     * @param data is the track as read
     */
    Track(int number, byte[] data){
        this.data=data;
        isExist=data.length>0;
        if(!isExist)
            return;
        int offset=offset(number);
        boolean sixBit=(offset==0x20);
        for(byte b: data)
            isDecoded&=(b>=offset && b<=offset+(sixBit? 0x3F: 0x0F));
        error.startSentinel=data[0]!=(sixBit? '%': ';');
        int last=data.length-1;
        error.endSentinel=last<1 || data[last-1]!='?';
        error.lrc=!error.endSentinel && data[last]!=lrc(number, data, last);
    }

    /**
     * LRC of a track's characters
     * @param number is the track number, 1 to 4
     * @param data holds the characters from the start sentinel to the end sentinel
     * @param count is how many characters of data it covers
     * @return the LRC character
     */
    public static byte lrc(int number, byte[] data, int count){
        int offset=offset(number);
        int code=0;
        for(int i=0; i<count; i++)
            code^=data[i]-offset;
        return (byte)(code+offset);
    }
    /**
     * @return the character code offset: 0x20 for the 6-bit tracks 1 and 4, 0x30 for 2 and 3
     */
    private static int offset(int number){
        return (number!=2 && number!=3)? 0x20: 0x30;
    }
}
