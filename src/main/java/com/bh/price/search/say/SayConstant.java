/*
 * Holds the intent extra key names and the request code used for speech results.
 */
package com.bh.price.search.say;

public class SayConstant {
	protected static final String SPEECH_RESULT_VALUE  = "speechResultValue";
	protected static final String SPEECH_RESULT_STATUS = "speechResultStatus";
	protected static final int GET_SPEECH_RESULT = 1;
}
