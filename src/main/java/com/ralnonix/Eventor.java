package com.ralnonix;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

import jpos.events.JposEvent;
import jpos.services.EventCallbacks;
import jpos.util.tracing.Tracer;

/**
 * This class is to queue and send those events,
 * it has a prefire for deciding those events to send,
 * an event refused by prefire is taken out of the queue without firing,
 * and after firing, it will call postfire function to decide
 * what next thing to do.
 */
public class Eventor implements Runnable{
    /**
     * Thread that this class running in.
     */
    protected Thread t;
    /**
     * Working-mode variable, once true, the thread loop quits.
     */
    protected volatile boolean isStop;
    /**
     * Queue object that containes events in it.
     */
    protected Vector q;
    /**
     * Event callback to call
     */
    protected EventCallbacks ecb;
    /**
     * Method wrapper of corresponding method with parameter
     */
    protected Method m;
    /**
     * Condition that must be ready before an event is fired
     */
    protected Condition cd;
    /**
     * Prefire object
     * @see Prefire
     */
    protected Prefire prefire;
    /**
     * Postfire object
     * @see Postfire
     */
    protected Postfire postfire;
    /**
     * Error counter
     */
    static int errorCnt=0;
    /**
     * Set postfire
     * @param p will be used
     */
    public void setPostfire(Postfire p){
        postfire=p;
    }
    /**
     * start the thread running
     * @param ecb callback
     * @param eventName event name
     * @param cd condition object
     * @param p prefire object
     * @return boolean running statue.
     */
    public boolean start(EventCallbacks ecb, String eventName, Condition cd, Prefire p){
        // A second start is refused while a thread exists. A missing callback, event name,
        // condition or prefire is also refused.
        if(t!=null || ecb==null || eventName.length()==0 || cd==null || p==null) return false;
        try{
            Method ms[] = ecb.getClass().getMethods();
            int i;
            // The first public method whose name equals eventName is used. Overloads are not told
            // apart, and false is returned if none matches.
            for (i=0; i<ms.length && ms[i].getName().compareTo(eventName)!=0; i++);
            if (i==ms.length) return false;
            m=ms[i];
        }
        catch(java.lang.SecurityException e){
            System.err.print(e);
            return false;
        }
        this.cd=cd;
        prefire=p;
        this.ecb=ecb;
        isStop=false;
        // The queue exists only after start, so put and getCount return -1 before it.
        q=new Vector(10);
        t=new Thread(this);
        t.start();
        return true;
    }
    /**
     * Stop it
     */
    public void stop(){
        // The loop ends at its next check. t is not cleared, so start refuses afterwards.
        isStop=true;
    }
    /**
     * Put an event into queue
     * @param evt
     * @return queue amount after putting
     */
    public int put(JposEvent evt){
        if(q==null) return -1;
        synchronized(q){
            q.add(evt);
            q.notifyAll();
        }
        return q.size();
    }
    /**
     * Get queue amount
     * @return queue amount
     */
    int getCount(){
        if(q==null) return -1;
        return q.size();
    }
    /**
     * clear queue
     */
    public void clear(){
        if(q!=null)
            q.removeAllElements();
    }
    /**
     * Running part of thread
     * Polls the queue and fires events while the condition is ready.
     */
    public void run(){
        JposEvent evt=null;
        while(!isStop){
            try{
                // Poll every 30 ms. Interruption is ignored, and only isStop ends the loop.
                Thread.sleep(30);
            }catch(InterruptedException e){
            }
            // While the condition is not ready, events stay queued in their order.
            if(!cd.isReady()) continue;
            synchronized(q){
                if(q.size()<=0)
                    continue;
                try{
                    // The oldest event is taken first, under the same lock that put uses.
                    evt=(JposEvent)q.remove(0);
                }catch(java.lang.ArrayIndexOutOfBoundsException e){
                    Tracer.getInstance().print(e);
                    continue;
                }
            }
            Tracer.getInstance().println("get the queue item");
            try{
                // An event refused by prefire is dropped, not requeued. postfire runs only when
                // the callback returns without throwing.
                if (evt!=null && prefire.prefire(evt)){
                    m.invoke(ecb, evt);
                    postfire.postfire(evt);
                }
                evt=null;
            }
            catch(java.lang.IllegalAccessException e){
                System.err.print(e);
            }
            catch(java.lang.IllegalArgumentException e){
                System.err.print(e);
            }
            catch(java.lang.reflect.InvocationTargetException e){
                System.err.print(e);
            }
            catch(Exception e){
                System.err.println("Eventor catch unknown exception as follows:");
                System.err.print(e);
            }
        }// while
    }// run()
    
}// class
