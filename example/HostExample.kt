// Plays the host's part, as the uni-app X runtime would, and no more. Under Robolectric
// it creates an Activity, sets it as the runtime's current one, calls openContentBrowserByJs with
// the URL and title given on the command line, and prints what came back and what the dialog holds.
package example

import io.dcloud.uts.UTSCallback
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.ysContentBrowser.BrowserResult
import uts.sdk.modules.ysContentBrowser.OpenContentBrowserOptionsJSONObject
import uts.sdk.modules.ysContentBrowser.hostActivity
import uts.sdk.modules.ysContentBrowser.idle
import uts.sdk.modules.ysContentBrowser.loadedUrl
import uts.sdk.modules.ysContentBrowser.openContentBrowserByJs
import uts.sdk.modules.ysContentBrowser.shownDialog
import uts.sdk.modules.ysContentBrowser.titleText
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class HostExample {
  private fun printing(name: String) = object : UTSCallback() {
    override fun invoke(vararg args: Any?): Any? = println("$name: " + (args.single() as BrowserResult).errMsg)
  }

  @Test
  fun open() {
    hostActivity()
    openContentBrowserByJs(OpenContentBrowserOptionsJSONObject().apply {
      url = System.getProperty("example.url")
      title = System.getProperty("example.title")
      success = printing("success")
      fail = printing("fail")
    })
    idle()
    val dialog = shownDialog() ?: return println("dialog: none shown")
    println("dialog title: " + dialog.titleText())
    println("WebView loads: " + dialog.loadedUrl())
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
