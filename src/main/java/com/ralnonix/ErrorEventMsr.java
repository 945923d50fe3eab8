package com.ralnonix;

import jpos.events.ErrorEvent;

/**
 * Error Event and Data Event for Ralnonix.
 */
public class ErrorEventMsr extends ErrorEvent{
    /**
     * Data part of error event
     */
    public DataEventMsr dataEvt=null;
    /**
     * Constructor function
     * Creates a new instance of ErrorEventMsr. The data part is not
     * constructed here; set dataEvt before giving it to the
     * event callback of error event.
     * @param source the event source
     * @param errorCode error code
     * @param errorCodeExtended error code extended
     * @param errorLocus error locus
     * @param errorResponse error response
     */
    public ErrorEventMsr(Object source, int errorCode, int errorCodeExtended, int errorLocus, int errorResponse) {
        // dataEvt stays null until the caller assigns it, so a receiver must handle a missing data
        // part.
        super(source, errorCode, errorCodeExtended, errorLocus, errorResponse);
    }

}
