package com.bribetra

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Single owner of adhan playback: the media player, the alarm-volume floor,
 * wake locks, and the screen-off / volume-key stop watchers.
 */
object AthanPlayer {
    private const val TAG = "AthanAlarm"

    private var player: MediaPlayer? = null

    @Volatile
    var playing: Boolean = false
        private set

    private var wakeLock: PowerManager.WakeLock? = null
    private var screenLock: PowerManager.WakeLock? = null
    private var screenOffReceiver: BroadcastReceiver? = null
    private var volumeReceiver: BroadcastReceiver? = null
    private var volumeWatchArmedAt = 0L
    private val stopListeners = CopyOnWriteArrayList<() -> Unit>()

    /**
     * The same lambda registered twice is only notified once.
     */
    fun addOnStopped(l: () -> Unit) { stopListeners.addIfAbsent(l) }
    fun removeOnStopped(l: () -> Unit) { stopListeners.remove(l) }

    /**
     * Auto playback is one-shot per prayer: if the user already stopped the athan
     * after the last ring (athanStoppedAt at or after lastRingAt, within 30 minutes),
     * a non-manual re-ring is refused. [manual] bypasses this check.
     */
    @Synchronized
    fun play(context: Context, audioPath: String?, fajr: Boolean = false, sound: String = "athan", manual: Boolean = false) {
        val ctx = context.applicationContext

        if (playing) return // already playing — don't double-start

        if (!manual) {
            val lastRing = AthanAlarmStore.getDiag(ctx, "lastRingAt")?.toLongOrNull() ?: 0L
            val stopped = AthanAlarmStore.getDiag(ctx, "athanStoppedAt")?.toLongOrNull() ?: 0L
            // Suppress only a re-ring for the same ring the user already stopped.
            if (lastRing > 0 && stopped >= lastRing && System.currentTimeMillis() - lastRing < 30 * 60_000L) {
                AthanAlarmStore.setDiag(ctx, "lastPlay", "refused-already-stopped@${System.currentTimeMillis()}")
                return
            }
        }

        // Soft sounds return before wake locks and watchers are set up, so playing stays false and
        // no stop listeners fire.
        if (sound == "vibrate" || sound == "silent") {
            // Soft notification — nothing audio to start. Record that we deliberately
            // did nothing, for diagnostics.
            AthanAlarmStore.setDiag(ctx, "lastPlay", "soft-$sound@${System.currentTimeMillis()}")
            return
        }

        // Raise the alarm stream to at least half its maximum, and record the
        // volume and output route for diagnostics.
        try {
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val stream = AudioManager.STREAM_ALARM
            val cur = am.getStreamVolume(stream)
            val max = am.getStreamMaxVolume(stream)
            AthanAlarmStore.setDiag(ctx, "volAtPlay", "${cur}/${max}")
            // Example: max 7 gives floor 3; max 1 gives 0, which is raised to 1.
            val floor = (max / 2).coerceAtLeast(1)
            if (cur < floor) {
                am.setStreamVolume(stream, floor, 0)
                AthanAlarmStore.setDiag(ctx, "raisedVolumeAt", "${System.currentTimeMillis()}")
            }
            val devices = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            val bluetooth = devices.any {
                it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                    it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
            }
            val wired = devices.any {
                it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                    it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                    it.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
                    it.type == AudioDeviceInfo.TYPE_USB_DEVICE
            }
            // Bluetooth takes priority when wired and Bluetooth outputs are both present.
            AthanAlarmStore.setDiag(ctx, "routeAtPlay",
                if (bluetooth) "bluetooth" else if (wired) "wired" else "speaker")
        } catch (e: Exception) {
            Log.w(TAG, "volume raise failed", e)
            AthanAlarmStore.setDiag(ctx, "volAtPlay", "check-failed:${e.javaClass.simpleName}")
        }

        // Partial CPU wake lock and a dim-screen wake lock for up to 6 minutes;
        // both are released in stop().
        try {
            val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "athan:playback")
            // Not reference-counted, so the single release() in stop() frees it. The 6-minute
            // timeout ends the hold if stop() never runs.
            wl.setReferenceCounted(false)
            wl.acquire(6 * 60_000L)
            wakeLock = wl
            @Suppress("DEPRECATION")
            val sl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "athan:screen")
            sl.setReferenceCounted(false)
            sl.acquire(6 * 60_000L)
            screenLock = sl
        } catch (e: Exception) {
            Log.w(TAG, "wakelock failed", e)
        }

        try {
            player?.release()
            val mp = MediaPlayer()
            // Held at once, so that stop() releases it when a later step fails.
            player = mp
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            // A voice file is used only if its path is non-empty and the file exists; otherwise a
            // shipped sound is used.
            val voice = if (!audioPath.isNullOrEmpty() && File(audioPath).exists()) audioPath else null
            // Pick the data source and remember which branch was used, for diagnostics.
            val source = when {
                sound == "takbir" -> { mp.setDataSource(ctx, Uri.parse("android.resource://${ctx.packageName}/${R.raw.athan_takbir}")); "takbir" }
                sound == "hayya" -> { mp.setDataSource(ctx, Uri.parse("android.resource://${ctx.packageName}/${R.raw.athan_hayya}")); "hayya" }
                sound == "closing" -> { mp.setDataSource(ctx, Uri.parse("android.resource://${ctx.packageName}/${R.raw.athan_closing}")); "closing" }
                // Branch order matters. The named sounds win over fajr. On a Fajr alarm a voice
                // file is used only if it ends with "-fajr.mp3"; a non-Fajr voice file never plays
                // for Fajr.
                fajr && voice != null && voice.endsWith("-fajr.mp3") -> { mp.setDataSource(voice); "voice-fajr" }
                // A Fajr alarm without a usable Fajr voice file falls back to the
                // shipped Fajr athan.
                fajr -> { mp.setDataSource(ctx, Uri.parse("android.resource://${ctx.packageName}/${R.raw.athan_fajr}")); "fallback-fajr" }
                voice != null -> { mp.setDataSource(voice); "voice" }
                else -> { mp.setDataSource(ctx, Uri.parse("android.resource://${ctx.packageName}/${R.raw.athan_default}")); "fallback-athan" }
            }
            mp.setOnCompletionListener { try { (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(AthanAlarmReceiver.RING_ID) } catch (_: Exception) {}; stop(ctx) }
            mp.setOnErrorListener { _, what, extra ->
                AthanAlarmStore.setDiag(ctx, "lastPlay", "media-error:$what/$extra@${System.currentTimeMillis()}")
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                stop(ctx); true
            }
            // prepare() is synchronous and blocks the caller while holding this object's lock.
            mp.prepare()
            mp.start()
            // Record the exact branch that started.
            AthanAlarmStore.setDiag(ctx, "lastPlay", "$source@${System.currentTimeMillis()}")
            // playing is set only after start() succeeds. On any exception, stop() releases the
            // player and the wake locks and notifies the listeners.
            playing = true
            watchScreenOff(ctx)
            watchVolumeKeys(ctx)
        } catch (e: Exception) {
            Log.w(TAG, "playback failed", e)
            AthanAlarmStore.setDiag(ctx, "lastPlay", "failed:${e.message}@${System.currentTimeMillis()}")
            stop(ctx)
        }
    }

    /** Stops the athan, as a person stop, when the screen turns off while it plays. */
    private fun watchScreenOff(ctx: Context) {
        if (screenOffReceiver != null) return
        try {
            val r = object : BroadcastReceiver() {
                override fun onReceive(c: Context, i: Intent) {
                    if (i.action == Intent.ACTION_SCREEN_OFF) {
                        stopByPerson(c.applicationContext, "screen-off")
                    }
                }
            }
            ctx.registerReceiver(r, IntentFilter(Intent.ACTION_SCREEN_OFF))
            screenOffReceiver = r
        } catch (e: Exception) { Log.w(TAG, "screen-off watch failed", e) }
    }

    private fun unwatchScreenOff(ctx: Context) {
        try { screenOffReceiver?.let { ctx.unregisterReceiver(it) } } catch (_: Exception) {}
        screenOffReceiver = null
    }

    /**
     * Treats any volume change while the athan plays as a person stop. Events
     * within ~1.2s of arming the watch are ignored.
     */
    private fun watchVolumeKeys(ctx: Context) {
        if (volumeReceiver != null) return
        try {
            volumeWatchArmedAt = System.currentTimeMillis()
            val r = object : BroadcastReceiver() {
                override fun onReceive(c: Context, i: Intent) {
                    // A volume broadcast arriving within 1.2 s of arming is ignored, which
                    // includes one from the floor raise in play().
                    if (System.currentTimeMillis() - volumeWatchArmedAt < 1200L) return
                    stopByPerson(c.applicationContext, "volume-key")
                }
            }
            // A volume change on any stream counts, not just the alarm stream.
            ctx.registerReceiver(r, IntentFilter("android.media.VOLUME_CHANGED_ACTION"))
            volumeReceiver = r
        } catch (e: Exception) { Log.w(TAG, "volume-key watch failed", e) }
    }

    private fun unwatchVolumeKeys(ctx: Context) {
        try { volumeReceiver?.let { ctx.unregisterReceiver(it) } } catch (_: Exception) {}
        volumeReceiver = null
    }

    /**
     * A person (or the screen-off watch) ended the athan: stop it and record it
     * as a real stop (time, prayer and how). Auto-stops (end of playback, errors)
     * call stop() directly and are not recorded here.
     */
    fun stopByPerson(context: Context, how: String) {
        val ctx = context.applicationContext
        // Clear the ring notification in the same step the sound stops.
        try {
            (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(AthanAlarmReceiver.RING_ID)
        } catch (_: Exception) {}
        // Recording athanStoppedAt at or after lastRingAt makes play() refuse automatic re-rings
        // of this ring for 30 minutes.
        stop(ctx)
        try {
            val now = System.currentTimeMillis().toString()
            AthanAlarmStore.setDiag(ctx, "athanStoppedAt", now)
            // Remember which prayer was ringing when stopped.
            val ringingPrayer = AthanAlarmStore.getDiag(ctx, "lastRingPrayer")
                ?: AthanAlarmStore.getDiag(ctx, "lastFiredPrayer") ?: ""
            AthanAlarmStore.setDiag(ctx, "athanStoppedPrayer", ringingPrayer)
            AthanAlarmStore.setDiag(ctx, "athanStoppedBy", "$how@$now")
        } catch (_: Exception) {}
    }

    fun quietRingNotification(context: Context) {
        val ctx = context.applicationContext
        // Cancel the ring notification now and again at +1.5s / +4s, in case it
        // is posted after playback started.
        val neutralize = Runnable {
            try {
                (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(AthanAlarmReceiver.RING_ID)
            } catch (_: Exception) {}
        }
        neutralize.run()
        // The handler runs on the main looper, so this may be called from any thread.
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed(neutralize, 1500L)
        handler.postDelayed(neutralize, 4000L)
    }

    @Synchronized
    fun stop(context: Context) {
        // Every step tolerates missing state, so stop() may be called repeatedly or when nothing
        // plays. It still notifies and clears any registered listeners.
        playing = false
        val ctx = context.applicationContext
        unwatchScreenOff(ctx)
        unwatchVolumeKeys(ctx)
        try { player?.stop() } catch (_: Exception) {}
        try { player?.release() } catch (_: Exception) {}
        player = null
        try { if (wakeLock?.isHeld == true) wakeLock?.release() } catch (_: Exception) {}
        wakeLock = null
        try { if (screenLock?.isHeld == true) screenLock?.release() } catch (_: Exception) {}
        screenLock = null
        // Snapshot and clear the listeners before notifying them.
        val snapshot = stopListeners.toList()
        // Clearing before the calls means each registration fires at most once, and a listener may
        // add or remove listeners while it runs.
        stopListeners.clear()
        for (l in snapshot) {
            try { l() } catch (_: Exception) {}
        }
    }
}
