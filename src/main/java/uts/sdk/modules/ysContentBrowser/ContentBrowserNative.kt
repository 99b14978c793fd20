/*
 * Checks an open request on the calling thread, then on the UI thread dismisses any dialog still
 * referenced, creates a new BrowserDialog, shows it and starts it.
 */
package uts.sdk.modules.ysContentBrowser

import android.app.Activity
import android.net.Uri
import android.widget.Toast
import java.lang.ref.WeakReference

internal class ContentBrowserNative {
  companion object {
    // The currently shown dialog, dismissed before a new one is opened.
    private var active: WeakReference<BrowserDialog>? = null

    @JvmStatic
    fun open(activity: Activity?, url: String, title: String): Boolean {
      // If parsing throws, uri is null and the scheme check below then fails.
      val uri = try { Uri.parse(url) } catch (e: Throwable) { null }
      val ui = activity ?: return false
      if (ui.isFinishing || ui.isDestroyed || uri?.scheme?.lowercase() !in listOf("http", "https") || uri?.host.isNullOrEmpty()) return false
      ui.runOnUiThread {
        try {
          if (ui.isFinishing || ui.isDestroyed) return@runOnUiThread
          active?.get()?.dismiss()
          val dialog = BrowserDialog(ui, url, title)
          active = WeakReference(dialog)
          dialog.show()
          dialog.start()
        } catch (e: Exception) {
          active?.get()?.dismiss()
          Toast.makeText(ui, "内置浏览器启动失败，请重试", Toast.LENGTH_LONG).show()
        }
      }
      // True only means the work was posted. The activity can finish before the post runs, and a
      // thrown exception shows only a toast.
      return true
    }
  }
}
