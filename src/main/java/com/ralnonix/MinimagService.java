/*
 * Implements a JavaPOS magnetic stripe reader service that reaches the reader through a
 * JConnector, whose class name comes from the jpos configuration entry. open checks that the
 * device answers, claim configures it and starts a data Eventor and an error Eventor, and
 * setDeviceEnabled(true) starts a ReadServer that hands raw swipes to notify. notify splits the
 * bytes into tracks with Card, filters them by tracksToRead and queues a DataEventMsr or an
 * ErrorEventMsr. The eventors deliver only while fireEventCondition holds, and their prefire and
 * postfire hooks fill the card fields the getters return and move serviceState. Calls must come in
 * the order open, claim, enable, and release and close undo them.
 */
package com.ralnonix;

import com.ralnonix.Card.Card;
import com.ralnonix.Card.Track;
import com.ralnonix.connector.ConnectorListener;
import com.ralnonix.connector.JConnector;
import com.ralnonix.parse.CcTrack1Parse;
import com.ralnonix.parse.CcTrack2Parse;

import jpos.JposConst;
import jpos.JposException;
import jpos.MSRConst;
import jpos.config.JposEntry;
import jpos.events.JposEvent;
import jpos.loader.JposServiceInstance;
import jpos.services.EventCallbacks;
import jpos.services.MSRService19;
import jpos.util.tracing.Tracer;

/**
 * The ReadServer gets this object as its Notifior and the connector registers it as its listener,
 * so notify and StatusUpdated are entered from the reading side while the getters and setters are
 * entered by the application. The card fields they share are plain fields with no locking.
 */
