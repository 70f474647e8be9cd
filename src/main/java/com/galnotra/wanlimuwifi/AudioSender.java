/*
 * Captures mono 16-bit PCM from the microphone at 44100 Hz on a background thread. startRecording
 * builds the recorder if none exists and starts a thread that runs run(). run() starts capture,
 * reads chunks until stopRecording clears the shared isRecording flag, then stops, releases and
 * nulls the recorder.
 */
package com.galnotra.wanlimuwifi;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

public class AudioSender implements Runnable 
{
	String LOG = "iMVR";
	private AudioRecord audioRecord;
    private boolean isRecording;

    /**
     * construction
     */
    public AudioSender() 
    {
        isRecording = false;
    }
        
    public void startRecording() {
    	// Only an ERROR_BAD_VALUE result skips recording; the recorder gets twice this minimum
    	// size.
    	int audioBufSize = AudioRecord.getMinBufferSize(44100,AudioFormat.CHANNEL_IN_MONO ,AudioFormat.ENCODING_PCM_16BIT);
    	Log.e("iMVR","audioBufSize:"+audioBufSize);
    	if (audioBufSize!=AudioRecord.ERROR_BAD_VALUE)
    	{
    		// run() nulls the recorder after release, so each new start builds a fresh one.
    		if (audioRecord==null)
    			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
                     AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,audioBufSize*2);
        
    		new Thread(this).start();
    	}
    }
    /**
     * stop recording; the recording thread releases the recorder
     */
    public void stopRecording() 
    {
       Log.e("iMVR","stopRecording");
       isRecording = false;
    }

    public boolean isRecording() 
    {
        return isRecording;
    }

    private void StartSendAudio()
	{
    	Log.e("iMVR","StartSendAudio");
    	int iLbcEncSize = 384;
		byte [] readbuf = new byte[iLbcEncSize];
		// Each read asks for 384 bytes, which is 192 samples of two bytes each.
		while(isRecording==true)
    	{
			audioRecord.read(readbuf, 0, iLbcEncSize);
    	}
    }
	public void run() 
    {
        Log.v(LOG, "run");
        audioRecord.startRecording();
        // The flag is set only once the thread runs, so isRecording() returns false until then.
        isRecording = true;
        StartSendAudio();
        if (null != audioRecord) 
        {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
        isRecording = false;
        Log.e("iMVR","end StartSendAudio OK");
    }
}
