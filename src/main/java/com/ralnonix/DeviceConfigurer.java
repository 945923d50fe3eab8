package com.ralnonix;

import com.ralnonix.connector.JConnector;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jpos.util.tracing.Tracer;

/**
 * This class is used to control specified devices
 */
class DeviceConfigurer {

    /**
     * Command sent to input to enter OPOS decode mode.
     */
    byte[] cmdDecodeOpos = new byte[]{2, 77, 1, 49, 3, 124};
    byte[] cmdRawOpos = new byte[]{2, 77, 1, 50, 3, 127};
    byte[] cmdExitOpos = new byte[]{2, 77, 1, 48, 3, 125};
    byte[] cmdDisableInt = new byte[]{2, 83, 122, 1, 49, 3, 24};
    byte[] cmdAltMode = new byte[]{2, 83, 25, 1, 57, 3, 115};
    byte[] cmdCtlMode = new byte[]{2, 83, 25, 1, 49, 3, 123};
    byte[] cmdAltEng = new byte[]{2, 83, 25, 1, 57, 36, 1, 48, 3, 102};
    static int count = 0;

    public boolean getSettings() {
        if (connector != null && connector.isOpened()) {
            if ((connector.write(cmdGetSettings, 2000)) <= 0) {
                return false;
            }
            // The reply may be up to 256 bytes. Only the bytes actually read are copied, so
            // bufSettings.length equals the reply count.
            byte[] b = new byte[256];
            int counter = connector.read(b, 1000);
            if (counter > 0) {
                bufSettings = new byte[counter];
                for (int i = 0; i < counter; i++) {
                    bufSettings[i] = b[i];
                }
                return true;
            } else {
                return false;
            }
        }
        return false;
    }
    private byte[] cmdGetSettings = new byte[]{2, 82, 31, 3, 76};

    /**
     * Check the version string
     * @return true if getting correct version string, otherwise false
     */
    public boolean getFmVer() {
        byte bufVer[] = new byte[256];
        if ( (connector != null) && connector.isOpened()) {
            if ((connector.write(cmdFmVer, 1000)) <= 0) {
                return false;
            }
            // Pause 100 ms between sending the request and reading the reply.
            Sleep.For(100);
            int counter = connector.read(bufVer, 1000);
            Tracer.getInstance().println("rec counter: " + counter);
            // Up to two leading non-printable bytes are skipped, and the last two bytes are
            // dropped. For example, with counter 10, a non-printable bufVer[0] and a printable
            // bufVer[1], offset is 1 and the string covers bytes 1..7 (length 10-2-1 = 7).
            if (counter > 3) { // first chars are not valid sometimes
                int offset=0;
                if (!isChar(bufVer[0])) offset++;
                if (!isChar(bufVer[1])) offset++;
                fmVerString = new String(bufVer, offset, counter - 2 - offset);
                Tracer.getInstance().println("Firmware Version:" + fmVerString);
                // The first "digits.digits" group is taken, so "V1.68" gives 1.68.
                Pattern p = Pattern.compile("[0-9]+\\.[0-9]+");
                Matcher ma = p.matcher(fmVerString);
                if (ma.find()) {
                    fmVersion = Double.parseDouble(ma.group());
                    Tracer.getInstance().println("Firmware version: " + fmVersion);
                    return true;
                } else {
                    Tracer.getInstance().println(">> Fail to find version number");
                    return false;
                }
            }
            else
                Tracer.getInstance().println(">> Fail to find version number");
        }
        return false;
    }
    /**
     * Command send to get firmware version
     */
    byte[] cmdFmVer = new byte[]{2, 82, 34, 3, 113};
    public double fmVersion;
    public String fmVerString;
    private static byte CMD_ACK = 0x6,  CMD_PS2ACK = (byte) 0xfa,  CMD_WARNING = 0x17;
    private static long TIME_2_CMDS = 300;
    private JConnector connector;
    private byte[] bufSettings;

    /**
     * Constructor function, it needs connector as parameter
     * @see JConnector
     * @param connector Data connecting source
     */
    public DeviceConfigurer(JConnector connector) {
        this.connector = connector;
        fmVersion=0;
        fmVerString="";
    }

