/*
 * Draws a stroke-only icon on a 20x20 design grid scaled into the drawable's bounds. Alpha and
 * colour-filter changes are applied to the single shared paint and then trigger a redraw.
 */
package uts.sdk.modules.ysContentBrowser

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.Drawable

// Toolbar icon drawn as vector strokes in a 20x20 box: a back chevron or a close cross.
internal class BrowserActionIcon(
  private val back: Boolean,
) : Drawable() {
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.rgb(37, 42, 52)
    style = Paint.Style.STROKE
    strokeWidth = 1.8f
    strokeCap = Paint.Cap.ROUND
    strokeJoin = Paint.Join.ROUND
  }

  override fun draw(canvas: Canvas) {
    // Restoring to this saved count undoes the translate and scale, so later drawing on the same
    // canvas is not shifted or scaled.
    val save = canvas.save()
    canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
    // Each design unit maps to width/20 by height/20 pixels, so 40x40 bounds make a unit 2px and
    // the 1.8 stroke draws 3.6px wide. Non-square bounds stretch the icon.
    canvas.scale(bounds.width() / 20f, bounds.height() / 20f)
    if (back) {
      canvas.drawPath(
        Path().apply {
          moveTo(12f, 4f)
          lineTo(6f, 10f)
          lineTo(12f, 16f)
        },
        paint,
      )
    } else {
      canvas.drawLine(5f, 5f, 15f, 15f, paint)
      canvas.drawLine(15f, 5f, 5f, 15f, paint)
    }
    canvas.restoreToCount(save)
  }

  override fun setAlpha(alpha: Int) {
    paint.alpha = alpha
    invalidateSelf()
  }

  override fun setColorFilter(colorFilter: ColorFilter?) {
    paint.colorFilter = colorFilter
    invalidateSelf()
  }

  /**
   * The result is translucent because the strokes cover only part of the bounds and use
   * anti-aliased edges.
   */
  @Deprecated("Required by Drawable")
  override fun getOpacity(): Int = android.graphics.PixelFormat.TRANSLUCENT
}
