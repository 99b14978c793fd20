/*
 * Calls openContentBrowserByJs as a JS caller would. The success and fail callbacks each add their
 * name and the result's errMsg to results, so the list records every callback and its order. A
 * good https URL is expected to call success once with the dispatched message and to show a dialog
 * with the given title and URL. A missing Activity, an ftp URL, a URL with no host and a URL with
 * no scheme are each expected to call fail and show nothing.
 */
package uts.sdk.modules.ysContentBrowser

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OpenContentBrowserTest {
  private val results = mutableListOf<String>()

  private fun callback(name: String) = object : UTSCallback() {
    override fun invoke(vararg args: Any?): Any? = results.add("$name " + (args.single() as BrowserResult).errMsg)
  }

  private fun openByJs(url: String) = openContentBrowserByJs(OpenContentBrowserOptionsJSONObject().apply {
    this.url = url
    title = "帮助中心"
    success = callback("success")
    fail = callback("fail")
  })

  @After
  fun close() = closeShownDialog()

  @Test
  fun goodUrlShowsDialogWithTitleAndLoadsIt() {
    hostActivity()
    openByJs("https://example.com/help")
    idle()
    assertEquals(listOf("success openContentBrowser:dispatched"), results)
    val dialog = shownDialog()!!
    assertEquals("帮助中心", dialog.titleText())
    assertEquals("https://example.com/help", dialog.loadedUrl())
  }

  @Test
  fun noActivityOrBadUrlFailsAndShowsNothing() {
    UTSAndroid.uniActivity = null
    openByJs("https://example.com/")
    hostActivity()
    openByJs("ftp://example.com/file")
    openByJs("https:///no-host")
    openByJs("example.com")
    idle()
    // Four calls give four identical fail entries and no success. The first fails for lack of an
    // Activity and the other three fail for their URLs, so both cases share one message.
    assertEquals(List(4) { "fail openContentBrowser:fail no activity or invalid URL" }, results)
    assertNull(shownDialog())
  }
}
