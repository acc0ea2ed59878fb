/*
 * Event whose text reports the fixed version string held in its field.
 */
package com.velnevo.opal.status;

import com.velnevo.events.BaseEvent;

public class SerializationVersion extends BaseEvent
{
    public String toString() 
    {
        return "Serialization version: " + version;
    }
    
    String version = "1.0.0";
}
