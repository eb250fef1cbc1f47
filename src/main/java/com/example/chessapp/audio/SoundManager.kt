/*
 * Plays three short sound effects through a SoundPool and streams music through a single
 * MediaPlayer. Both on/off switches are persisted in preferences. init binds everything to the
 * application context. onAppResumed, onAppPaused and the musicEnabled setter all go through
 * updateRadio, which starts the stream only while music is on and the app is resumed. radioState
 * publishes connection progress as a StateFlow for observers. Before init, nothing plays: the
 * switches read their defaults, and both soundPool and appContext are still null.
 */
package com.example.chessapp.audio

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import com.example.chessapp.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * OFF is set on every stop, including each pause. ERROR stays until the next updateRadio call.
 */
enum class RadioState { OFF, CONNECTING, PLAYING, ERROR }

/**
 * Background music (an internet radio stream) and move sound effects. The radio plays only while
 * music is enabled and the app is in front; both switches are kept in SharedPreferences "sound".
 */
object SoundManager {
    private var appContext: Context? = null
    private var prefs: SharedPreferences? = null
    private var soundPool: SoundPool? = null
    /**
     * Sound ids returned by SoundPool.load; they stay 0 until init has run.
     */
    private var moveSound = 0
    private var captureSound = 0
    private var selectSound = 0
    /**
     * Non-null while the stream is connecting or playing; startRadio uses it as its guard against
     * opening a second stream.
     */
    private var player: MediaPlayer? = null
    /**
     * Starts false, so music cannot begin before the first onAppResumed.
     */
    private var resumed = false

    private val _radioState = MutableStateFlow(RadioState.OFF)
    val radioState: StateFlow<RadioState> = _radioState.asStateFlow()

    /**
     * Defaults to off; assigning it starts or stops the stream at once.
     */
    var musicEnabled: Boolean
        get() = prefs?.getBoolean("music", false) ?: false
        set(value) {
            prefs?.edit()?.putBoolean("music", value)?.apply()
            updateRadio()
        }

    var sfxEnabled: Boolean
        get() = prefs?.getBoolean("sfx", true) ?: true
        set(value) {
            prefs?.edit()?.putBoolean("sfx", value)?.apply()
        }

    /** Called from every Activity.onCreate; the sounds are loaded once per Application. */
    fun init(context: Context) {
        val ctx = context.applicationContext
        // Returning here on a repeated application context keeps the loaded sounds. A different
        // context first releases the old player and pool, so they are not leaked.
        if (ctx === appContext) return
        releasePlayer()
        soundPool?.release()
        appContext = ctx
        prefs = ctx.getSharedPreferences("sound", Context.MODE_PRIVATE)
        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // At most three effects overlap. load returns ids immediately and decodes in the
        // background.
        soundPool = SoundPool.Builder().setMaxStreams(3).setAudioAttributes(attributes).build().also {
            moveSound = it.load(ctx, R.raw.sfx_move, 1)
            captureSound = it.load(ctx, R.raw.sfx_capture, 1)
            selectSound = it.load(ctx, R.raw.sfx_select, 1)
        }
    }

    fun onAppResumed() {
        resumed = true
        updateRadio()
    }

    fun onAppPaused() {
        resumed = false
        updateRadio()
    }

    fun playMove() = play(moveSound)

    fun playCapture() = play(captureSound)

    fun playSelect() = play(selectSound)

    private fun play(soundId: Int) {
        // Arguments: full left and right volume, priority 1, no loop, normal rate.
        if (sfxEnabled) soundPool?.play(soundId, 1f, 1f, 1, 0, 1f)
    }

    private fun updateRadio() {
        if (musicEnabled && resumed) startRadio() else stopRadio()
    }

    private fun startRadio() {
        val ctx = appContext ?: return
        // Already connecting or playing, so repeated resumes keep the current stream.
        if (player != null) return
        _radioState.value = RadioState.CONNECTING
        val mp = MediaPlayer()
        // Stored before preparing, so a pause during connection releases this player.
        player = mp
        mp.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
        )
        // prepareAsync completes here; only now does the state become PLAYING.
        mp.setOnPreparedListener {
            it.start()
            _radioState.value = RadioState.PLAYING
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to report
        // completion.
        mp.setOnErrorListener { _, _, _ ->
            failRadio()
            true
        }
        try {
            // setDataSource or prepareAsync may throw; the catch turns that into the same ERROR
            // path.
            mp.setDataSource(ctx.getString(R.string.radio_stream_url))
            mp.prepareAsync()
        } catch (_: Exception) {
            failRadio()
        }
    }

    /** Releases the player and reports the error; the next resume or switch-on tries again. */
    private fun failRadio() {
        releasePlayer()
        _radioState.value = RadioState.ERROR
    }

    private fun stopRadio() {
        releasePlayer()
        _radioState.value = RadioState.OFF
    }

    private fun releasePlayer() {
        // Cleared after release so that startRadio can create a fresh player later.
        player?.release()
        player = null
    }
}
