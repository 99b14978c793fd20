package uts.sdk.modules.ysContentBrowser

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.webkit.WebViewRenderProcessClient
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BrowserDialogTest.RenderClientWebView::class])
class BrowserDialogTest {
  // Robolectric's WebView drops the renderer client; this one keeps it so the test can call it.
  @Implements(WebView::class)
  class RenderClientWebView : ShadowWebView() {
    /**
     * Holds the last client the dialog passed in, or null if it never set one.
     */
    var renderClient: WebViewRenderProcessClient? = null

    @Implementation
    protected fun setWebViewRenderProcessClient(client: WebViewRenderProcessClient?) {
      renderClient = client
    }
  }

  private lateinit var host: ActivityController<Activity>
  private lateinit var dialog: Dialog
  private lateinit var web: WebView
  /**
   * Read afresh on each use, because web is rebound whenever a test calls open again. The cast
   * holds because the Config installs RenderClientWebView as the WebView shadow.
   */
  private val shadow get() = shadowOf(web) as RenderClientWebView
  /**
   * The clients the dialog installed, taken from the shadow so tests can fire WebView callbacks
   * themselves.
   */
  private val client get() = shadow.webViewClient
  private val chrome get() = shadow.webChromeClient

  /**
   * Tests also call this to open a second browser, which rebinds host, dialog and web to the new
   * ones.
   */
  @Before
  fun open() {
    host = hostActivity()
    openContentBrowser(OpenContentBrowserOptions("https://example.com/a", "标题"))
    // Runs queued main-thread work before the dialog is looked up.
    idle()
    dialog = shownDialog()!!
    web = dialog.webView()!!
  }

  @After
  fun close() = closeShownDialog()

  /**
   * Moves the main looper clock forward by millis and runs the tasks that fall due, so the
   * dialog's timers fire at chosen times.
   */
  private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

  private fun back() = dialog.button("返回").performClick()

  /**
   * Adds the urls to the shadow's back-forward history in the order given.
   */
  private fun history(vararg urls: String) = urls.forEach(shadow::pushEntryToHistory)

