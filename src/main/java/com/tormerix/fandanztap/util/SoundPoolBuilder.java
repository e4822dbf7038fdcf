/*
 * Builds a SoundPool for game sound effects, choosing by the running API level. Lollipop and later
 * use SoundPool.Builder with game usage attributes and 25 streams; older devices get the
 * deprecated constructor with 10 streams on the music stream.
 */
package com.tormerix.fandanztap.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

/**
 * Clase se encarga de instanciar un SoundPool dependiendo de la version de la Api del dispositivo
 * 
 *
 */
public class SoundPoolBuilder {

	private static final String TAG = SoundPoolBuilder.class.getSimpleName();
	private static AudioManager audioManager;

	/**
	 * TargetApi allows the Lollipop-only classes here; the SDK_INT check keeps them from running
	 * on older devices.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@SuppressWarnings("deprecation")
	public static SoundPool buildSoundPool(Activity activity){
		SoundPool soundPool;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			AudioAttributes audioAttributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_GAME)
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.build();
			soundPool = new SoundPool.Builder().setMaxStreams(25).setAudioAttributes(audioAttributes).build();

		} else {

			//Código antes de la versión de Android 5.0
			soundPool =  buildBeforeAPI21(activity);

		}
		
		return soundPool;
	}

	private static SoundPool buildBeforeAPI21(Activity activity) {
        audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
        // Makes the volume keys control the music stream, the same stream the pool plays on, while
        // this activity is in front.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The last argument is the sample-rate converter quality; 0 keeps the default.
        return new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
    }
}
