/*
 * Drives the service through jpos.MSR under the logical name MinimagMSR, with StubReader as the
 * reader, and inspects the stub's mode and S settings through StubReader.current(). Data and error
 * events from both listeners go into one queue, which next() polls for up to 5 s, returning null
 * on timeout. A test chooses a firmware by setting stub.firmware before open, and the stub answers
 * the version query with that text.
 */
package com.ralnonix;

import static org.junit.Assert.*;

import com.ralnonix.stub.StubReader;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.JposConst;
import jpos.JposException;
import jpos.MSR;
import jpos.MSRConst;
import jpos.config.simple.SimpleEntry;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The service's jobs through jpos.MSR, as an application uses it, with the stand-in reader.
 */
public class MsrTest{
    static final String NAME="MinimagMSR";
    /**
     * Neither track holds a character after '?', so StubReader.message appends each track's LRC
     * computed with Track.lrc.
     */
    static final String T1="%B4111111111111111^SMITH JR/JOHN Q.MR^2512101123456?", T2=";4111111111111111=25121011234?";
    static final String CARD=T1+"|"+T2+"|;9876543210?";

    MSR msr=new MSR();
    BlockingQueue<JposEvent> events=new LinkedBlockingQueue<JposEvent>();

    @Before
    public void listen(){
        msr.addDataListener(events::add);
        msr.addErrorListener(events::add);
    }
    @After
    public void close() throws JposException{
        // Some tests close the device themselves, so closing is skipped when it is already closed.
        if(msr.getState()!=JposConst.JPOS_S_CLOSED)
            msr.close();
        // Clearing the property makes the next test see the default firmware V1.69.
        System.clearProperty("stub.firmware");
    }
    void start() throws JposException{
        msr.open(NAME);
        msr.claim(1000);
        msr.setDeviceEnabled(true);
        msr.setDataEventEnabled(true);
    }
    JposEvent next() throws InterruptedException{
        return events.poll(5, TimeUnit.SECONDS);
    }
    void awaitQueuedCard() throws Exception{
        // Polls up to 250 times at 20 ms, about 5 s, for the stub's message to reach the queue.
        for(int i=0; i<250 && msr.getDataCount()==0; i++)
            Thread.sleep(20);
        assertEquals(1, msr.getDataCount());
    }
    static String text(byte[] b){
        return new String(b);
    }

    @Test
    public void opensByLogicalName() throws Exception{
        msr.open(NAME);
        assertEquals(JposConst.JPOS_S_IDLE, msr.getState());
        // The default firmware text from the stub's version reply appears as the physical device
        // description.
        assertEquals("V1.69", msr.getPhysicalDeviceDescription());
        assertTrue(msr.getDeviceServiceDescription().endsWith("stand-in reader"));
    }

    @Test
    public void openWithoutConnectorFails(){
        // An empty SimpleEntry names no connector, so open fails with JPOS_E_EXTENDED.
        JposException e=assertThrows(JposException.class, () -> new MinimagService(new SimpleEntry()).open(NAME, null));
        assertEquals(JposConst.JPOS_E_EXTENDED, e.getErrorCode());
    }

    @Test
    public void claimAndRelease() throws Exception{
        msr.open(NAME);
        msr.claim(1000);
        assertEquals('1', StubReader.current().mode);
        // While the device is claimed, a claim with a zero timeout fails with JPOS_E_TIMEOUT
        // instead of waiting.
        assertEquals(JposConst.JPOS_E_TIMEOUT, assertThrows(JposException.class, () -> msr.claim(0)).getErrorCode());
        // This claim waits on another thread and can only succeed once release at the next step
        // frees the device.
        FutureTask<Void> waiting=new FutureTask<Void>(() -> { msr.claim(5000); return null; });
        new Thread(waiting).start();
        Thread.sleep(200);
        msr.release();
        waiting.get(10, TimeUnit.SECONDS);
        assertTrue(msr.getClaimed());
        msr.release();
        // Release sends M 1 '0', taking the stub out of OPOS mode.
        assertEquals('0', StubReader.current().mode);
    }

    @Test
    public void readerUnpluggedAndPluggedAgain() throws Exception{
        // from 1.69 on, setDecodeData restarts reading after the plug; below, StatusUpdated does
        for(String version: new String[]{"V1.69", "V1.68"}){
            System.setProperty("stub.firmware", version);
            start();
            // The stub waits 200 ms, sets mode to '0' and reports status 0; the device then
            // reports JPOS_S_ERROR.
            StubReader.input("unplug");
            assertEquals(JposConst.JPOS_S_ERROR, msr.getState());
            StubReader.input("plug");
            assertEquals(JposConst.JPOS_S_IDLE, msr.getState());
            // The stub sends swipes only outside mode '0', and unplug reset the mode, so this
            // DataEvent arrives only if the service re-entered OPOS mode after the plug.
            StubReader.input(CARD);
            assertTrue(version, next() instanceof DataEvent);
            msr.close();
        }
    }

    @Test
    public void decodeDataOffNeedsFirmware169() throws Exception{
        start();
        // Raw mode is mode '2'; the stub sends the same characters there, so a DataEvent still
        // follows.
        msr.setDecodeData(false);
        assertEquals('2', StubReader.current().mode);
        assertFalse(msr.getParseDecodeData());
        StubReader.input(CARD);
        assertTrue(next() instanceof DataEvent);
        msr.close();

        System.setProperty("stub.firmware", "V1.66");
        start();
        // Firmware V1.66 refuses raw mode with JPOS_E_ILLEGAL.
        assertEquals(JposConst.JPOS_E_ILLEGAL, assertThrows(JposException.class, () -> msr.setDecodeData(false)).getErrorCode());
    }