  /**
   * A minimal GET request with no gesture and no headers. Passing mainFrame false makes it stand
   * for a subresource.
   */
  private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
  }

  /**
   * Reports a host-lookup failure for page a. With mainFrame false it is a subframe failure, which
   * is expected to leave the panel hidden.
   */
  private fun loadError(mainFrame: Boolean = true) = client.onReceivedError(web, request("https://example.com/a", mainFrame),
    object : WebResourceError() {
      override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
      override fun getDescription() = "host lookup"
    })

  /**
   * Reports an HTTP status for page a's main-frame request, with an empty body.
   */
  private fun httpError(status: Int) = client.onReceivedHttpError(web, request("https://example.com/a"),
    WebResourceResponse("text/html", "utf-8", status, "status", emptyMap(), null))

  // Asserts the status panel: hidden for a null message, else showing it, with or without retry.
  private fun assertPanel(message: String?, retry: Boolean = false) {
    val retryButton = dialog.button("重新加载")
    // The panel is taken to be the retry button's grandparent, so its first child must be the
    // message TextView.
    val panel = retryButton.parent.parent as ViewGroup
    assertEquals(message != null, panel.visibility == View.VISIBLE)
    if (message == null) return
    // Only the start is checked, so the panel text may go on after the message.
    assertTrue((panel.getChildAt(0) as TextView).text.startsWith(message))
    assertEquals(retry, retryButton.visibility == View.VISIBLE)
  }

  /**
   * Counts onCustomViewHidden calls, so a test can tell that a fullscreen view was handed back
   * exactly once.
   */
  private class Callback : WebChromeClient.CustomViewCallback {
    var hidden = 0
    override fun onCustomViewHidden() { hidden++ }
  }

  @Test
  fun backStepsToNearestRealDistinctPageThenClosesAtTheFirst() {
    history("https://example.com/a", "about:blank", "", "https://example.com/b", "https://example.com/b")
    // Going back from the second b is expected to skip the duplicate b, the empty entry and
    // about:blank, and to land on a.
    back()
    assertEquals("https://example.com/a", web.url)
    // Waiting 1500 ms shows that a back press that really moves starts no close timer.
    idleFor(1500)
    assertTrue(dialog.isShowing)
    back()
    assertFalse(dialog.isShowing)
  }

  @Test
  fun backThatStaysOrIsPressedTwiceAndCloseButtonClose() {
    history("https://example.com/a", "https://example.com/b")
    // With canGoBack forced true, the goBack call does not move. The dialog is then expected to
    // close when 1500 ms pass: it still shows at 1400 and is gone at 1500.
    shadow.setCanGoBack(true) // goBack is counted but does not move
    back()
    idleFor(1400)
    assertTrue(dialog.isShowing)
    idleFor(100)
    assertFalse(dialog.isShowing)

    open()
    history("https://example.com/a", "https://example.com/b", "https://example.com/c")
    // History a, b, c would allow two steps back, yet the second quick press is expected to close
    // the dialog.
    back()
    assertTrue(dialog.isShowing)
    back()
    assertFalse(dialog.isShowing)

    open()
    dialog.button("关闭").performClick()
    assertFalse(dialog.isShowing)
  }

  @Test
  fun linkRules() {
    // Shadow of the host Activity, used to inspect the Intents that were started.
    val started = shadowOf(host.get())
    // Returning false lets the WebView load http, https and about:blank itself.
    for (url in listOf("http://example.com/", "https://example.com/", "about:blank")) {
      assertFalse(url, client.shouldOverrideUrlLoading(web, request(url)))
    }
    // Other schemes and relative links are blocked and start nothing.
    for (url in listOf("ftp://example.com/f", "javascript:alert(1)", "page.html")) {
      assertTrue(url, client.shouldOverrideUrlLoading(web, request(url)))
    }
    // An app scheme from a subframe is also blocked and starts nothing. Only the main-frame
    // request below launches an app.
    assertTrue(client.shouldOverrideUrlLoading(web, request("alipays://platformapi/startapp", mainFrame = false)))
    assertNull(started.nextStartedActivity)

    assertTrue(client.shouldOverrideUrlLoading(web, request("weixin://dl/chat")))
    val intent = started.nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, intent.action)
    assertEquals(Uri.parse("weixin://dl/chat"), intent.data)
    assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE))

    shadowOf(host.get().application).checkActivities(true)
    assertTrue(client.shouldOverrideUrlLoading(web, request("alipay://pay")))
    assertEquals("无法打开，请确认已安装对应应用", ShadowToast.getTextOfLatestToast())
  }

  @Test
  fun slowLoadShowsMessageOnlyWithoutFinishWithin20s() {
    client.onPageStarted(web, "https://example.com/a", null)
    // Finishing at 19 s, before the 20 s limit, must cancel the timer, so the panel is still
    // hidden 21 s after the start.
    idleFor(19_000)
    client.onPageFinished(web, "https://example.com/a")
    idleFor(2_000)
    assertPanel(null)
    client.onPageStarted(web, "https://example.com/b", null)
    // A full 20 s without onPageFinished is enough for the slow-load message.
    idleFor(20_000)
    assertPanel("页面加载时间较长", retry = true)
  }

  @Test
  fun loadErrorsShowWithRetryThatReloads() {
    // A subframe error and status 299 leave the panel hidden, while status 400 shows it.
    loadError(mainFrame = false)
    httpError(299)
    assertPanel(null)
    httpError(400)
    assertPanel("页面暂时无法访问", retry = true)
    // A main-frame load error replaces the HTTP message.
    loadError()
    assertPanel("页面加载失败", retry = true)
    // Retry is expected to call reload exactly once and to hide the panel.
    dialog.button("重新加载").performClick()
    assertEquals(1, shadow.reloadInvocations)
    assertPanel(null)
    loadError()
    dialog.button("关闭页面").performClick()
    assertFalse(dialog.isShowing)
  }

  @Test
  fun rendererGoneDropsWebViewWithoutRetry() {
    // Detail for a crashed renderer.
    val gone = object : RenderProcessGoneDetail() {
      override fun didCrash() = true
      override fun rendererPriorityAtExit() = 0
    }
    val dead = shadow
    // Returning true marks the crash as handled. The dialog is expected to remove and destroy the
    // view, then show a message without retry.
    assertTrue(client.onRenderProcessGone(web, gone))
    assertNull(dialog.webView())
    assertTrue(dead.wasDestroyCalled())
    assertPanel("页面运行异常", retry = false)
  }

  @Test
  fun rendererUnresponsiveThenResponsive() {
    // Captured by RenderClientWebView when the dialog registered it.
    val renderer = shadow.renderClient!!
    renderer.onRenderProcessUnresponsive(web, null)
    // The unresponsive message is expected to survive a new onPageStarted.
    client.onPageStarted(web, "https://example.com/b", null)
    assertPanel("页面暂时无响应", retry = false)
    renderer.onRenderProcessResponsive(web, null)
    assertPanel(null)
    loadError()
    // Becoming responsive after a load error is expected to bring back the error message and its
    // retry, not an empty panel.
    renderer.onRenderProcessUnresponsive(web, null)
    renderer.onRenderProcessResponsive(web, null)
    assertPanel("页面加载失败", retry = true)
  }

  @Test
  fun fullscreenVideoCoversContentUntilLeft() {
    val video = View(host.get())
    val first = Callback()
    val second = Callback()
    chrome.onShowCustomView(video, first)
    assertTrue(video in dialog.views())
    // A second custom view sent while one is shown is expected to be refused at once through its
    // own callback.
    chrome.onShowCustomView(View(host.get()), second)
    assertEquals(1, second.hidden)
    // Back is expected to leave fullscreen first, without navigating or closing.
    back()
    assertFalse(video in dialog.views())
    assertEquals(1, first.hidden)
    assertTrue(dialog.isShowing)

    val third = Callback()
    chrome.onShowCustomView(video, third)
    // A repeated onHideCustomView must not call the callback a second time.
    chrome.onHideCustomView()
    chrome.onHideCustomView()
    assertEquals(1, third.hidden)
  }

  @Test
  fun backKeyClosesOnRelease() {
    // A key press alone does not close the dialog; the close happens on release.
    dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
    assertTrue(dialog.isShowing)
    dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    assertFalse(dialog.isShowing)
  }

  @Test
  fun hostPauseAndResumeReachWebViewAndDestroyCloses() {
    host.pause()
    assertTrue(shadow.wasOnPauseCalled())
    host.resume()
    assertTrue(shadow.wasOnResumeCalled())
    // Destroying the host Activity is expected to close the dialog as well.
    host.pause().stop().destroy()
    assertFalse(dialog.isShowing)
  }

  @Test
  fun secondBrowserClosesFirst() {
    val first = dialog
    // Opening a browser while another is shown is expected to dismiss the first one.
    open()
    assertFalse(first.isShowing)
    assertTrue(dialog.isShowing)
  }

  @Test
  fun closedDialogReleasesWebViewNextTurnAndIgnoresCallbacks() {
    dialog.button("关闭").performClick()
    // The WebView is not destroyed at close. Pause and destroy are expected on the next looper
    // turn.
    assertFalse(shadow.wasDestroyCalled())
    idle()
    assertTrue(shadow.wasOnPauseCalled() && shadow.wasDestroyCalled())
    // Callbacks that arrive after close are expected to change nothing visible, and a late custom
    // view is handed straight back.
    loadError()
    assertPanel(null)
    val late = Callback()
    chrome.onShowCustomView(View(host.get()), late)
    assertEquals(1, late.hidden)
  }

  /**
   * NATIVE graphics mode makes Robolectric really rasterize, so pixels can be read from the
   * bitmap.
   */
  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  fun actionIconScalesDesignBoxAndRestoresCanvas() {
    val icon = dialog.button("返回").compoundDrawablesRelative[0]
    // The 40 by 40 bounds at (10,10) are the area that the drawable's design box is expected to be
    // scaled onto.
    icon.setBounds(10, 10, 50, 50)
    val bitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val saves = canvas.saveCount
    icon.draw(canvas)
    // Drawing must leave the canvas save count and matrix as they were, or later drawing on the
    // same canvas would be shifted and scaled.
    assertEquals(saves, canvas.saveCount)
    assertTrue(canvas.matrix.isIdentity)
    // The chevron tip (6,10) lands at 10 + 2 * (6,10); unscaled it would be at (16,20).
    assertTrue(bitmap.getPixel(22, 30) ushr 24 > 0)
    assertEquals(0, bitmap.getPixel(16, 20) ushr 24)
  }
}
