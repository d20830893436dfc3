/*
 * Runs adhan playback as a started foreground service that relays work to AthanPlayer and mirrors
 * its lifetime. A start intent either stops playback through ACTION_STOP or reads its extras,
 * posts the ongoing notification and asks AthanPlayer to play. The notification's Stop action
 * sends ACTION_STOP back to this same service. When AthanPlayer stops for any reason, it calls the
 * registered onStopped callback, which removes the notification and ends the service.
 */
package com.bribetra

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * Plays the adhan as a foreground media-playback service and lets the user
 * stop it from the notification.
 */
class AthanPlaybackService : Service() {

    companion object {
        /**
         * Sent back to this service by the notification's Stop action through stopIntent.
         */
        const val ACTION_STOP = "com.bribetra.STOP_ATHAN"
        const val ACTION_PLAY = "com.bribetra.PLAY_ATHAN"
        private const val NOTIF_ID = 7711
        const val CHANNEL = "athan_alarm"
    }

    // If AthanPlayer stops playback for any reason (screen-off, volume-key stop,
    // completion, error), drop the foreground notification and stop the service.
    private val onStopped: () -> Unit = { stopSelfSafely() }

    /**
     * START_NOT_STICKY means the system does not restart the service with a null intent after
     * killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            AthanPlayer.stopByPerson(this, "service-stop")
            stopSelfSafely()
            return START_NOT_STICKY
        }

        // Every extra is read through intent?, so a null intent still plays with defaults and a
        // localized label.
        val label = intent?.getStringExtra("label") ?: NativeText.timeForPrayer(NativeText.isAr(this))
        val path = intent?.getStringExtra("audioPath")
        val fajr = intent?.getBooleanExtra("fajr", false) ?: false
        // A missing or empty sound becomes "athan", which AthanPlayer treats as the default voice
        // or its shipped fallback.
        val sound = intent?.getStringExtra("sound")?.takeIf { it.isNotEmpty() } ?: "athan"
        val manual = intent?.getBooleanExtra("manual", false) ?: false

        startForegroundNotif(label)
        // The callback is re-added on every start because AthanPlayer.stop() clears its listener
        // list after notifying it, and addIfAbsent keeps repeated starts from registering it
        // twice.
        AthanPlayer.addOnStopped(onStopped)
        AthanPlayer.play(this, path, fajr, sound, manual)
        // Clear the ring notification, but only if audio actually started.
        if (AthanPlayer.playing) AthanPlayer.quietRingNotification(this)
        return START_NOT_STICKY
    }

    private fun ensureChannel(ar: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Reuse the existing channel, only updating its labels.
        if (nm.getNotificationChannel(CHANNEL) != null) {
            NativeText.relabelChannel(nm, CHANNEL, NativeText.chAthanPrayer(ar), NativeText.chAthanPrayerDesc(ar))
            return
        }
        val ch = NotificationChannel(CHANNEL, NativeText.chAthanPrayer(ar), NotificationManager.IMPORTANCE_HIGH).apply {
            description = NativeText.chAthanPrayerDesc(ar)
            setSound(null, null) // audio is played by MediaPlayer
            enableVibration(true)
        }
        nm.createNotificationChannel(ch)
    }

    private fun startForegroundNotif(label: String) {
        val ar = NativeText.isAr(this)
        ensureChannel(ar)
        val openIntent = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Request code 1 keeps this PendingIntent distinct from openIntent's code 0.
        val stopIntent = PendingIntent.getService(
            this, 1,
            Intent(this, AthanPlaybackService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notif = Notification.Builder(this, CHANNEL)
            .setContentTitle(label)
            .setContentText(NativeText.takbirTimeToPray(ar))
            .setSmallIcon(applicationInfo.icon)
            .setContentIntent(openIntent)
            .setAutoCancel(false)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_ALARM)
            .addAction(Notification.Action.Builder(null, NativeText.stop(ar), stopIntent).build())
            .build()
        // From Q on, declare the media-playback foreground service type explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            @Suppress("DEPRECATION")
            startForeground(NOTIF_ID, notif)
        }
    }

    /**
     * stopForeground is wrapped because the service may not be in the foreground yet.
     * STOP_FOREGROUND_REMOVE also drops the notification.
     */
    private fun stopSelfSafely() {
        try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Exception) {}
        stopSelf()
    }

    override fun onDestroy() {
        // Removes the callback so that the long-lived AthanPlayer object no longer refers to a
        // destroyed service.
        AthanPlayer.removeOnStopped(onStopped)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
