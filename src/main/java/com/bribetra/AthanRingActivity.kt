/*
 * Shows a full-screen alarm screen that wakes the device and appears over the lock screen, builds
 * its views in code, and starts athan playback through AthanPlayer using extras from the launching
 * intent. It registers onStopped with AthanPlayer before playback starts and removes it in
 * onDestroy, so a stop reported from elsewhere closes the screen on the UI thread. The Stop button
 * and either volume key call stopByPerson with their own reason tag and then finish.
 */
package com.bribetra

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The dedicated full-screen ringing surface for an athan alarm.
 * Built entirely in code (no XML), English or Arabic per the app locale.
 */
class AthanRingActivity : Activity() {

  // When playback stops, the activity closes.
  private val onStopped: () -> Unit = { runOnUiThread { if (!isFinishing) finish() } }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Keep-screen-on is added for both API branches, and the pre-O_MR1 branch adds it a second
    // time along with the legacy lock-screen flags.
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true)
      setTurnScreenOn(true)
      // A failed keyguard dismissal is ignored, so the ring screen still shows over the lock
      // screen.
      try {
        (getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager)
          .requestDismissKeyguard(this, null)
      } catch (_: Exception) { }
    } else {
      @Suppress("DEPRECATION")
      window.addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
      )
    }

    val ar = NativeText.isAr(this)
    // A missing label falls back to the localized text, but an empty label is shown as is, unlike
    // sound below.
    val label = intent?.getStringExtra("label") ?: NativeText.timeForPrayer(ar)
    val audioPath = intent?.getStringExtra("audioPath")
    val fajr = intent?.getBooleanExtra("fajr", false) ?: false
    // A missing sound and an empty sound both become "athan".
    val sound = intent?.getStringExtra("sound")?.takeIf { it.isNotEmpty() } ?: "athan"

    setContentView(buildUi(label, ar))
    // The listener is registered before play, so a stop reported during or right after play still
    // finishes this activity.
    AthanPlayer.addOnStopped(onStopped)
    AthanPlayer.play(this, audioPath, fajr, sound)
    // The ring notification is made quiet only if playback actually started.
    if (AthanPlayer.playing) AthanPlayer.quietRingNotification(this)
    AthanAlarmStore.setDiag(this, "lastRing", "shown@" + System.currentTimeMillis())
  }

  private fun buildUi(label: String?, ar: Boolean): LinearLayout {
    // Converts dp to whole pixels, truncating: 32dp at density 2.0 gives 64px.
    fun dp(v: Float) = TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics
    ).toInt()
    return LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
      setBackgroundColor(Color.parseColor("#0B1F17"))
      setPadding(dp(32f), dp(32f), dp(32f), dp(32f))
      addView(TextView(context).apply {
        text = "الله أكبر"
        setTextColor(Color.parseColor("#E8C878"))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 44f)
        typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER
      })
      addView(TextView(context).apply {
        text = label
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f)
        gravity = Gravity.CENTER
        setPadding(0, dp(16f), 0, 0)
      })
      addView(TextView(context).apply {
        text = NativeText.itsTimeToPray(ar)
        setTextColor(Color.parseColor("#9FB8AC"))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        gravity = Gravity.CENTER
        setPadding(0, dp(8f), 0, dp(48f))
      })
      addView(Button(context).apply {
        text = NativeText.stop(ar)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.parseColor("#B3462E"))
        setPadding(dp(48f), dp(20f), dp(48f), dp(20f))
        // The isFinishing check covers the case where onStopped has already finished the activity
        // after stopByPerson.
        setOnClickListener { AthanPlayer.stopByPerson(this@AthanRingActivity, "stop-button"); if (!isFinishing) finish() }
      })
    }
  }

  override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
    // Volume keys are consumed, returning true, so they stop the athan instead of changing the
    // volume. All other keys get the default handling.
    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
      AthanPlayer.stopByPerson(this, "volume-key")
      finish()
      return true
    }
    return super.onKeyDown(keyCode, event)
  }

  override fun onDestroy() {
    // Removed here so AthanPlayer keeps no reference to this destroyed activity through the
    // lambda.
    AthanPlayer.removeOnStopped(onStopped)
    super.onDestroy()
  }
}
