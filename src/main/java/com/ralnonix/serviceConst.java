package com.ralnonix;

/**
 * This interface for constants used for initialization
 */
public interface serviceConst {
    /**
     * description and version
     */
    public String serviceDesc="JPOS service for Mini MSR",
    /**
     * @see serviceDesc
     */
        physicalDesc="Mini MSR HP 2005~2009",
    /**
     * @see serviceDesc
     */
        physicalName="RalnoNix";
    /**
     * @see serviceDesc
     */
    public int serviceVersion=1009018;
    /**
     * connector for reading data
     */
    public  String connectorClass="connectorClass",
    /**
     * connector for writing command
     */
        connectorName="connector";
}
