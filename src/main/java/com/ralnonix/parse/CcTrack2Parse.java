package com.ralnonix.parse;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser of a financial card's track 2: ';', the account number, '=', the expiration date YYMM,
 * the service code, discretionary data, '?'.
 */
public class CcTrack2Parse{
    private static final Pattern FORMAT=Pattern.compile(";([0-9]{1,19})=([0-9]{4})([0-9]{3})([^?]*)\\?");
    public byte[] account, expirationDate, serviceCode, discretionaryData;

    /**
     * Parse the track
     * @param track is the track as read: start sentinel, characters, end sentinel, LRC
     * @return false if the track doesn't have this form
     */
    public boolean parse(byte[] track){
        Matcher m=FORMAT.matcher(new String(track, StandardCharsets.ISO_8859_1));
        if(!m.lookingAt())
            return false;
        account=m.group(1).getBytes(StandardCharsets.ISO_8859_1);
        expirationDate=m.group(2).getBytes(StandardCharsets.ISO_8859_1);
        serviceCode=m.group(3).getBytes(StandardCharsets.ISO_8859_1);
        discretionaryData=m.group(4).getBytes(StandardCharsets.ISO_8859_1);
        return true;
    }
}
