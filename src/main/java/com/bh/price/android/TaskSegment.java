/*
 * Holds int codes for a network task's outcome (1 to 5), plus separate request and response codes.
 */
package com.bh.price.android;

/**
 * For invoke network success / error description.
 */
public class TaskSegment {
    static public final int FAILED = 2;
    static public final int SUCCESS = 1;
    static public final int NET_UNAVAILABLE = 3;
    static public final int NO_RESULT = 4;
    static public final int GET_SPEECH_RESULT = 5;

    static public final int REQ_CODE = 16;
    static public final int RESP_CODE = 17;    
}
