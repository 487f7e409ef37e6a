/*
 * Plays short UI feedback sounds through one shared instance: a click sample loaded into a
 * SoundPool and a generated beep from a ToneGenerator. getInstance builds it lazily from the
 * application context, and release frees both audio objects together.
 */
package net.braletec.app.stocktake.util

import android.content.Context
import android.media.AudioManager
import android.media.SoundPool
import android.media.ToneGenerator
import net.braletec.app.stocktake.R

class SoundManager private constructor(context: Context) {
    private var soundPool: SoundPool
    private var clickSoundId: Int = 0
    private var toneGenerator: ToneGenerator
    
    init {
        // A single stream, so at most one click plays at a time.
        soundPool = SoundPool.Builder()
            .setMaxStreams(1)
            .build()
        
        // Create ToneGenerator for beep sound
        toneGenerator = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100)
        
        // Load the click sound from resources
        clickSoundId = soundPool.load(context, R.raw.click, 1)
    }
    
    fun playClickSound() {
        // Full left and right volume, priority 1, no loop and normal playback rate.
        soundPool.play(clickSoundId, 1f, 1f, 1, 0, 1f)
    }
    
    fun playBeepSound() {
        // Play a 250 ms beep
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2, 250)
    }
    
    fun release() {
        soundPool.release()
        toneGenerator.release()
    }
    
    companion object {
        @Volatile
        private var INSTANCE: SoundManager? = null
        
        fun getInstance(context: Context): SoundManager {
            // The lock-free first read skips locking once the instance exists; the check inside
            // the lock stops two threads that both saw null from building two instances.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: run {
                    val instance = SoundManager(context.applicationContext)
                    INSTANCE = instance
                    instance
                }
            }
        }
    }
}
