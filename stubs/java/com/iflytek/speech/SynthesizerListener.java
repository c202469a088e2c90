// Stand-in for the iFlytek speech SDK (com.iflytek.speech): SynthesizerListener and its Stub.
package com.iflytek.speech;

import android.os.RemoteException;

/**
 * Progress of one startSpeaking call: begin, pause/resume, progress, then completed (code 0 when
 * spoken to the end).
 */
public interface SynthesizerListener {

    void onSpeakBegin() throws RemoteException;

    void onSpeakPaused() throws RemoteException;

    void onSpeakResumed() throws RemoteException;

    void onBufferProgress(int percent) throws RemoteException;

    void onSpeakProgress(int percent) throws RemoteException;

    void onCompleted(int code) throws RemoteException;

    /** The base class callers extend. */
    abstract class Stub implements SynthesizerListener {
    }
}
