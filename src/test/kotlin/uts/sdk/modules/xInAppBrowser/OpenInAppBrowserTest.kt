/*
 * Checks openInAppBrowserByJs with a current Activity set. A full https URL is expected to return
 * true and, once the main looper drains, to show a dialog that loads it under the title 详情. A URL
 * without a scheme is expected to return false and show nothing.
 */
package uts.sdk.modules.xInAppBrowser

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.ysContentBrowser.closeShownDialog
import uts.sdk.modules.ysContentBrowser.hostActivity
import uts.sdk.modules.ysContentBrowser.idle
import uts.sdk.modules.ysContentBrowser.loadedUrl
import uts.sdk.modules.ysContentBrowser.shownDialog
import uts.sdk.modules.ysContentBrowser.titleText

@RunWith(RobolectricTestRunner::class)
class OpenInAppBrowserTest {
  /**
   * Dismisses any dialog left showing and drains the looper, so the next test does not find it.
   */
  @After
  fun close() = closeShownDialog()

  @Test
  fun goodUrlOpensBrowserAndReturnsTrue() {
    hostActivity()
    assertTrue(openInAppBrowserByJs("https://example.com/page"))
    idle()
    val dialog = shownDialog()!!
    assertEquals("https://example.com/page", dialog.loadedUrl())
    assertEquals("详情", dialog.titleText())
  }

  @Test
  fun invalidUrlReturnsFalseAndShowsNothing() {
    hostActivity()
    assertFalse(openInAppBrowserByJs("example.com/page"))
    idle()
    assertNull(shownDialog())
  }
}
