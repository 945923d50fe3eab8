package com.ralnonix;

import com.ralnonix.connector.JConnector;

import jpos.util.tracing.Tracer;

/**
 * This class is to read data from a source output
 * Major function: read data emitted from pos devices.
 */
public class ReadServer extends Thread
{
    private Notifior notifior;
    private volatile boolean isStarted=false;
    private static int MAXTIME=86400000, MAXBUF=1024;
    /**
     * The connector to read from.
     */
    private JConnector connector;
    // -----------------------------------------PUBLIC-----------------------------
    /**
     * setup connector of reader
     * the connector should be opend before set
     * @param conn
     */
    public void setConnector(JConnector conn){
        connector=conn;
    }

    /**
     * setup notifior
     * @param notifior is the object to notify someone who listens read out data
     */
    public void setNotifior(Notifior notifior)
    {
        this.notifior=notifior;
    }
    /**
     * Starting read server thread.
     */
    public void startServer() throws IllegalThreadStateException
    {
        // Repeat calls are ignored. A Thread can start only once, and its exception is passed on
        // to the caller.
        if(isStarted) return;
        try{
            // set before the thread runs: a read that returns at once must not see it false
            isStarted=true;
            start();
        }
        catch(IllegalThreadStateException e){
            isStarted=false;
            throw e;
        }
        Tracer.getInstance().println(">>server started.");
    }
    /**
     * close server, interrupts the connector and sets isStarted false
     */
    public void closeServer()
    {
        if (isAlive())
        {
            connector.interrupt(1);
            connector.interrupt(0);
        }
        isStarted=false;
    }
    /**
     * Check the status of server
     * @return true if it is running, otherwise false
     */
    public boolean isRunning()
    {
        return isStarted & isAlive();
    }
    /**
     * Running of thread.
     */
    public void run()
    {
        byte[] bufRead=new byte[MAXBUF];
        if (connector==null || !connector.isOpened()){
            // Without an open connector, -1 is reported and the thread ends at once.
            notifior.notify(Notifior.INPUT,-1,null);
            return;
        }
        int counter=0;
        // A read of 0 bytes loops with a 30 ms pause. After closeServer clears isStarted, the
        // thread returns without notifying.
        while((counter=connector.read(bufRead, MAXTIME))==0){
            // while read data is 0, check whether stop or continueing
            try{
                Thread.sleep(30);
            }catch(Exception e){  };
            if(!isStarted) return;
        }
        if(counter==-100 || !isStarted){
            // this return is after connector.interrupt be called
            Tracer.getInstance().println("end of thread read server.");
            return;
        }
        // Only one non-zero read is reported before the thread ends. Negative counts other than
        // -100 are passed on as well.
        notifior.notify(Notifior.INPUT, counter, bufRead);
        Tracer.getInstance().println(">>Server ended, "+counter);
    }

}
