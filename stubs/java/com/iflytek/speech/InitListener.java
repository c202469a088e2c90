// Stand-in for the iFlytek speech SDK (com.iflytek.speech): InitListener.
package com.iflytek.speech;

/**
 * Told once the engine has started; code 0 means ready.
 */
public interface InitListener {
    void onInit(ISpeechModule module, int code);
}
