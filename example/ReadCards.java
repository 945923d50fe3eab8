/*
 * Opens the reader by logical name, claims it, enables the device and data events, then blocks
 * until COUNT data or error events have arrived, and releases and closes it. Each listener prints
 * what it got, sets DataEventEnabled again so the next card can be delivered, and adds one
 * semaphore permit.
 */
import java.util.concurrent.Semaphore;

import jpos.JposException;
import jpos.MSR;

/**
 * Example application: reads cards through jpos.MSR and prints each one.
 * Usage: ReadCards COUNT [LOGICAL_NAME]; it ends after COUNT data and error events.
 */
public class ReadCards{
    public static void main(String[] args) throws Exception{
        // COUNT is required, so a missing or non-numeric first argument throws before anything is
        // opened.
        int count=Integer.parseInt(args[0]);
        MSR msr=new MSR();
        // Starts with no permits, so acquire(count) waits for exactly count released events.
        Semaphore events=new Semaphore(0);
        msr.addDataListener(e -> {
            try{
                System.out.println("card: track1=" + new String(msr.getTrack1Data())
                        + " track2=" + new String(msr.getTrack2Data())
                        + " track3=" + new String(msr.getTrack3Data()));
                System.out.println("  account=" + msr.getAccountNumber()
                        + " expires=" + msr.getExpirationDate()
                        + " service=" + msr.getServiceCode());
                System.out.println("  title=" + msr.getTitle() + " first=" + msr.getFirstName()
                        + " middle=" + msr.getMiddleInitial() + " surname=" + msr.getSurname()
                        + " suffix=" + msr.getSuffix());
                msr.setDataEventEnabled(true);
            }catch(JposException ex){
                System.out.println("  " + ex);
            }
            // Outside the try, so an event still counts when a getter throws.
            events.release();
        });
        msr.addErrorListener(e -> {
            System.out.println("error: code=" + e.getErrorCode()
                    + " extended=" + e.getErrorCodeExtended() + " locus=" + e.getErrorLocus());
            try{
                msr.setDataEventEnabled(true);
            }catch(JposException ex){
                System.out.println("  " + ex);
            }
            events.release();
        });
        // Without a second argument it uses "MinimagMSR", the same logical name the tests use.
        msr.open(args.length>1? args[1]: "MinimagMSR");
        msr.claim(1000);
        msr.setDeviceEnabled(true);
        msr.setDataEventEnabled(true);
        // Blocks until each awaited event has released a permit; a COUNT of 0 returns at once.
        events.acquire(count);
        msr.release();
        msr.close();
    }
}
