package com.ralnonix;

import jpos.events.DataEvent;
import jpos.util.tracing.Tracer;

/**
 * Data Event for Ralnonix
 */
public class DataEventMsr extends DataEvent{
    /**
     * track 1 data
     */
    protected byte[] track1;
    /**
     * track 2 data
     */
    protected byte[] track2;
    /**
     * track 3 data
     */
    protected byte[] track3;
    /**
     * track 4 data
     */
    protected byte[] track4;

    /**
     * Constructor
     * @param source is the event initiator
     * @param t1 is the track 1 data or null
     * @param t2 is the track 2 data or null
     * @param t3 is the track 3 data or null
     * @param t4 is the track 4 data or null
     */
    public DataEventMsr(Object source, byte[] t1, byte[] t2, byte[] t3, byte[] t4) {
       // Track lengths are computed before the arrays are stored, so status is set even when a
       // track is null.
       super(source, 0);
       // A null track counts as length 0, so its byte in the status is 0.
       int l1=t1==null?0:t1.length;
       int l2=t2==null?0:t2.length;
       int l3=t3==null?0:t3.length;
       int l4=t4==null?0:t4.length;
       setStatus(l1, l2, l3, l4);
       Tracer.getInstance().println("t1 len="+l1+", t2 len"+l2+", t3 len"+l3+", t4 len"+l4);
       track1=t1;
       track2=t2;
       track3=t3;
       track4=t4;
    }

    /**
     * getter of track 1 data
     * @return track data or null
     */
    public byte[] getTrack1(){
        return track1;
    }
    /**
     * getter of track 2 data
     * @return track data or null
     */
    public byte[] getTrack2(){
        return track2;
    }
    /**
     * getter of track 3 data
     * @return track data or null
     */
    public byte[] getTrack3(){
        return track3;
    }
    /**
     * getter of track 4 data
     * @return track data or null
     */
    public byte[] getTrack4(){
        return track4;
    }
    /**
     * Packs the four track lengths into the status, one byte per track.
     */
    public void setStatus(int l1, int l2, int l3, int l4){
        // Track 1 is in the low byte and track 4 in the high byte. For example, lengths 76, 37, 0,
        // 0 give 76 + 37*256 = 9548. Each length is expected to be 0..255 so that it stays in its
        // own byte.
        status=l1+(l2<<8)+(l3<<16)+(l4<<24);
    }
}
