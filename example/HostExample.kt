// The start: plays the host's part, as the uni-app X runtime would, and no more. Under Robolectric
// it creates an Activity, sets it as the runtime's current one, calls openContentBrowserByJs with
// the URL and title given on the command line, and prints what came back and what the dialog holds.
package example

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import uts.sdk.modules.ysContentBrowser.BrowserResult
import uts.sdk.modules.ysContentBrowser.OpenContentBrowserOptionsJSONObject
import uts.sdk.modules.ysContentBrowser.openContentBrowserByJs
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class HostExample {
  private fun printing(name: String) = object : UTSCallback() {
    override fun invoke(vararg args: Any?): Any? = println("$name: " + (args.single() as BrowserResult).errMsg)
  }

  @Test
  fun open() {
    UTSAndroid.uniActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
    openContentBrowserByJs(OpenContentBrowserOptionsJSONObject().apply {
      url = System.getProperty("example.url")
      title = System.getProperty("example.title")
      success = printing("success")
      fail = printing("fail")
    })
    shadowOf(Looper.getMainLooper()).idle()
    val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } ?: return println("dialog: none shown")
    fun walk(view: View): List<View> =
      listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { walk(view.getChildAt(it)) } else emptyList()
    val views = walk(dialog.window!!.decorView)
    println("dialog title: " + views.filter { it is TextView && it !is Button }.map { (it as TextView).text }.first { it.isNotEmpty() })
    println("WebView loads: " + shadowOf(views.filterIsInstance<WebView>().single()).lastLoadedUrl)
  }
}

fun main(args: Array<String>) {
  System.setProperty("example.url", args[0])
  System.setProperty("example.title", args[1])
  val result = JUnitCore().run(HostExample::class.java)
  result.failures.forEach { println(it.trace) }
  // Robolectric's main thread keeps the JVM alive, so the example ends it.
  exitProcess(if (result.wasSuccessful()) 0 else 1)
}
