package com.bribetra.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import java.util.Calendar
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Renders the small circular "day dial" (الميقات) into a Bitmap for the
 * widgets. Pure Android Canvas so it works in a widget context.
 *
 *  - day = 1440 min mapped to a full circle, 12:00 AM (00:00) at 12 o'clock;
 *  - track = a faint full ring;
 *  - progress = a gold arc from the previous prayer to "now";
 *  - dashed run = a soft gold dashed arc from "now" to the next prayer;
 *  - prayer ticks = navy dots, the next prayer gold, all outlined in gold;
 *  - you = a small cream dot riding the track.
 */
object DialRenderer {
  private const val NAVY = 0xFF0E1430.toInt()     // prayer ticks
  private const val GOLD = 0xFFC9A84C.toInt()     // progress arc
  private const val GOLD_B = 0xFFEAC974.toInt()   // next-prayer tick and tick outlines
  private const val CREAM = 0xFFF0E6C8.toInt()    // you dot

  /**
   * Local time of day in minutes (0 to under 1440), with seconds kept as a fraction. For example,
   * 13:30:30 gives 810.5.
   */
  private fun minutes(ms: Long): Float {
    val c = Calendar.getInstance(); c.timeInMillis = ms
    return c.get(Calendar.HOUR_OF_DAY) * 60f + c.get(Calendar.MINUTE) + c.get(Calendar.SECOND) / 60f
  }
  // 00:00 at 12 o'clock (-90°); 360° spans the full 24 h clock.
  private fun angle(min: Float) = min / 1440f * 360f - 90f

  // Two instants within the same minute.
  private fun sameMinute(a: Long, b: Long) = abs(a - b) < 60_000L

  fun render(
    sizePx: Int,
    today: List<PrayerWidgetStore.Event>,
    prev: PrayerWidgetStore.Event?,
    next: PrayerWidgetStore.Event?,
    now: Long
  ): Bitmap {
    val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    val s = sizePx.toFloat()
    val stk = s * 0.05f                       // ring stroke
    val cx = s / 2f
    // The radius leaves room for the stroke plus a 3% margin. For 200 px: stk is 10, so r = 100 -
    // 10 - 6 = 84.
    val r = cx - stk - s * 0.03f
    val cy = cx                             // centre
    val rect = RectF(cx - r, cy - r, cx + r, cy + r)

    val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      style = Paint.Style.STROKE; strokeWidth = stk; strokeCap = Paint.Cap.ROUND
    }
    // track
    p.color = 0x2EC9A84C
    c.drawCircle(cx, cy, r, p)
    val nowA = angle(minutes(now))
    // progress: prev → now
    if (prev != null) {
      val pa = angle(minutes(prev.at))
      // Arcs sweep clockwise, and a negative sweep means midnight lies between prev and now.
      // Example: prev 23:00 (255°), now 01:00 (-75°) gives -330 + 360 = 30°, which is two hours.
      var sw = nowA - pa; if (sw < 0f) sw += 360f
      p.color = GOLD
      c.drawArc(rect, pa, sw, false, p)
    }
    // dotted run: now → next (gold, looks like real dashes)
    if (next != null) {
      val na = angle(minutes(next.at))
      var sw2 = na - nowA; if (sw2 < 0f) sw2 += 360f
      p.color = 0x59EAC974                  // soft gold, same tone as the next-prayer tick
      // Round caps would add half a stroke to each dash end and close the 0.8·stk gaps. The round
      // cap is restored afterwards because p is reused.
      p.strokeCap = Paint.Cap.BUTT
      p.pathEffect = DashPathEffect(floatArrayOf(stk * 0.4f, stk * 0.8f), 0f)
      c.drawArc(rect, nowA, sw2, false, p)
      p.pathEffect = null
      p.strokeCap = Paint.Cap.ROUND
    }

    // prayer ticks (navy; next one gold)
    val dot = Paint(Paint.ANTI_ALIAS_FLAG)
    val outl = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      style = Paint.Style.STROKE; strokeWidth = stk * 0.32f; color = GOLD_B
    }
    today.forEach { e ->
      val a = angle(minutes(e.at))
      val rad = Math.toRadians(a.toDouble())
      val x = cos(rad).toFloat() * r + cx; val y = sin(rad).toFloat() * r + cy
      // Matching needs both idx and the same minute, so an entry with that idx on another day
      // stays navy.
      val isNext = next != null && e.idx == next.idx && sameMinute(e.at, next.at)
      dot.color = if (isNext) GOLD_B else NAVY
      c.drawCircle(x, y, stk * 0.62f, dot)
      // Fill first, then outline at the same radius, so the gold ring sits on top of the dot.
      c.drawCircle(x, y, stk * 0.62f, outl)
    }

    // you
    val youRad = Math.toRadians(nowA.toDouble())
    dot.color = CREAM
    // Drawn last so the cream dot covers any tick at the current minute.
    c.drawCircle(cos(youRad).toFloat() * r + cx, cy + sin(youRad).toFloat() * r, stk * 0.78f, dot)
    return bmp
  }
}
