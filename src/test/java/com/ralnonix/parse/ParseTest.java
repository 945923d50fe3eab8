/*
 * Checks that each parser rejects a string breaking one rule of its pattern.
 */
package com.ralnonix.parse;

import static org.junit.Assert.*;

import org.junit.Test;

public class ParseTest{
    @Test
    public void otherFormsAreRefused(){
        // Format code A, no '^' after the name, and five digits where seven are needed.
        for(String t: new String[]{"%A4111^DOE/J^2512101?x", "%B4111^DOE/J2512101?x", "%B4111^DOE/J^25121?x"})
            assertFalse(t, new CcTrack1Parse().parse(t.getBytes()));
        for(String t: new String[]{";41112512101?x", ";4111=25121?x"})
            assertFalse(t, new CcTrack2Parse().parse(t.getBytes()));
    }
}
