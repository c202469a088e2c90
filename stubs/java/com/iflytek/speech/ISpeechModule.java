// Stand-in for the iFlytek speech SDK (com.iflytek.speech): ISpeechModule, the engine handed to InitListener.
package com.iflytek.speech;

/**
 * A speech engine whose start-up is reported through InitListener.
 */
public interface ISpeechModule {
}