    @Test
    public void firmwareVersionsConfigureTheirOwnWay() throws Exception{
        // version, settings after claim; release leaves OPOS mode and, from 1.66 on, ALT mode
        String[][] cases={{"V1.30", "{25=1, 122=1}"}, {"V1.66", "{25=9, 36=0, 122=1}"}, {"V1.68", "{25=9, 122=1}"}};
        for(String[] c: cases){
            System.setProperty("stub.firmware", c[0]);
            msr.open(NAME);
            msr.claim(1000);
            StubReader reader=StubReader.current();
            assertEquals(c[0], c[1], reader.settings.toString());
            assertEquals('1', reader.mode);
            msr.release();
            assertEquals('0', reader.mode);
            assertEquals("1", reader.settings.get(25));
            msr.close();
        }
        System.setProperty("stub.firmware", "V1.20");
        msr.open(NAME);
        // V1.20 is refused at claim, and the device stays unclaimed.
        assertThrows(JposException.class, () -> msr.claim(1000));
        assertFalse(msr.getClaimed());
    }

    @Test
    public void readsCards() throws Exception{
        start();
        // Only tracks 1 and 2 are read, so track 3 comes back empty although CARD holds it.
        msr.setTracksToRead(MSRConst.MSR_TR_1_2);
        StubReader.input(CARD);
        DataEvent e=(DataEvent)next();
        // Track 1 length goes in the low byte and track 2 length in the next byte, sentinels
        // excluded: T1 has 52 characters and T2 has 30, so 50 + (28 << 8) = 7218.
        assertEquals((T1.length()-2)+((T2.length()-2)<<8), e.getStatus());
        assertEquals(T1.substring(1, T1.length()-1), text(msr.getTrack1Data()));
        assertEquals(T2.substring(1, T2.length()-1), text(msr.getTrack2Data()));
        assertEquals(0, msr.getTrack3Data().length);

        // the next card waits in the queue until DataEventEnabled is set again
        StubReader.input(CARD);
        awaitQueuedCard();
        // While DataEventEnabled is false, the queued card produces no event within 300 ms.
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
        msr.setTransmitSentinels(true);
        msr.setDataEventEnabled(true);
        assertTrue(next() instanceof DataEvent);
        // With TransmitSentinels set, track 1 keeps '%' and '?', but not the appended LRC.
        assertEquals(T1, text(msr.getTrack1Data()));

        StubReader.input(CARD);
        awaitQueuedCard();
        // clearInput drops the queued card, so re-enabling data events delivers nothing.
        msr.clearInput();
        assertEquals(0, msr.getDataCount());
        msr.setDataEventEnabled(true);
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));

        msr.setAutoDisable(true);
        StubReader.input(CARD);
        assertTrue(next() instanceof DataEvent);
        // With AutoDisable, delivering the card turns DeviceEnabled off.
        assertFalse(msr.getDeviceEnabled());
    }

    @Test
    public void badReadGivesErrorEvent() throws Exception{
        start();
        // Track 1's field is empty, and 'X' is taken as track 2's LRC because it is the one
        // character after '?'.
        StubReader.input("|"+T2+"X");    // X can't be a track 2 LRC
        ErrorEvent e=(ErrorEvent)next();
        assertEquals(JposConst.JPOS_EL_INPUT, e.getErrorLocus());
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));

        // track by track, and the application asks for the data all the same
        msr.addErrorListener(err -> err.setErrorResponse(JposConst.JPOS_ER_CONTINUEINPUT));
        msr.setErrorReportingType(MSRConst.MSR_ERT_TRACK);
        msr.setDataEventEnabled(true);
        StubReader.input(T1+"|"+T2+"X");
        e=(ErrorEvent)next();
        assertEquals(JposConst.JPOS_EL_INPUT_DATA, e.getErrorLocus());
        // The byte above the lowest in the error code carries track 2's status, here an LRC error.
        assertEquals(MSRConst.JPOS_EMSR_LRC, (e.getErrorCode()>>8)&0xFF);
        assertTrue(next() instanceof DataEvent);
        assertEquals(T1.substring(1, T1.length()-1), text(msr.getTrack1Data()));
        // After the good track's DataEvent, an input-level error event follows.
        assertEquals(JposConst.JPOS_EL_INPUT, ((ErrorEvent)next()).getErrorLocus());
    }

    @Test
    public void parsesCardFields() throws Exception{
        start();
        StubReader.input(CARD);
        next();
        assertEquals("4111111111111111 2512 101 123456 1234", msr.getAccountNumber()+" "+msr.getExpirationDate()+" "
                +msr.getServiceCode()+" "+text(msr.getTrack1DiscretionaryData())+" "+text(msr.getTrack2DiscretionaryData()));
        // "SMITH JR/JOHN Q.MR" splits into title MR, first JOHN, middle Q, surname SMITH and
        // suffix JR.
        assertEquals("MR JOHN Q SMITH JR", msr.getTitle()+" "+msr.getFirstName()+" "+msr.getMiddleInitial()+" "
                +msr.getSurname()+" "+msr.getSuffix());

        msr.setParseDecodeData(false);
        msr.setDataEventEnabled(true);
        StubReader.input(CARD);
        next();
        // With ParseDecodeData off, the parsed fields come back as empty strings.
        assertEquals("", msr.getAccountNumber()+msr.getSurname()+msr.getServiceCode());
    }

    @Test
    public void nameWithoutSlashIsReadFromTheRight(){
        MinimagService service=new MinimagService(null);
        service.nameParse("JOHN Q SMITH JR");
        assertEquals("JOHN Q SMITH JR", service.firstName+" "+service.middleInitial+" "+service.surname+" "+service.suffix);
        service.nameParse("SMITH");
        // A single word lands in exactly one of first name and surname.
        assertEquals("SMITH", service.firstName+service.surname);
    }
}