public class MinimagService implements  	MSRService19,
							JposServiceInstance,
							JposConst,
                            MSRConst,
                            Notifior,
                            serviceConst,
                            ConnectorListener
{
    
    protected boolean 		opened;
    /**
     * Created in open. Besides holding the claim flag, it is the monitor that claim waits on and
     * release notifies, so every read or change of the flag inside those two methods happens under
     * its lock.
     */
    protected ClaimObject	claimed;
    protected boolean		autoDisable;
    protected boolean		deviceEnabled;	
    protected boolean		dataEventEnabled;
    protected boolean		freezeEvents;
    /**
     * Stays null until checkHealth has run once.
     */
    protected String 		checkHealthResult;
    protected int		    errorReportingType;
    /**
     * Bit mask of the tracks to report; open sets it to tracks 1 to 3.
     */
    protected int		    tracksToRead;
    /**
     * Read by handleSentinel to decide whether the leading and trailing sentinel bytes stay in the
     * track data handed to the application.
     */
    protected boolean		transmitSentinels;
    protected byte[]        track1Discretionary;
    protected byte[]        track2Discretionary;
    protected String		title;
    protected String		suffix;
    protected String		serviceCode;
    protected String		middleInitial;
    protected String		firstName;
    protected String		surname;
    protected String		expirationDate;
    protected String		accountNumber;
    /**
     * Records the mode the device was last switched to. open sets it to true, and setDecodeData
     * changes it only after the device accepts the switch.
     */
    protected boolean       decodeData;
    /**
     * When false, prefireDataEvent stops after copying the raw tracks, so the parsed fields stay
     * empty. setDecodeData(false) forces it to false.
     */
    protected boolean       parseDecodeData;
    protected int           serviceState;
    /**
     * Track bytes after handleSentinel, filled when a data event is about to be delivered, not
     * when the swipe arrives.
     */
    protected byte[]        track1Data;
    protected byte[]        track2Data;
    protected byte[]        track3Data;
    protected byte[]        track4Data;

    protected EventCallbacks eventCallbacks; 
    /**
     * Match the EventCallbacks method names each Eventor is started with.
     */
    protected static final String  fireDataEventName = "fireDataEvent",
					   fireErrorEventName = "fireErrorEvent";
    
    /**
     * A new ReadServer is built on every enable, and it is dropped once it has stopped on disable.
     */
    protected ReadServer	readServer;
    protected JConnector	connector;

    /**
     * Null until open, which is why the capability getters test it before reading fmVersion.
     */
    private DeviceConfigurer deviceConfigurer;

    /**
     * Both eventors share this condition, so error events are held back just like data events
     * while data events are disabled or events are frozen.
     */
    protected Condition fireEventCondition = new Condition(){
	public boolean isReady(){
	    return dataEventEnabled && !freezeEvents;
	}
    };
    
    protected Eventor  dataEventor;
    /**
     * Runs just before a data event is handed to the application. It clears the previous card and
     * turns dataEventEnabled off, so the application must enable data events again to get the next
     * card. It then copies the tracks through handleSentinel and, if parsing is on, fills the
     * account and name fields.
     */
    protected Prefire  prefireDataEvent = new Prefire(){
	public boolean prefire(JposEvent event){
	    clearCardData();
	    dataEventEnabled = false;
	    
	    try{
		DataEventMsr de = (DataEventMsr)event;
		track1Data = handleSentinel(de.getTrack1());
		track2Data = handleSentinel(de.getTrack2());
		track3Data = handleSentinel(de.getTrack3());
		track4Data = handleSentinel(de.getTrack4());
		// Status carries each track's length after sentinel handling. For example, a 40-byte track
		// 1 with transmitSentinels off reports 37.
		de.setStatus((track1Data==null)? 0: track1Data.length,
			     (track2Data==null)? 0: track2Data.length,
			     (track3Data==null)? 0: track3Data.length,
			     (track4Data==null)? 0: track4Data.length );

		if( !parseDecodeData ){
		    return true;
		}
	    
		// The parsers get the unstripped track bytes from the event, not the trimmed copies stored
		// above.
		if((de.getTrack1() != null) &&
		   (de.getTrack1().length != 0)
		   ){
		    CcTrack1Parse track1Parse = new CcTrack1Parse();
		    // an unparsable track 1 ends the parsing
		    if(!track1Parse.parse(de.getTrack1())) {
			return true;
		    }
		    // Track 1 sets these first. A track 2 that parses later overwrites account, expiration
		    // and service code, while the name and track 1 discretionary data come only from track
		    // 1.
		    accountNumber = new String(track1Parse.account);
		    expirationDate = new String(track1Parse.expirationDate);
		    track1Discretionary = duplicate(track1Parse.discretionaryData);
		    serviceCode = new String(track1Parse.serviceCode);
		    nameParse( new String( track1Parse.name ) );
		}
	    
		if(de.getTrack2()==null ||
		   de.getTrack2().length==0) {
		    // An empty track 2 still counts as success, and whatever track 1 gave is kept.
		    return true;
		}
		
		CcTrack2Parse track2Parse = new CcTrack2Parse();
		if(track2Parse.parse(de.getTrack2())){
		    accountNumber = new String(track2Parse.account);
		    expirationDate = new String(track2Parse.expirationDate);
		    serviceCode = new String(track2Parse.serviceCode);
		    track2Discretionary = duplicate(track2Parse.discretionaryData);
		}
		return true;
	    }catch(Exception e){
	    	Tracer.getInstance().println(e);
	        // Any exception, for example a malformed track inside a parser, is traced and reported
	        // to the eventor as a failed prefire.
	        return false;
	    }
	}
    };
    protected Postfire postfireDataEvent = new Postfire(){
	public void postfire(JposEvent event){
	}
    };

    protected Eventor errorEventor;
    /**
     * Before delivering an error, turns data events off and puts the service in the error state.
     * postfireErrorEvent moves it back afterwards.
     */
    protected Prefire prefireErrorEvent = new Prefire(){
	public boolean prefire(JposEvent event){
	    dataEventEnabled = false;
	    try{
		serviceState = JPOS_S_ERROR;
	    }catch(Exception e){
		Tracer.getInstance().print(e);
		return false;
	    }
	    return true;
	}
    };

    /**
     * Acts on the response the application chose for the delivered error. CLEAR and RETRY go
     * straight back to idle. CONTINUEINPUT on an INPUT_DATA error, which notify raises in track
     * reporting mode, delivers the attached partial data and then a follow-up error.
     */
    protected Postfire postfireErrorEvent = new Postfire(){
	public void postfire(JposEvent event){
	    if( !(event instanceof ErrorEventMsr) ){
		Tracer.getInstance().println(">>Warning, an unknown type JposEvent at error event process");
		return;
	    }
	    ErrorEventMsr ee = (ErrorEventMsr)event;
	    switch( ee.getErrorResponse() ){
	     case JPOS_ER_CLEAR:
	     case JPOS_ER_RETRY:
		 serviceState = JPOS_S_IDLE;
		 return;
	     case JPOS_ER_CONTINUEINPUT:
	        if( ee.getErrorLocus()==JPOS_EL_INPUT ){
		   break;
	        }
	        // deliver the data read so far, then report the failure
	        if( ee.dataEvt!=null ){
		   // The event is fired straight through the callbacks, bypassing the eventor, so prefire
		   // is called by hand to fill the fields. fireEventCondition is not checked on this path.
		   prefireDataEvent.prefire( ee.dataEvt );
		   eventCallbacks.fireDataEvent(ee.dataEvt);
	        }
	        // This follow-up error uses locus INPUT, so a later CONTINUEINPUT reply to an event
	        // like it takes the break above instead of repeating this branch.
	        ErrorEventMsr rsp = new ErrorEventMsr( this, JPOS_E_EXTENDED,  0, JPOS_EL_INPUT, JPOS_ER_CLEAR );
		eventCallbacks.fireErrorEvent(rsp);
		break;
            default:
	    }
	    
	    // Reached by the default case and by CONTINUEINPUT with locus INPUT.
	    serviceState = JPOS_S_IDLE;
	}
    };

    protected JposEntry jposEntries;

    /**
     * Chooses the layout by whether a '/' appears anywhere in the name: with a slash the surname
     * comes first, otherwise the surname is the last word. Null or empty names leave the fields as
     * clearCardData left them. An index error is only printed, so some fields may already be set.
     */
    void nameParse(String name){
	if( name==null || name.length()==0 ){
	    return;
	}

	int index=0;
	char sep = ' ';
	for(; index<name.length(); index++){
	    if( name.charAt(index)=='/' ){
		sep = '/';
		break;
	    }	    
	} 

	try{
	    switch(sep){
	     case ' ': nameParseSpace( name );
		       break;
	     case '/': nameParseSlash( name );
		       break;
            }
	}catch(IndexOutOfBoundsException e){
	    System.err.println("warning: name parse get fail");
	}
    }
    
    /**
     * Parses "FIRST M SURNAME SFX". Trace "JOHN A SMITH JR": the last word "JR" has at most two
     * characters and becomes suffix, and "JOHN A SMITH" remains. "SMITH" becomes surname, the lone
     * "A" becomes middleInitial and "JOHN" becomes firstName. Any last word of one or two
     * characters is taken as a suffix, and a one-word name ends up wholly in firstName.
     */
    void nameParseSpace(String name) throws IndexOutOfBoundsException{
        int index;
    	surname = "";
    	firstName = "";
	
    	title="";
    	middleInitial="";
    	firstName="";
    	suffix="";
	
	String working = name.trim();
	for(index=working.length()-1; index>=0; index--){
	    if( working.charAt(index)==' ' ){
		index++;
		break;
	    }
	}

	if( index>0 ){
	    if((working.length()-index) <= 2){
		for(int i=index; i<working.length(); i++){
		    suffix += working.charAt(i);
		}
		// Steps back onto the space so the substring below drops the suffix and its separator.
		index--;
	    }else{
		// The last word is too long for a suffix, so the whole string is kept for the surname
		// search.
		index = working.length();
	    }
	}else{
	    index = working.length();
	}

	working = working.substring( 0, index );
	for(index=working.length()-1; index>=0; index--){
	    if( working.charAt(index)==' ' ){
		index++;
		break;
	    }
	}
	
	if(index > 0){
	    surname = working.substring(index);
	    surname = surname.trim();
	    working = working.substring(0, index);
	}
	
	working = working.trim();
	
	// Stops at index 0 rather than -1, so when no space is found index is 0 and the one-character
	// test below only matches a name of a single character.
	for(index=working.length()-1; index>0; index--){
    	    if( working.charAt(index)==' ' ){
    		index++;
    		break;
    	    }
	}
	
	if((working.length() - index)==1 ){
	    middleInitial += working.charAt(index);
	    working = working.substring( 0, index );
	    working = working.trim();
	}

	firstName = working.trim();
	
    }

    /**
     * Parses "SURNAME SFX/FIRST M.TITLE". Trace "SMITH JR/JOHN A.MR": last is "SMITH JR", and "JR"
     * becomes suffix and "SMITH" surname. other is "JOHN A.MR", so "MR" after the last '.' becomes
     * title. The character after the last space, 'A', becomes middleInitial and "JOHN" becomes
     * firstName.
     */
    void nameParseSlash(String name) throws IndexOutOfBoundsException{
	int index;
    	surname = "";
    	firstName = "";
    	title="";
    	middleInitial="";
    	firstName="";
    	suffix="";
	String last = "";
	String other = "";

	for(index=0; index<name.length(); index++){
	    if( name.charAt(index)=='/' ){
		// Skips the slash so the next loop copies only what follows it into other.
		index++;
		break;
	    }
	    last += name.charAt(index);
	}

	for(; index<name.length(); index++){
	    other += name.charAt(index);
	}

	last = last.trim();
	for(index=last.length()-1; index>=0; index--){
	    if( last.charAt(index)==' ' ){
		index++;
		break;
	    }
	}
	
	if(index > 0){
	    // A last word of up to three characters counts as a suffix here, so "SMITH III" gives
	    // suffix "III", while "SMITH JONES" keeps both words as the surname.
	    if((last.length()-1-index) <= 2){
		for(int i=index; i<last.length(); i++){
		    suffix += last.charAt(i);
		}
	    }else{
		index = last.length();
	    }
	}else{
	    index = last.length();
	}

	// When a suffix was found, index points at its first character, so the separating space is
	// included and trimmed off next.
	for(int i=0; i<index; i++){
	    surname += last.charAt(i);
	}
	surname = surname.trim();

	for(index=other.length()-1; index>=0; index--){
	    if( other.charAt(index)=='.' )
		break;
	}
	 
	// A '.' at position 0 is not treated as a title separator.
	if( index>0 ){
	    int i=index+1;
	    for(; i<other.length(); i++){
		title += other.charAt( i );
	    }
	    other = other.substring( 0,  index);
	}

	for(index=other.length()-1; index>=0; index--){
	    if( other.charAt(index)==' ' )
		break;
	}

	if( index > 0 ){
	    // Only the first character after the last space is kept as the initial, so "JOHN ANN"
	    // gives middleInitial 'A'.
	    if( ( other.length()-1-index ) > 0 ){
		middleInitial += other.charAt(index+1);
		other = other.substring( 0, index);
	    }
	}

	firstName=other.trim();
    }
    
    /**
     * Only stores the configuration entry; the device is not touched until open reads the
     * connector class from it.
     */
    public MinimagService(JposEntry _jposEntries){
	super();
	serviceState = JPOS_S_CLOSED;
	jposEntries = _jposEntries;
    }
    
    
    public String getCheckHealthText() throws JposException{
	if(!opened)
	    throw new JposException(JPOS_E_CLOSED, "Service closed");
	return checkHealthResult;
    }
	
    public boolean getClaimed() throws JposException{
	if(!opened)
	    throw new JposException(JPOS_E_CLOSED, "Service closed 1");
	return claimed.booleanValue();
    }
    
    public boolean getDeviceEnabled() throws JposException{
	if(!opened)
	    throw new JposException(JPOS_E_CLOSED, "Server closed 364");
	return deviceEnabled;
    }
    
    /**
     * Enabling interrupts the connector and starts a fresh ReadServer that reports swipes to
     * notify. If the thread cannot start, the method returns quietly with deviceEnabled unchanged.
     * Disabling blocks, asking the server to close every 5 until it reports it is no longer
     * running.
     */
    public void setDeviceEnabled(boolean value) throws JposException{
	if (!opened)
	    throw new JposException(JPOS_E_CLOSED, "Server closed 298");
	if (!claimed.booleanValue())
	    throw new JposException(JPOS_E_NOTCLAIMED, "Server not claimed");
	if( connector==null )
	throw new JposException(JPOS_E_EXTENDED, "connector is not ready");

	Tracer.getInstance().println("setDeviceEnabled(value), value="+value);
	if(value)
	    {
		connector.interrupt(100);
		try{
		    readServer = new ReadServer();
		    readServer.setConnector( connector );
		    readServer.setNotifior(this);
		    readServer.startServer();
		    deviceEnabled = true;
		}catch (IllegalThreadStateException ex){
		    Tracer.getInstance().println("start server exception, " + ex);
		    return;
		}
	    }else{
                if( readServer!=null ){
			while( readServer.isRunning() ){
				readServer.closeServer();
				Sleep.For(5);
				Tracer.getInstance().println("waiting the readServer to close.");
			}
			readServer = null;
		}
    		deviceEnabled = false;
	    }
	return;
    }
    
    public String getDeviceServiceDescription() throws JposException{
	if( connector!=null )
	    return serviceDesc + " " + connector.getTypeName();
	else
	    return serviceDesc;
    }
    
    public int getDeviceServiceVersion() throws JposException{
	// version 1.9.18
	return serviceVersion;
    }
    
    public boolean getFreezeEvents() throws JposException{
	if( !opened )
	    throw new JposException(JPOS_E_CLOSED, "Service closed 293");
	return freezeEvents;
    }
    
    public void setFreezeEvents(boolean value) throws JposException{
	if( !opened )
	    throw new JposException(JPOS_E_CLOSED, "Service closed 294");
	freezeEvents = value;
    }
    
    public String getPhysicalDeviceDescription() throws JposException{
        if(!opened)
            throw new JposException(JPOS_E_CLOSED, "Service closed 2");
        return deviceConfigurer==null? "Mini MSR Vendor 2005~2009" : deviceConfigurer.fmVerString;
    }
    
    public String getPhysicalDeviceName() throws JposException{
	if( !opened )
	    throw new JposException(JPOS_E_CLOSED, "Service closed 3");
	return physicalName;
    }
    
    /**
     * A closed service reports JPOS_S_CLOSED whatever serviceState holds.
     */
    public int getState() throws JposException{
	if( !opened )
	    return JPOS_S_CLOSED;
	return serviceState;
    }
    
    private static final int STATUS_DISCONN=0;
    private static final int STATUS_CONN=1;
    
    
    private boolean deviceRemoved;
    /**
     * Status 0 marks the device as removed and puts the service in error. Status 1 acts only after
     * such a removal. If the service is claimed it reconfigures the device and re-applies the
     * decode mode. On failure it queues an error event and leaves deviceRemoved set, so the next
     * reconnect tries again.
     */
    public void StatusUpdated(int status){
    	Tracer.getInstance().println("OnStatusUpdated "+status);
    	
    	if( status==STATUS_DISCONN ){
    		deviceRemoved = true;
    		serviceState = JPOS_S_ERROR;
    	}else if( status==STATUS_CONN && deviceRemoved ){
    		// device plugged in again: restore its configuration
    		if( claimed.booleanValue() ){
    			connector.ioctrl( 4096, 0 );
    			if( !deviceConfigurer.configureDevice() ){
    				Tracer.getInstance().println("ERROR: fail to configre device when device re-plugin.");
					connector.ioctrl( 4096, 0 );
    				ErrorEventMsr rsp = new ErrorEventMsr( this, JPOS_E_FAILURE, 0, JPOS_EL_INPUT, JPOS_ER_CLEAR );
    				errorEventor.put( rsp );
    				return;
    			}
    			connector.ioctrl( 4096, 0 );
    			
    			try{
        			// Passing the current value still re-sends the mode, because deviceRemoved is
        			// still true here and that skips setDecodeData's early return. For that reason
        			// the flag is cleared only afterwards.
        			setDecodeData( decodeData );
        			// the reading server ended with the removal; below 1.69 setDecodeData doesn't restart it
        			if( deviceEnabled && !readServer.isRunning() )
        				setDeviceEnabled( true );
    			}catch(JposException e){
    				Tracer.getInstance().println("ERROR: fail to setDecodeData when device re-plugin.");
    				ErrorEventMsr rsp = new ErrorEventMsr( this, JPOS_E_FAILURE, 0, JPOS_EL_INPUT, JPOS_ER_CLEAR );
    				errorEventor.put( rsp );
    				return;
    			}
    		}
    		serviceState = JPOS_S_IDLE;
    		deviceRemoved = false;
    	}
    }
    
    /**
     * A second open is a no-op. The device must answer the firmware query or the connector is
     * closed again and open fails. The defaults are set only after that, and opened is set last,
     * so every getter keeps throwing until all fields are ready.
     */
    public void open(String DeviceName,EventCallbacks cb) throws JposException{
	if( opened )
		return;
	
	String className = (String)jposEntries.getPropertyValue(connectorName);
	if(className==null)
		throw new JposException(JPOS_E_EXTENDED, "No connector class found in the jpos.xml");

	connector = new JConnector();
	if( !connector.open( className ) )
		throw new JposException(JposConst.JPOS_E_FAILURE, "Fail to open connector,"+className);
	connector.register(this);
		    
	deviceConfigurer = new DeviceConfigurer(connector);
	
	connector.ioctrl( 4096, 0 );
	deviceConfigurer.disableInt();
	if( !deviceConfigurer.getFmVer() ){
		connector.close();
		throw new JposException(JposConst.JPOS_E_FAILURE, "The device fail to response or no device.");
	}
	Sleep.For(200);
	connector.ioctrl( 4097, 0 );
	
	// The device starts in decode mode, which matches parseDecodeData being true below.
	decodeData = true;
	
	eventCallbacks = cb;
	claimed = new ClaimObject(false);
	dataEventEnabled = false;
	errorReportingType = MSR_ERT_CARD;
	tracksToRead = MSR_TR_1_2_3;
	freezeEvents = false;
	deviceEnabled = false;
	transmitSentinels = false;
	parseDecodeData = true;
	serviceState = JPOS_S_IDLE;

	clearCardData();
	deviceRemoved = false;
	opened = true;
    }
 
    /**
     * Release errors are only printed, so close always goes on to shut the connector. clearInput
     * runs before opened is cleared because it throws on a closed service.
     */
    public void close() throws JposException{
	if( !opened ){
		return;
	}
	try{
	    if( claimed.booleanValue() ){
		release();
	    }
	}catch(JposException e ){
		System.err.println("Warning, fail to release when close");
	}
	if( connector!=null && connector.isOpened() )
	    	connector.close();
	
	clearInput();
	serviceState = JPOS_S_CLOSED;
	opened = false;
	return;
    }
    
    /**
     * When another claim is held, timeout 0 fails at once and JPOS_FOREVER waits with no limit
     * until release notifies. Any other negative timeout makes Object.wait throw, which is mapped
     * to JPOS_E_ILLEGAL. A claim still held after waking also fails as a timeout. The device setup
     * below runs outside the lock.
     */
    public void claim(int timeout) throws JposException{
	if( !opened )
	    throw new JposException(JPOS_E_CLOSED, "Service closed 189");

	if( connector==null )
	    throw new JposException(JPOS_E_EXTENDED, "connector is not binded");
	
	synchronized(claimed){
	    if( claimed.booleanValue() ){
	    	try{
				if( timeout==0 )
					throw new JposException(JPOS_E_TIMEOUT, "Fail to claim serice object, time out");
				
				claimed.wait( (timeout==JPOS_FOREVER)? 0: timeout );
				if( claimed.booleanValue() )
					throw new JposException(JPOS_E_TIMEOUT, "Fail to claim serice object, time out");
				claimed.set(true);
	    	}catch(InterruptedException e){
				throw new JposException(JPOS_E_EXTENDED, "Interrupted by other thread");
	    	}catch(IllegalArgumentException e){
				throw new JposException(JPOS_E_ILLEGAL, "negitve timeout");
	    	}
	    }else{
			claimed.set(true);
	    }
	}

	connector.ioctrl( 4096, 0 );
	deviceConfigurer.exitOpos();
	if( !deviceConfigurer.configureDevice() ){
		connector.ioctrl( 4096, 0 );
		// A claim whose device setup fails is undone, so no eventors are started for it.
		claimed.set(false);
		throw new JposException(JPOS_E_EXTENDED, "Fail to confiure device!!");
	}

	connector.ioctrl( 4096, 0 );
	
	// New eventors are built on every claim. If the error eventor fails, the data eventor already
	// started is stopped so no half-started claim remains.
	dataEventor = new Eventor();
	dataEventor.setPostfire(postfireDataEvent);
	if( !dataEventor.start(eventCallbacks, 
			     fireDataEventName, 
			     fireEventCondition, 
			     prefireDataEvent) ){
	    claimed.set(false);
	    throw new JposException(JPOS_E_EXTENDED, "unable to start data evetor server.");
	}

	errorEventor = new Eventor();
	errorEventor.setPostfire( postfireErrorEvent );

	if( !errorEventor.start(eventCallbacks,
			     fireErrorEventName,
			     fireEventCondition,
			     prefireErrorEvent ) ){
	    dataEventor.stop();
	    claimed.set(false);
	    throw new JposException(JPOS_E_EXTENDED, "unable to start error eventor server");
	}

	
    }
    
    
    /**
     * Disables reading first, so that no swipe reaches notify after the eventors stop. It then
     * stops both eventors and wakes any claim waiting on the lock. Restoring the device afterwards
     * is best effort: a failure is only traced.
     */
    public void release() throws JposException{
	if( !opened )
		return;
	
	if( getDeviceEnabled() )
	    setDeviceEnabled(false);
	
	synchronized(claimed){
	    if( !claimed.booleanValue() )
	    	return;
	    
	   
	    if( dataEventor!=null )
	    	dataEventor.stop();
	    if( errorEventor!=null )
	    	errorEventor.stop();

	    try{
	    	claimed.set(false);
		claimed.notifyAll();
		Tracer.getInstance().println("success ClaimObject notify all");
	    }catch(Exception e){
		Tracer.getInstance().print(e);
		throw new JposException(JPOS_E_EXTENDED, e.toString());
	    }
	}

	if( connector==null || !connector.isOpened() ){
		return;
	}
	
	if( !deviceConfigurer.resumeDevice() ){
		Tracer.getInstance().println("Warning, fail to set back device");
	}
    }
    
    
    public void checkHealth(int level) throws JposException{
	if( !opened )
	    throw new JposException(JPOS_E_CLOSED, "Services closed");
        // Sets a fixed success text without asking the device anything.
        checkHealthResult = "Simple check health successful.";
	return;	
    }
    
    
    public void directIO (int command, int[] data, Object object) throws JposException{
    
    }

    /**
     * Nulls the tracks and empties the text fields. The getters turn the nulls into empty arrays
     * or strings.
     */
    private void clearCardData(){
	track1Data = null;
	track2Data = null;
	track3Data = null;
	track4Data = null;
	
	firstName="";
	surname="";
	title="";
	track1Discretionary=null;
	track2Discretionary=null;
	suffix = "";
	serviceCode = "";
	middleInitial = "";
	expirationDate = "";
	accountNumber = "";
    }   
    public boolean getCapISO() throws JposException{
	return true;
    }
    
    public boolean getCapJISOne() throws JposException{
    	// Reports JIS support only for firmware above 1.3, and false before open.
    	return deviceConfigurer==null? false: deviceConfigurer.fmVersion>1.3;
    }
    
    public boolean getCapJISTwo() throws JposException{
    	return deviceConfigurer==null? false: deviceConfigurer.fmVersion>1.3;
    }
    
    public String getAccountNumber() throws JposException{
	if( !opened )
	    throw new JposException(JPOS_E_CLOSED, "Service closed 532");
    	return accountNumber==null?"":accountNumber;
    }
    
    public boolean getAutoDisable() throws JposException{
	if( !opened )
	    throw new JposException(JPOS_E_CLOSED, "Service closed 4");
	return autoDisable;
    }
    
    public void setAutoDisable(boolean value) throws JposException{
	if( !opened )
	    throw new JposException(JPOS_E_CLOSED, "Service closed ");
	autoDisable = value;
    }
    
    /**
     * Returns 0 until the first claim has created the data eventor.
     */
    public int getDataCount() throws JposException{
	if(!opened)
	    throw new JposException(JPOS_E_CLOSED, "Service closed 675");
	if( dataEventor==null )
		return 0;
	return dataEventor.getCount();
    }
    
    public boolean getDataEventEnabled() throws JposException{
	if( !opened )
	    throw new JposException(JPOS_E_CLOSED, "Service closed 201");
	return dataEventEnabled;
    }
    
    public void setDataEventEnabled(boolean value) throws JposException{
	if( !opened )
	    throw new JposException(JPOS_E_CLOSED, "Service closed 254");
	dataEventEnabled = value;
    }
    
	public boolean getDecodeData() throws JposException{
		return decodeData;
	}
	
	/**
	 * Returns early when the mode is unchanged, unless a removal is pending. Firmware below 1.69
	 * accepts only true and just records it. Otherwise the ReadServer is stopped around the mode
	 * switch and restarted afterwards. The new value is recorded only if the device accepted it,
	 * and raw mode also turns parseDecodeData off.
	 */
	public void setDecodeData(boolean value) throws JposException{
		if( decodeData==value && !deviceRemoved )
			return;
		
		// On Windows 98 with the serial connector, raw mode is refused and decodeData is pinned to
		// true before the exception.
		if(System.getProperties().getProperty("os.name").compareToIgnoreCase("Windows 98")==0){
			// connector type 4 is the serial connector
			if( connector.getType()==4 &&
					!value ){
				decodeData = true;
				throw new JposException(JPOS_E_ILLEGAL,"Decode shuld set true if connector is serial and OS is Windows 98.");
			}
		}
		
		if( deviceConfigurer.fmVersion<1.69 ){
			if( !value ){
				throw new JposException(JPOS_E_ILLEGAL,"Decode shuld set true if firmware version is less then v1.69.");
			}else{
				decodeData = true;
				return;
			}
		}
		
		connector.interrupt(100);
		boolean state = deviceEnabled;
		if( state ){
			setDeviceEnabled( false );
		}

		boolean done;	
		if( value ){
			done = deviceConfigurer.enterDecodeOpos();
			Tracer.getInstance().println("++info, enter here +++ .");
		}else{
			done = deviceConfigurer.enterRawOpos();
			parseDecodeData = false;
			Tracer.getInstance().println("++info, enter here ----.");
		}
		
		if( state ){
			setDeviceEnabled( true );
		}
		
		// The exception comes after reading has been restarted, so a failed switch still leaves
		// reading in its earlier enabled state.
		if( !done ){
			throw new JposException(JPOS_E_EXTENDED,"Fail to set DecodeData");
		}
		
		decodeData = value;
	}	

	public int getErrorReportingType() throws JposException{
	    if( !opened )
		throw new JposException(JPOS_E_CLOSED, "Server closed");
	    return errorReportingType;
	}

	/**
	 * Only MSR_ERT_CARD and MSR_ERT_TRACK are accepted. notify reads the value to decide between
	 * one generic failure and per-track error codes.
	 */
	public void setErrorReportingType(int value) throws JposException{
	    if( !opened )
		throw new JposException(JPOS_E_CLOSED, "Server closed");

	    Tracer.getInstance().println("enter setErrorReportingType("+value+")");
	    switch(value){
	     case MSR_ERT_CARD:
	     case MSR_ERT_TRACK: errorReportingType = value;
				 break;
	     default:throw new JposException(JPOS_E_ILLEGAL, "Illegal error report type" + errorReportingType);
	    }
	}
	
	public String getExpirationDate() throws JposException{
	    if( !opened )
		throw new JposException(JPOS_E_CLOSED, "Server closed");
	    return expirationDate==null?"":expirationDate;
	}
	public String getFirstName() throws JposException{
	    if( !opened )
		throw new JposException(JPOS_E_CLOSED, "Server closed");
	    return firstName==null?"":firstName;
	}

	public String getMiddleInitial() throws JposException{
	    if( !opened )
		throw new JposException(JPOS_E_CLOSED, "Server closed");
	    return middleInitial==null?"":middleInitial;
	} 
	
	public boolean getParseDecodeData() throws JposException{
	    if( !opened )
		throw new JposException(JPOS_E_CLOSED, "Server closed");
	    return parseDecodeData;
	}

	/**
	 * Sets the flag before switching the mode, so if setDecodeData throws, parseDecodeData stays
	 * true even though the device was not switched.
	 */
	public void setParseDecodeData(boolean value) throws JposException{
	    parseDecodeData = value;
	    if( parseDecodeData )
		setDecodeData(true);
	}
	
	public String getServiceCode() throws JposException{
	    if( !opened )
		throw new JposException(JPOS_E_CLOSED, "Server closed");
	    return serviceCode==null?"":serviceCode;
	}
	
	public String getSuffix() throws JposException{
	    if( !opened )
		throw new JposException(JPOS_E_CLOSED, "Server closed");
	    return suffix==null?"":suffix;
	} 

	public String getSurname() throws JposException{
	    if( !opened )
		throw new JposException(JPOS_E_CLOSED, "Server closed");
	    return surname==null?"":surname;
	}
	public String getTitle() throws JposException{
	    if( !opened )
		throw new JposException(JPOS_E_CLOSED, "Server closed");
	    return title==null?"":title;
	}
	
	public byte[] getTrack1Data() throws JposException{
	    if( !opened )
		throw new JposException(JPOS_E_CLOSED, "Server closed");
	    return track1Data==null?new byte[0]:track1Data;
	}
	public byte[] getTrack1DiscretionaryData() throws JposException{
	    if( !opened )
		throw new JposException(JPOS_E_CLOSED, "Server closed");
	    return track1Discretionary==null?new byte[0]:track1Discretionary;
	}
	public byte[] getTrack2Data() throws JposException{
	    if( !opened )
		throw new JposException(JPOS_E_CLOSED, "Server closed");
	    return track2Data==null?new byte[0]:track2Data;
	}
    	public byte[] getTrack2DiscretionaryData() throws JposException{
	    if( !opened )
		throw new JposException(JPOS_E_CLOSED, "Server closed");
	    return track2Discretionary==null?new byte[0]:track2Discretionary;
	}
	public byte[] getTrack3Data() throws JposException{
	    if( !opened )
		throw new JposException(JPOS_E_CLOSED, "Server closed");
	    return track3Data==null?new byte[0]:track3Data;
	}
	
	public int getTracksToRead() throws JposException{
	    if( !opened )
		throw new JposException(JPOS_E_CLOSED, "Server closed");
	    return tracksToRead;
	}

	public void setTracksToRead(int value) throws JposException{
	    if( !opened )
		throw new JposException(JPOS_E_CLOSED, "Server closed");
	    // Only the numeric range is checked, so any mask between track 1 alone and all four tracks
	    // is accepted.
	    if( ((value<MSRConst.MSR_TR_1) ||(value>MSR_TR_1_2_3_4)) ){
		throw new JposException(JPOS_E_ILLEGAL, "illegal value to set tracks to read.");
	    }
	    tracksToRead = value;
	}
    
	/**
	 * Drops queued but undelivered events from both eventors as well as the last card's fields.
	 */
	public void clearInput() throws JposException{
	    if( !opened )
		throw new JposException(JPOS_E_CLOSED, "Server closed");
	    if( dataEventor!=null )
			dataEventor.clear();
	    if( errorEventor!=null )
			errorEventor.clear();
	    
	    clearCardData();
	}

	public int getCapPowerReporting()throws JposException{
	    if(!opened)
		throw new JposException(JPOS_E_CLOSED, "Service closed 100");
	    return JPOS_PR_NONE;
	}

	public int getPowerNotify() throws JposException{
	    if(!opened)
		throw new JposException(JPOS_E_CLOSED, "Service closed");
	    return JPOS_PN_DISABLED;
	}
	
	/**
	 * DISABLED is accepted and ENABLED is rejected. Any other value is ignored without an error.
	 */
	public void setPowerNotify(int value) throws JposException{
	    switch(value){
	     case JPOS_PN_DISABLED: 
				 break;
	     case JPOS_PN_ENABLED: throw new JposException(JposConst.JPOS_E_ILLEGAL, "No capbility to report power state");
	    }
	}
	public int getPowerState() throws JposException{
	    return JposConst.JPOS_PS_UNKNOWN;
	}
	
	public boolean getCapTransmitSentinels()throws JposException{
	    return true;
	}
	
	public byte[] getTrack4Data() throws JposException{
	    if(!opened)
		throw new JposException(JPOS_E_CLOSED, "Service closed, 4:21 PM");
	    return track4Data==null?new byte[0]:track4Data;
	}

	public boolean getTransmitSentinels() throws JposException{
	    if(!opened)
		throw new JposException(JposConst.JPOS_E_CLOSED, "Service closed, 323");
	    return transmitSentinels;
	}
	
	public void setTransmitSentinels(boolean value) throws JposException{
	    if(!opened)
		throw new JposException(JposConst.JPOS_E_CLOSED, "Service closed, 324");
	    transmitSentinels = value;
	}
	
	public boolean getCapStatisticsReporting() throws JposException{
	    if( !opened )
		throw new JposException(JPOS_E_CLOSED, "Service closed");
	    return false;
	}
	
	public boolean getCapUpdateStatistics() throws JposException{
	    if( !opened )
		throw new JposException(JPOS_E_CLOSED, "Service closed");
	    return false;
	}
	
	public void	     resetStatistics(String statisticsBuffer) throws JposException{
	    
	}

	public void retrieveStatistics(String[] statisticsBuffer) throws JposException{
	    
	}

	public void      updateStatistics(String statisticsBuffer) throws JposException{
	    
	}

	public boolean getCapCompareFirmwareVersion() throws JposException{
	    if( !opened )
		throw new JposException(JPOS_E_CLOSED, "Service Closed 101" );
	    return false;
	}
	public boolean getCapUpdateFirmware() throws JposException{
	    if( !opened )
		throw new JposException(JPOS_E_CLOSED, "Service closed 102");
	    return false;
	}

	public void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException{
	
	}

	public void updateFirmware(String firmwareFileName) throws JposException{
	
	}

	public void	deleteInstance() throws JposException{
	    
	}
	
    
    /**
     * Does nothing before the first claim, when there is no error eventor to queue on.
     */
    private void queueFailureEvent(){
	if( errorEventor==null )	
		return;
	ErrorEventMsr 	rsp = new ErrorEventMsr( 	this, JposConst.JPOS_E_EXTENDED, 0, JPOS_EL_INPUT, JPOS_ER_CLEAR );
	errorEventor.put( rsp );
    }
    
    /**
     * result is the number of valid bytes in data. The value -100 is ignored, -101 is traced as a
     * removal, and zero or other negative values are ignored, so the previous card is kept. A
     * positive result clears the previous card and copies that many bytes, so data must hold at
     * least result bytes.
     */
    public void notify(int notifyType, int result, byte[] data){

		Tracer.getInstance().println("Enter Notifior.notify(), result=" + result);
		if( result==-100 ){
			return;
		}
		
		if( result==-101 ){
			Tracer.getInstance().println("Device is removed.");
			return;
		}
		
		if( result<=0 ){
			return;
		}
		
		clearCardData();
		
		byte[] dest = new byte[result];
		for (int i = 0; i < result;i++) {
			dest[i] = data[i] ;
		}
		
		Card card = new Card();
	       	       	
		boolean verifyCardData = card.parseTrack(dest);		
		
		byte track1[]=null;
		byte track2[]=null;
		byte track3[]=null;
		byte track4[]=null;
	
		// tracksToRead is a bit mask, MSR_TR_1 for track 1 up to MSR_TR_4 for track 4.
		// Unselected tracks are passed as null.
		if(((tracksToRead & MSR_TR_1)==MSR_TR_1) && (card.tracks[0] != null))
			track1 = card.tracks[0].data;
		
		if( ((tracksToRead & MSR_TR_2)==MSR_TR_2) && (card.tracks[1] != null) )
			track2 = card.tracks[1].data;
	       
		if( ((tracksToRead & MSR_TR_3)==MSR_TR_3) && (card.tracks[2] != null))
			track3 = card.tracks[2].data;
		
		if( ((tracksToRead & MSR_TR_4)==MSR_TR_4) && (card.tracks[3] != null))
			track4 = card.tracks[3].data;
		
		// The event is built before verification so that, in track reporting mode, the error event
		// can carry it for postfire to deliver.
		DataEventMsr dataEvent = new DataEventMsr(this,track1,track2,track3,track4);
		
		boolean trackToReadExist[] = new boolean[4];
		trackToReadExist[0] = (tracksToRead & MSR_TR_1)>0;
		trackToReadExist[1] = (tracksToRead & MSR_TR_2)>0;
		trackToReadExist[2] = (tracksToRead & MSR_TR_3)>0;
		trackToReadExist[3] = (tracksToRead & MSR_TR_4)>0;
		
		
		// Only selected tracks affect the result. A selected track flagged with an error fails the
		// card, and an existing track must also be decoded. The loop stops at the first failure,
		// and an unselected bad track does not block the data event.
		for (int i=0; i<4; i++) {
			Track trackTemp = card.tracks[i];
		    if (trackToReadExist[i]) {
		    	if ( (trackTemp != null)&&(trackTemp.error != null) )
		    		verifyCardData &=  (!trackTemp.error.isError());
		    	
		    	if( (trackTemp != null) && (trackTemp.isExist) ){
		    		if (!verifyCardData)
		    			break;
		    		verifyCardData &= (trackTemp.isDecoded);
		    		if (!verifyCardData)
		    			break;
		    			
		    	}
		    }
		} 

		if( verifyCardData ){
		    dataEventor.put(dataEvent);
			
		    checkDeviceEnabled();
		}else{
		    // In card mode the partial data is discarded and one generic failure is queued.
		    if( errorReportingType==MSR_ERT_CARD ){
			queueFailureEvent();
			checkDeviceEnabled();
			return;
		    }
				
		    int track_codes[] = new int[4];
		    for(int i1=0; i1<4; i1++){
		    	track_codes[i1] = JPOS_E_EXTENDED;
		    	
		    	// Tracks without an error keep JPOS_E_EXTENDED. Later flags override earlier ones,
		    	// so a track with both a start sentinel and an LRC error reports LRC, and the
		    	// other flag turns any code back into JPOS_E_EXTENDED.
		    	if( card.tracks[i1]==null || card.tracks[i1].error==null ||
		    		card.tracks[i1].error.isError()==false ){
		    		continue;
		    	}
		    	track_codes[i1] = card.tracks[i1].error.startSentinel?
		    			MSRConst.JPOS_EMSR_START   : track_codes[i1]; 
		    	track_codes[i1] = card.tracks[i1].error.endSentinel?
		    			MSRConst.JPOS_EMSR_END 	  : track_codes[i1];
		    	track_codes[i1] = card.tracks[i1].error.lrc?
		    			MSRConst.JPOS_EMSR_LRC 	  : track_codes[i1];
		    	track_codes[i1] = card.tracks[i1].error.other?
		    		JPOS_E_EXTENDED : track_codes[i1];
		    }
	    
		    // one byte per track, track 1 in the lowest byte
		    int errorCodes = track_codes[0] + (track_codes[1]<<8) +
		                    (track_codes[2]<<16) + (track_codes[3]<<24);
	    
		    // Uses locus INPUT_DATA with CONTINUEINPUT as the default response, which
		    // postfireErrorEvent reads as a request to deliver the attached data.
		    ErrorEventMsr rsp = new ErrorEventMsr( 	this, errorCodes, JposConst.JPOS_E_EXTENDED, JPOS_EL_INPUT_DATA, JPOS_ER_CONTINUEINPUT );
		    rsp.dataEvt = dataEvent;
		    errorEventor.put( rsp );
		    
		    checkDeviceEnabled();
		}
		
    }
	
    /**
     * Called after every card. Without autoDisable, reading is re-armed through
     * setDeviceEnabled(true), which starts a new ReadServer. With autoDisable only the
     * deviceEnabled flag is cleared. Errors are only traced, because notify has no caller to
     * report them to.
     */
    private void checkDeviceEnabled(){
		try{
		    if( !autoDisable )
			setDeviceEnabled(true);
		    else
			deviceEnabled = false;
		}catch(JposException e){
		    Tracer.getInstance().println(e);
		    Tracer.getInstance().println("Something wrong");
		}
    }
	
    /**
     * Tracks shorter than 3 bytes become null. With sentinels kept, only the last byte is dropped.
     * Otherwise the first byte and the last two are dropped. For a 10-byte track that gives bytes
     * 0 to 8, or bytes 1 to 7.
     */
    private byte[] handleSentinel(byte[] data){
    	if( data==null || data.length<3 ){
    		return null;
    	}
    	byte[] buf = new byte[ transmitSentinels? (data.length-1): (data.length-3) ];
    	int index = transmitSentinels? 0: 1;
	
    	for(int i=0; i<buf.length; i++){
    		buf[i] = data[index++];
    	}
    	return buf;
    }
    /**
     * Gives the fields their own array instead of the parser's, so later parser use cannot change
     * what the getters return.
     */
    private byte[] duplicate(byte[] b){
    	if( b==null ){
    		return null;
    	}
    	byte[] buf = new byte[ b.length ];
    	for(int i=0; i< b.length; i++){
    		buf[i] = b[i];
			}
    	return buf;
    }
}