    /**
     * Ask the device to be configured as OPOS mode, depending on the firmware version
     */
    public boolean configureDevice() {
        // getFmVer must have succeeded first. Otherwise fmVersion keeps the 0 set by the
        // constructor, and this returns false.
        if(fmVersion==1.30 || fmVersion==1.61)
            return configureDevice130();
        else if(fmVersion==1.66 || fmVersion==1.67)
            return configureDevice166();
        else if(fmVersion>=1.68)
            return configureDevice168();
        else
            Tracer.getInstance().println("Error, bad or unknown firmware version");
        return false;
    }
    /**
     * Ask the device to resume it
     */
    public boolean resumeDevice(){
        if(fmVersion==1.30 || fmVersion==1.61)
            return resumeDevice130();
        else if(fmVersion==1.66 || fmVersion==1.67)
            return resumeDevice166();
        else if(fmVersion>=1.68)
            return resumeDevice168();
        else
            Tracer.getInstance().println("Error, bad or unknown frimware version");
        return false;
    }
    private boolean configureDevice130() {
        // The non-short-circuit & sends both commands even when the first fails. The result is
        // true only when both are acknowledged.
        if (enterCtlMode() & enterDecodeOpos()) {
            return true;
        }
        return false;
    }
    private boolean resumeDevice130() {
        if (exitOpos()) {
            return true;
        }
        return false;
    }
    private boolean configureDevice166() {
        // Both commands are always sent because & does not short-circuit.
        if (enterAltAndEng() & enterDecodeOpos()) {
            return true;
        }
        return false;
    }
    private boolean resumeDevice166() {
        // OPOS is exited first, and ALT mode is exited even if that fails.
        if (exitOpos() & exitAltMode()) {
            return true;
        }
        return false;
    }
    private boolean configureDevice168() {
        // The ALT result is kept so its failure is traced on its own. The decode command is still
        // sent because & does not short-circuit.
        boolean isAltOk=enterAltMode();
        if(!isAltOk)
            Tracer.getInstance().println("Warning: fail to enter ALT mode.");
        if (isAltOk & enterDecodeOpos()) {
            return true;
        }
        Tracer.getInstance().println("Warning: fail to enter ALT or OPOS mode.");
        return false;
    }
    private boolean resumeDevice168() {
        boolean isOposOk=exitOpos();
        if(!isOposOk)
            Tracer.getInstance().println("Warning: fail to exit OPOS mode.");
        // The ALT exit is still sent when the OPOS exit failed.
        if (isOposOk & exitAltMode()) {
            return true;
        }
        Tracer.getInstance().println("Warning: fail to exit OPOS mode or ALT mode.");
        return false;
    }

    /**
     * Ask the MSR to enter decoding mode
     * @return true if operation successful otherwise false
     */
    public boolean enterDecodeOpos() {
        return sendInnCmd(cmdDecodeOpos,1000);
    }
    /**
     * Send raw-mode-command to the MSR
     * @return true if operation successful otherwise false
     */
    public boolean enterRawOpos(){
        return sendInnCmd(cmdRawOpos, 1000);
    }
    /**
     * Ask the MSR to exit OPOS mode
     * @return true if operation successful otherwise false
     */
    public boolean exitOpos() {
        return sendInnCmd(cmdExitOpos,1000);
    }
    /**
     * Ask the device to disable interrupt
     */
    public boolean disableInt() {
        return sendInnCmd(cmdDisableInt, 1000);
    }
    /**
     * enter alternate mode, such as keyboard mode
     * @return true if operation successful otherwise false
     */
    private boolean enterAltMode() {
        return sendInnCmd(cmdAltMode,1000);
    }
    /**
     * Exit the alternate mode
     * @return true if operation successful otherwise false
     */
    private boolean exitAltMode() {
        return sendInnCmd(cmdCtlMode,1000);
    }

    /**
     * Ask the MIN MSR to enter control mode, i.e. data mode.
     * This function will call exitAltMode().
     * @return true if operation successful otherwise false
     */
    private boolean enterCtlMode() {

        // Control mode is entered with the same command that leaves ALT mode.
        return exitAltMode();
    }
    /**
     * Ask the device to enter keyboard emulating mode
     * @return true if operation successful otherwise false
     */
    private boolean enterAltAndEng() {
        return sendInnCmd(cmdAltEng, 1500);
    }

    /**
     * sendInnCmd(), inner send command,
     * first, send command out, then read responding
     * @param cmd command will be send out
     * @param timeout waiting time for writing and responding
     * @return true if operation successful otherwise false
     */
    private boolean sendInnCmd(byte[] cmd, int timeout) {
        // The connector must be open and cmd non-null. Otherwise nothing is written and false is
        // returned.
        if (connector != null && connector.isOpened() && cmd != null) {
            if ((connector.write(cmd, timeout)) <= 0) {
                Tracer.getInstance().println(">> fail to write command out");
                return false;
            }
            byte[] bufRead = new byte[256];
            int bufLen = connector.read(bufRead, timeout);
            // The pause of TIME_2_CMDS (300 ms) follows every reply, whatever its result, so
            // consecutive commands are at least that far apart.
            try {
                Thread.sleep(TIME_2_CMDS);
            } catch (Exception ex) {
            }
            if (bufLen > 0) {
                // Only the first reply byte is checked. ACK, PS/2 ACK and WARNING all count as
                // success.
                return bufRead[0] == CMD_ACK || bufRead[0] == CMD_PS2ACK ||
                        bufRead[0] == CMD_WARNING;
            } else {
                Tracer.getInstance().println("Warning: fail to send command.");
                Tracer.getInstance().println("\t" + bufLen + "bytes received.");
            }
        }
        else
            Tracer.getInstance().println(">> bad condtion");
        return false;
    }
    boolean isChar(byte src){
        // A byte is signed, so values 0x80..0xFF are negative and fail this test. Only space
        // through 127 passes.
        return src>=' ' && src<=127;
    }
}
