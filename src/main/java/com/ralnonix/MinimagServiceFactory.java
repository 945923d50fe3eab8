package com.ralnonix;

import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

/**
 * Factory that the JavaPOS config loader calls for the entry in jpos.xml.
 */
public class MinimagServiceFactory implements JposServiceInstanceFactory{
    public JposServiceInstance createInstance(String logicalName, JposEntry entry){
        return new MinimagService(entry);
    }
}
