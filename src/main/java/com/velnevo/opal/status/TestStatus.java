/*
 * Parses a test status line into system and subsystem names and a status code that getStatusString
 * and toString turn into text.
 */
package com.velnevo.opal.status;

import com.velnevo.events.BaseEvent;

import java.util.StringTokenizer;

public class TestStatus extends BaseEvent {
    public TestStatus(String s) {
        StringTokenizer st = new StringTokenizer(s);
        String token;

        // Two tokens are skipped; the third and fourth are the system and subsystem, the fifth the
        // status word.
        token = st.nextToken();
        token = st.nextToken();

        system = st.nextToken();
        subsystem = st.nextToken();

        token = st.nextToken();

        // Matching ignores case; any other word leaves status at 0, which getStatusString reports
        // as Unknown status.
        if (token.equalsIgnoreCase("started"))
            status = RUNNING;
        else if (token.equalsIgnoreCase("passed"))
            status = PASSED;
        else if (token.equalsIgnoreCase("failed"))
            status = FAILED;
    }

    public String getSystem() {
        return system;
    }

    public String getSubSystem() {
        return subsystem;
    }

    public int getStatus() {
        return status;
    }

    public String getStatusString() {
        switch (status) {
        case PASSED:
            return "Passed";
        case FAILED:
            return "Failed";
        case RUNNING:
            return "Running";
        default:
            return "Unknown status";
        }
    }

    public String toString() 
    {
    	// For a line x y audio loop passed, this gives audio loop Passed.
    	return getSystem() + " " + getSubSystem() + " " + getStatusString();
    }
    
    public static final int PASSED = 1;
    public static final int FAILED = 2;
    public static final int RUNNING = 3;

    private int status;
    private String system;
    private String subsystem;
}
