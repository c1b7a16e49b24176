/*
 * Plays one click sound through a single-stream SoundPool, scaling the caller's volume against the
 * music stream's maximum and staying quiet when the ringer is silent or vibrate.
 */
package com.brarivan;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

public class SoundManager
{
	SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);  
	AudioManager audioManager;
	
	int mSoundID;
	int mMax;

    public SoundManager(Context context)
    {
        audioManager = (AudioManager) context.getSystemService(
                Context.AUDIO_SERVICE);

        mMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        
        // A load failure is only logged, so mSoundID keeps its default of zero.
        try {mSoundID = soundPool.load(context, R.raw.click, 1);} 
        catch(Exception e) { Log.d("SoundManager", e.getMessage()); }
    }

    public int getMaxVolume() 
    {
      return mMax;
    }
    
    public void play(int volume)
    {
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT ||
                audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
            {

            } else 
            {
              // The volume is divided by mMax for both channels, so 5 with a maximum of 15 gives
              // about 0.33.
              soundPool.play(mSoundID, (float)volume/mMax,
                                    (float)volume/mMax, 1, 0, 1.0f);
            }
            
    }

    public void dispose() 
    {
      soundPool.release();
    }

}
