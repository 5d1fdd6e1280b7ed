/*
 * Process-wide sound effect player that loads five short clips into a SoundPool of two streams and
 * plays them at a volume fixed at construction. getInstance creates the single instance lazily on
 * the first call, using that call's context; later contexts are ignored. The loaded flag is set
 * from the pool's load-complete callback and guards playback.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.core;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.quaratia.kuji.camera.fujicam.camerafx.R;

public class SoundPlayer {

    private static SoundPlayer instance;

    private boolean playing = false;
    private boolean muted;
    private boolean loaded = false;

    private SoundPool soundPool;
    private AudioManager audioManager;

    private float volume, normalizedVolume, maxVolume;

    private int shutterSoundId;
    private int streamId;
    private int playingStreamId;
    private int flashSoundId;
    private final int loadFilmId;
    private final int windId;
    private final int windReadyId;

    public static SoundPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new SoundPlayer(context);
        }
        return instance;
    }

    private SoundPlayer(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Music-stream volume as a fraction of its maximum; for example, 5 of 15 gives about 0.33.
        // It is read once, so later volume changes do not apply.
        normalizedVolume = volume / maxVolume;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            soundPool = new SoundPool.Builder().setMaxStreams(2).build();
        } else {
            soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        }
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId,
                                       int status) {
                // Set on the first completed load of any clip, whatever the status, not after all
                // five.
                loaded = true;
            }
        });

        flashSoundId = soundPool.load(context, R.raw.flash_sound, 1);
        shutterSoundId = soundPool.load(context, R.raw.shutter_sound, 1);
        loadFilmId = soundPool.load(context, R.raw.load_film, 1);
        windId = soundPool.load(context, R.raw.wind, 1);
        windReadyId = soundPool.load(context, R.raw.wind_ready, 1);
    }

    /**
     * Stops streamId only while playing is true; otherwise does nothing.
     */
    public void stopLoop() {
        if (playing) {
            soundPool.stop(streamId);
            playing = false;
        }
    }

    public void playShutter() {
        if (loaded && !playing && isSoundEnabled()) {
            // Plays the shutter clip once (loop 0) at normal rate with priority 2.
            playingStreamId = soundPool.play(shutterSoundId, normalizedVolume, normalizedVolume, 2, 0, 1f);
            playing = false;
        }
    }

    public boolean isSoundEnabled() {
        return false;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

}
