package com.ralnonix.connector;

import jpos.util.tracing.Tracer;

/**
 * Connector between the service and the reader. It loads the reader's transport by class name,
 * writes commands to it and reads its messages, one message a read.
 */
public class JConnector implements ConnectorListener{
    private Transport transport;
    private ConnectorListener listener;
    private boolean opened;
    private boolean removed;
    /**
     * Count of interrupt() calls; a waiting read ends when it changes.
     */
    private int interrupts;
    /**
     * While interrupt() waits, reads that begin end at once.
     */
    private boolean interrupting;
    /**
     * Count of reads that interrupt() ended.
     */
    private int ended;

    /**
     * Load the transport class and open it
     * @param className is the class name of the transport
     * @return false if the class can't be loaded or the device can't be opened
     */
    public boolean open(String className){
        try{
            transport=(Transport)Class.forName(className).getDeclaredConstructor().newInstance();
        }catch(Exception e){
            Tracer.getInstance().println("fail to load connector "+className+", "+e);
            return false;
        }
        removed=false;
        opened=transport.open(this);
        return opened;
    }
    public void close(){
        if(opened)
            transport.close();
        synchronized(this){
            opened=false;
            notifyAll();
        }
    }
    public boolean isOpened(){
        return opened;
    }
    /**
     * @return the count written; 0 or less on failure and while the reader is removed
     */
    public int write(byte[] data, int timeout){
        if(!opened || removed)
            return 0;
        return transport.write(data, timeout);
    }
    /**
     * Wait up to timeout ms for one message from the reader
     * @param buf receives the message
     * @return its byte count; 0 when nothing came in time, -100 when interrupt() ended the
     * wait, -101 while the reader is removed, -1 when closed
     */
    public synchronized int read(byte[] buf, int timeout){
        long end=System.currentTimeMillis()+timeout;
        int mark=interrupts;
        try{
            while(true){
                if(!opened)
                    return -1;
                if(removed)
                    return -101;
                if(interrupting || interrupts!=mark){
                    ended++;
                    notifyAll();
                    return -100;
                }
                byte[] msg=transport.take();
                if(msg!=null){
                    int n=Math.min(msg.length, buf.length);
                    System.arraycopy(msg, 0, buf, 0, n);
                    return n;
                }
                long left=end-System.currentTimeMillis();
                if(left<=0)
                    return 0;
                wait(left);
            }
        }catch(InterruptedException e){
            return -100;
        }
    }
    /**
     * End a read that is waiting now, which returns -100, and wait up to time ms for a read to
     * return so; a read that begins meanwhile, such as that of a thread just started, ends too.
     * Reads after this call are not affected.
     */
    public synchronized void interrupt(int time){
        interrupts++;
        interrupting=true;
        notifyAll();
        int before=ended;
        long end=System.currentTimeMillis()+time;
        try{
            for(long left=time; ended==before && left>0; left=end-System.currentTimeMillis())
                wait(left);
        }catch(InterruptedException e){
        }
        interrupting=false;
    }
    /**
     * Called by the transport when the reader has a message ready.
     */
    public synchronized void received(){
        notifyAll();
    }
    /**
     * Called by the transport when the reader is removed (0) or connected (1);
     * passed on to the registered listener.
     */
    public void StatusUpdated(int status){
        synchronized(this){
            removed=(status==0);
            notifyAll();
        }
        if(listener!=null)
            listener.StatusUpdated(status);
    }
    public int ioctrl(int code, int value){
        return opened? transport.ioctrl(code, value): -1;
    }
    public void register(ConnectorListener l){
        listener=l;
    }
    public int getType(){
        return transport==null? 0: transport.getType();
    }
    public String getTypeName(){
        return transport==null? "": transport.getTypeName();
    }
}
