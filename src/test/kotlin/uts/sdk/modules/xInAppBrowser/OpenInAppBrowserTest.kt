package uts.sdk.modules.xInAppBrowser

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.ysContentBrowser.hostActivity
import uts.sdk.modules.ysContentBrowser.idle
import uts.sdk.modules.ysContentBrowser.loadedUrl
import uts.sdk.modules.ysContentBrowser.shownDialog

@RunWith(RobolectricTestRunner::class)
class OpenInAppBrowserTest {
  @Test
  fun goodUrlOpensBrowserAndReturnsTrue() {
    hostActivity()
    assertTrue(openInAppBrowserByJs("https://example.com/page"))
    idle()
    assertEquals("https://example.com/page", shownDialog()!!.loadedUrl())
  }

  @Test
  fun invalidUrlReturnsFalseAndShowsNothing() {
    hostActivity()
    assertFalse(openInAppBrowserByJs("example.com/page"))
    idle()
    assertNull(shownDialog())
  }
}
