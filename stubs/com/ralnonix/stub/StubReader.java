package com.ralnonix.stub;

import com.ralnonix.Card.Track;
import com.ralnonix.connector.JConnector;
import com.ralnonix.connector.Transport;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * STAND-IN for the magnetic stripe reader, a device that can't be had here; jpos.xml's connector
 * property names this class.
 * <p>
 * It answers DeviceConfigurer's commands, each framed as STX, command bytes, ETX, LRC (the XOR
 * of all bytes before it): R 34 with the firmware version text (system property stub.firmware,
 * default V1.69), M 1 '1'/'2'/'0' (enter OPOS decode/raw mode, leave OPOS mode) and the S
 * settings that DeviceConfigurer sends, with ACK. A bad frame or an unknown command gets NAK.
 * <p>
 * Each line of standard input (or of {@link #input}) is one swipe: up to four track fields
 * separated by '|', tracks 1 to 4, each as on the card, an empty field for a track with no data.
 * Each track gets its LRC appended unless the field already holds one character after its end
 * sentinel. The swipe is sent as one message in Card's format, only while in OPOS mode, and the
 * next line waits until it has been read. "unplug" removes the reader, "plug" brings it back,
 * each 200 ms after the line before.
 * In raw mode it sends the same characters: it doesn't model the stripe's bits.
 */
public class StubReader implements Transport{
    private static final byte STX=2, ETX=3;
    private static final byte[] ACK={6}, NAK={0x15};
    /**
     * The S settings it knows, as id=value: interrupt disabled, ALT mode, control mode, English.
     */
    private static final List<String> KNOWN=Arrays.asList("122=1", "25=9", "25=1", "36=0");
    private static StubReader current;
    private static Thread stdin;

    private JConnector conn;
    private final LinkedList<byte[]> replies=new LinkedList<byte[]>();
    private byte[] swipe;
    private boolean present=true;
    /**
     * OPOS mode: '1' decode, '2' raw, '0' left
     */
    public char mode='0';
    /**
     * The S settings made, value by id
     */
    public final Map<Integer, String> settings=new TreeMap<Integer, String>();

    public boolean open(JConnector conn){
        this.conn=conn;
        synchronized(StubReader.class){
            current=this;
            if(stdin==null){
                stdin=new Thread(StubReader::readStdin);
                stdin.setDaemon(true);
                stdin.start();
            }
        }
        return true;
    }
    public void close(){
    }
    public int write(byte[] data, int timeout){
        synchronized(this){
            if(!present)
                return 0;
            replies.add(answer(data));
        }
        conn.received();
        return data.length;
    }
    public synchronized byte[] take(){
        if(!replies.isEmpty())
            return replies.removeFirst();
        if(swipe==null || mode=='0')
            return null;
        byte[] m=swipe;
        swipe=null;
        notifyAll();
        return m;
    }
    /**
     * 4096 drops the replies not read yet.
     */
    public synchronized int ioctrl(int code, int value){
        if(code==4096)
            replies.clear();
        return 0;
    }
    public int getType(){
        return 0;
    }
    public String getTypeName(){
        return "stand-in reader";
    }

    /**
     * The reader the last open made; where input lines go.
     */
    public static StubReader current(){
        return current;
    }
    /**
     * One line of input, as from standard input: a swipe, "unplug" or "plug".
     * It waits until the swipe before it has been read.
     */
    public static void input(String line) throws InterruptedException{
        current.line(line.trim());
    }

    private static void readStdin(){
        BufferedReader in=new BufferedReader(new InputStreamReader(System.in, StandardCharsets.ISO_8859_1));
        try{
            for(String line; (line=in.readLine())!=null; )
                input(line);
        }catch(Exception e){
            System.err.println("stand-in reader: "+e);
        }
    }
    private void line(String line) throws InterruptedException{
        synchronized(this){
            while(swipe!=null)
                wait();
        }
        if(line.equals("unplug") || line.equals("plug"))
            Thread.sleep(200);    // a cable is not pulled in the same instant as a swipe
        if(line.equals("unplug")){
            synchronized(this){
                present=false;
                mode='0';
                replies.clear();
            }
            conn.StatusUpdated(0);
        }else if(line.equals("plug")){
            synchronized(this){
                present=true;
            }
            conn.StatusUpdated(1);
        }else if(line.length()>0){
            byte[] m=message(line);
            synchronized(this){
                swipe=m;
            }
            conn.received();
        }
    }
    private static byte[] message(String line){
        ByteArrayOutputStream out=new ByteArrayOutputStream();
        String[] fields=line.split("\\|", -1);
        for(int i=0; i<fields.length && i<4; i++){
            byte[] t=fields[i].getBytes(StandardCharsets.ISO_8859_1);
            if(t.length==0)
                continue;
            if(fields[i].indexOf('?')!=t.length-2){
                t=Arrays.copyOf(t, t.length+1);
                t[t.length-1]=Track.lrc(i+1, t, t.length-1);
            }
            out.write(i+1);
            out.write(t.length);
            out.write(t, 0, t.length);
        }
        return out.toByteArray();
    }
    private synchronized byte[] answer(byte[] f){
        int n=f.length;
        if(n<4 || f[0]!=STX || f[n-2]!=ETX || f[n-1]!=lrc(f, n-1))
            return NAK;
        byte[] body=Arrays.copyOfRange(f, 2, n-2);
        switch(f[1]){
        case 'R':
            if(body.length==1 && body[0]==34)
                return frame(System.getProperty("stub.firmware", "V1.69"));
            return NAK;
        case 'M':
            if(body.length!=2 || body[0]!=1 || body[1]<'0' || body[1]>'2')
                return NAK;
            mode=(char)body[1];
            return ACK;
        case 'S':
            Map<Integer, String> made=new HashMap<Integer, String>();
            // each setting is its id, a length byte and the value
            for(int i=0; i<body.length; ){
                int len=(i+1<body.length)? body[i+1]&0xFF: body.length;
                if(i+2+len>body.length)
                    return NAK;
                String value=new String(body, i+2, len, StandardCharsets.ISO_8859_1);
                if(!KNOWN.contains(body[i]+"="+value))
                    return NAK;
                made.put((int)body[i], value);
                i+=2+len;
            }
            settings.putAll(made);
            return made.isEmpty()? NAK: ACK;
        default:
            return NAK;
        }
    }
    private static byte[] frame(String text){
        byte[] t=text.getBytes(StandardCharsets.ISO_8859_1);
        byte[] f=new byte[t.length+3];
        f[0]=STX;
        System.arraycopy(t, 0, f, 1, t.length);
        f[f.length-2]=ETX;
        f[f.length-1]=lrc(f, f.length-1);
        return f;
    }
    /**
     * A frame's LRC: the XOR of its first count bytes.
     */
    private static byte lrc(byte[] f, int count){
        byte lrc=0;
        for(int i=0; i<count; i++)
            lrc^=f[i];
        return lrc;
    }
}
