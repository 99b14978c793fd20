/*
 * Shows a full-screen dialog that hosts a WebView below a toolbar with back, title and close
 * controls, plus a status panel with retry and close actions. The caller builds the dialog and
 * then calls start, which creates and configures the WebView, attaches clients that track page
 * loads, errors and renderer health, and loads initialUrl. Shared flags (disposed, loadFailed,
 * rendererFailed, pendingBack) and two sequence counters let delayed main-thread callbacks detect
 * that they are stale. dismiss is the single teardown path: it runs once, unregisters the
 * lifecycle callbacks registered in init, and destroys the WebView on a later main-loop pass.
 */
package uts.sdk.modules.ysContentBrowser

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.webkit.WebViewRenderProcess
import android.webkit.WebViewRenderProcessClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.util.Locale

/**
 * Uses a no-action-bar light Material theme and builds its whole view tree in code.
 */
@SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility", "SetTextI18n")
internal class BrowserDialog(
	private val host: Activity,
	private val initialUrl: String,
	title: String
) : Dialog(host, android.R.style.Theme_Material_Light_NoActionBar) {
	/**
	 * Main-looper handler for the 20 s load timeout, the 1.5 s back check and the deferred WebView
	 * release; dismiss clears all of its pending posts.
	 */
	private val handler = Handler(Looper.getMainLooper())
	private val content = FrameLayout(host)
	private val statusPanel = LinearLayout(host)
	private val status = TextView(host)
	private val retryButton = Button(host)
	/**
	 * Null before start, after renderer loss and after dismiss; callbacks compare against it by
	 * identity to ignore events from a replaced or destroyed view.
	 */
	private var browser: WebView? = null
	/**
	 * Last URL reported by onPageStarted or onPageFinished, used when view.url is null.
	 */
	private var navigationUrl = initialUrl
	private var fullscreenView: View? = null
	private var fullscreenCallback: WebChromeClient.CustomViewCallback? = null
	/**
	 * Set once by dismiss; every entry point returns early when it is true.
	 */
	private var disposed = false
	/**
	 * Bumped on each back attempt and on reload, so an older pending back check sees a mismatch
	 * and does nothing.
	 */
	private var backSequence = 0
	/**
	 * Bumped on every page start, finish, main-frame error and renderer event; a timeout posted in
	 * onPageStarted fires only if the value it captured is still current, meaning nothing else
	 * happened since.
	 */
	private var navigationSequence = 0
	/**
	 * True from a history jump until its 1.5 s check runs; a second back press inside that window
	 * closes the dialog.
	 */
	private var pendingBack = false
	private var loadFailed = false
	/**
	 * Keeps the status panel visible across page starts and hides the retry action while the
	 * renderer is gone or unresponsive.
	 */
	private var rendererFailed = false

	/**
	 * Forwards the host activity's resume and pause to the WebView and dismisses the dialog when
	 * the host is destroyed; the identity checks ignore other activities.
	 */
	private val lifecycle = object : Application.ActivityLifecycleCallbacks {
		override fun onActivityCreated(activity: Activity, state: Bundle?) {}
		override fun onActivityStarted(activity: Activity) {}
		override fun onActivityResumed(activity: Activity) {
			if (activity === host) runCatching { browser?.onResume() }
		}

		override fun onActivityPaused(activity: Activity) {
			if (activity === host) runCatching { browser?.onPause() }
		}

		override fun onActivityStopped(activity: Activity) {}
		override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
		override fun onActivityDestroyed(activity: Activity) {
			if (activity === host) dismiss()
		}
	}

	init {
		setCanceledOnTouchOutside(false)
		val root = LinearLayout(host).apply {
			orientation = LinearLayout.VERTICAL
			setBackgroundColor(Color.WHITE)
			fitsSystemWindows = true
		}
		// Fixed 84 dp back and close buttons flank a title that takes the remaining width through
		// weight 1.
		val toolbar = LinearLayout(host).apply {
			gravity = Gravity.CENTER_VERTICAL
			setPadding(dp(8), 0, dp(8), 0)
			setBackgroundColor(Color.WHITE)
		}
		toolbar.addView(
			button("返回", true) { goBack() },
			LinearLayout.LayoutParams(dp(84), dp(44))
		)
		toolbar.addView(TextView(host).apply {
			// A blank title falls back to a default label.
			text = title.ifBlank { "详情" }
			textSize = 16f
			setTextColor(Color.rgb(31, 35, 41))
			typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
			gravity = Gravity.CENTER
			maxLines = 1
			ellipsize = TextUtils.TruncateAt.END
		}, LinearLayout.LayoutParams(0, dp(52), 1f))
		toolbar.addView(button("关闭", false) { dismiss() }, LinearLayout.LayoutParams(dp(84), dp(44)))
		root.addView(toolbar, LinearLayout.LayoutParams(MATCH_PARENT, dp(52)))

		val divider = View(host).apply { setBackgroundColor(Color.rgb(237, 239, 242)) }
		root.addView(divider, LinearLayout.LayoutParams(MATCH_PARENT, 1))

		// Hidden until showStatus runs; it holds the message and an end-aligned row of retry and
		// close buttons.
		statusPanel.orientation = LinearLayout.VERTICAL
		statusPanel.setPadding(dp(16), dp(10), dp(16), dp(6))
		statusPanel.setBackgroundColor(Color.rgb(250, 247, 240))
		statusPanel.visibility = View.GONE
		status.textSize = 14f
		status.setTextColor(Color.rgb(95, 75, 40))
		statusPanel.addView(status, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
		val actions = LinearLayout(host).apply {
			gravity = Gravity.END or Gravity.CENTER_VERTICAL
		}
		retryButton.text = "重新加载"
		retryButton.textSize = 14f
		retryButton.isAllCaps = false
		retryButton.setOnClickListener { reload() }
		actions.addView(retryButton, LinearLayout.LayoutParams(WRAP_CONTENT, dp(44)))
		val closeButton = Button(host).apply {
			text = "关闭页面"
			textSize = 14f
			isAllCaps = false
			setOnClickListener { dismiss() }
		}
		actions.addView(closeButton, LinearLayout.LayoutParams(WRAP_CONTENT, dp(44)))
		statusPanel.addView(actions, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
		root.addView(statusPanel, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

		// Height 0 with weight 1 makes the content frame fill whatever the toolbar, divider and
		// status panel leave.
		root.addView(content, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
		setContentView(root)
		window?.apply {
			setLayout(MATCH_PARENT, MATCH_PARENT)
			// ADJUST_RESIZE shrinks the window for the soft keyboard so focused page inputs stay
			// visible.
			setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
			addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
			statusBarColor = Color.WHITE
			decorView.systemUiVisibility =
				decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
		}
		// The hardware back key closes the whole dialog on key up instead of walking page history,
		// which only the toolbar back button does; returning true for both down and up consumes
		// the key.
		setOnKeyListener { _, keyCode, event ->
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (event.action == KeyEvent.ACTION_UP) dismiss()
				true
			} else false
		}
		// Unregistered in dismiss; the two calls must stay paired.
		host.application.registerActivityLifecycleCallbacks(lifecycle)
	}

	/**
	 * Converts dp to pixels, rounding to nearest; for example, 84 dp at density 2.75 gives 231.0 +
	 * 0.5, which truncates to 231.
	 */
	private fun dp(value: Int) = (value * host.resources.displayMetrics.density + 0.5f).toInt()

	/**
	 * With back=true the button gets a transparent 12 dp ripple and a leading icon; otherwise it
	 * gets a grey 16 dp pill, inset 6 dp vertically, with a trailing icon. The white mask confines
	 * the ripple to the rounded shape.
	 */
	private fun button(label: String, back: Boolean, action: () -> Unit) = Button(host).apply {
		text = label
		textSize = 15f
		setTextColor(Color.rgb(37, 42, 52))
		typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
		isAllCaps = false
		includeFontPadding = false
		gravity = Gravity.CENTER
		// Zeroing the minimum sizes, elevation and state animator drops Button's default minimum
		// size and shadow, so only the layout params decide the size.
		minWidth = 0
		minHeight = 0
		minimumWidth = 0
		minimumHeight = 0
		setPadding(dp(10), 0, dp(10), 0)
		elevation = 0f
		stateListAnimator = null
		val base = GradientDrawable().apply {
			cornerRadius = dp(if (back) 12 else 16).toFloat()
			setColor(if (back) Color.TRANSPARENT else Color.rgb(243, 244, 246))
		}
		val mask = GradientDrawable().apply {
			cornerRadius = base.cornerRadius
			setColor(Color.WHITE)
		}
		val ripple = RippleDrawable(ColorStateList.valueOf(Color.argb(22, 0, 0, 0)), base, mask)
		background = if (back) ripple else InsetDrawable(ripple, 0, dp(6), 0, dp(6))
		val icon = BrowserActionIcon(back).apply {
			val size = dp(if (back) 20 else 16)
			setBounds(0, 0, size, size)
		}
		compoundDrawablePadding = dp(if (back) 4 else 2)
		if (back) {
			setCompoundDrawablesRelative(icon, null, null, null)
		} else {
			setCompoundDrawablesRelative(null, null, icon, null)
		}
		// Centres the label and icon inside the 84 dp slot the toolbar gives this button, with at
		// least 4 dp per side; at density 2 a 60 px label, 32 px icon and 4 px gap give (168 − 96)
		// / 2 = 36 px each side.
		if (!back) {
			val contentWidth = paint.measureText(label) + icon.bounds.width() + compoundDrawablePadding
			val minPadding = dp(4)
			val contentPadding = ((dp(84) - contentWidth) / 2).toInt().coerceAtLeast(minPadding)
			setPadding(contentPadding, 0, contentPadding, 0)
		}
		setOnClickListener { action() }
	}

	/**
	 * Returns early once dismissed; each call creates a new WebView and adds it to content, with
	 * rendererFailed reset for that view.
	 */
	fun start() {
		if (disposed) return
		rendererFailed = false
		val view = WebView(host).also { browser = it }
		// Enables JavaScript and DOM storage, and turns off popup windows, file and content
		// access, and mixed content.
		view.settings.apply {
			javaScriptEnabled = true
			domStorageEnabled = true
			databaseEnabled = true
			mediaPlaybackRequiresUserGesture = true
			setSupportMultipleWindows(false)
			setJavaScriptCanOpenWindowsAutomatically(false)
			allowFileAccess = false
			allowContentAccess = false
			mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
			builtInZoomControls = true
			displayZoomControls = false
		}
		CookieManager.getInstance().setAcceptThirdPartyCookies(view, true)
		view.webViewClient = object : WebViewClient() {
			override fun shouldOverrideUrlLoading(
				view: WebView,
				request: WebResourceRequest
			) = handleUrl(request.url, request.isForMainFrame)

			@Deprecated("Required for old WebView implementations")
			override fun shouldOverrideUrlLoading(view: WebView, url: String) =
				handleUrl(Uri.parse(url), true)

			// A main-frame start clears loadFailed and hides the panel unless the renderer is
			// failing. It then arms a 20 s timeout that a later finish, error or renderer event
			// invalidates by bumping navigationSequence.
			override fun onPageStarted(webView: WebView, url: String, favicon: Bitmap?) {
				if (disposed || browser !== webView) return
				navigationUrl = url
				loadFailed = false
				if (!rendererFailed) statusPanel.visibility = View.GONE
				val sequence = ++navigationSequence
				handler.postDelayed({
					if (!disposed && browser === webView && sequence == navigationSequence) {
						showStatus("页面加载时间较长，请检查网络后重试，或关闭页面后重新进入。")
					}
				}, 20000L)
			}

			override fun onPageFinished(webView: WebView, url: String) {
				if (disposed || browser !== webView) return
				navigationUrl = url
				// Bumping the counter cancels the pending timeout for this load.
				navigationSequence++
				if (!loadFailed && !rendererFailed) statusPanel.visibility = View.GONE
			}

			override fun onReceivedError(
				webView: WebView,
				request: WebResourceRequest,
				error: WebResourceError
			) {
				// Subresource errors are ignored; only main-frame failures show the retryable
				// panel.
				if (!request.isForMainFrame || browser !== webView || disposed) return
				loadFailed = true
				navigationSequence++
				showStatus("页面加载失败，请检查网络后重试，或关闭页面后重新进入。")
			}

			override fun onReceivedHttpError(
				webView: WebView,
				request: WebResourceRequest,
				errorResponse: WebResourceResponse
			) {
				// Only main-frame responses with status 400 or above count as failures.
				if (!request.isForMainFrame || errorResponse.statusCode < 400 || browser !== webView || disposed) return
				loadFailed = true
				navigationSequence++
				showStatus("页面暂时无法访问，请稍后重试，或关闭页面后重新进入。")
			}

			override fun onRenderProcessGone(
				webView: WebView,
				detail: RenderProcessGoneDetail
			): Boolean {
				// Returning true reports the crash as handled, so the app process is not killed.
				// The dead view is detached, destroyed and dropped, and the panel offers only the
				// close action.
				if (browser !== webView || disposed) return true
				rendererFailed = true
				navigationSequence++
				leaveFullscreen()
				browser = null
				content.removeAllViews()
				runCatching { webView.destroy() }
				showStatus("页面运行异常，请关闭页面后重新进入。", false)
				return true
			}
		}
		view.webChromeClient = object : WebChromeClient() {
			override fun onShowCustomView(view: View, callback: CustomViewCallback) {
				// Only one fullscreen view is allowed at a time; a second request, or one after
				// dismiss, is refused by calling the callback at once. An accepted view is laid
				// over the WebView inside content.
				if (disposed || fullscreenView != null) {
					callback.onCustomViewHidden()
					return
				}
				fullscreenView = view
				fullscreenCallback = callback
				content.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
			}

			override fun onHideCustomView() = leaveFullscreen()
		}
		// The renderer responsiveness client exists only on API 29 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			view.setWebViewRenderProcessClient(object : WebViewRenderProcessClient() {
				override fun onRenderProcessUnresponsive(
					webView: WebView,
					renderer: WebViewRenderProcess?
				) {
					if (browser !== webView || disposed) return
					rendererFailed = true
					navigationSequence++
					showStatus("页面暂时无响应，可以等待恢复，或关闭页面后重新进入。", false)
				}

				override fun onRenderProcessResponsive(
					webView: WebView,
					renderer: WebViewRenderProcess?
				) {
					if (browser !== webView || disposed) return
					// Once the renderer responds again, the load-failure panel is restored if
					// needed; otherwise the panel is hidden.
					rendererFailed = false
					if (loadFailed) {
						showStatus("页面加载失败，请检查网络后重试，或关闭页面后重新进入。")
					} else {
						statusPanel.visibility = View.GONE
					}
				}
			})
		}
		content.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
		view.loadUrl(initialUrl)
	}

	/**
	 * Returns false so the WebView loads http, https and about URLs itself, and true to block
	 * everything else, including URIs with no scheme. For main-frame navigations to the four
	 * listed schemes, it starts an external browsable intent and shows a toast if that throws;
	 * subframe requests to them are only blocked.
	 */
	private fun handleUrl(uri: Uri, mainFrame: Boolean): Boolean {
		val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return true
		if (scheme == "http" || scheme == "https") return false
		if (scheme == "about") return false
		if (mainFrame && scheme in listOf("weixin", "wechat", "alipays", "alipay")) {
			runCatching {
				host.startActivity(Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE))
			}.onFailure {
				Toast.makeText(host, "无法打开，请确认已安装对应应用", Toast.LENGTH_SHORT).show()
			}
		}
		return true
	}

	/**
	 * Leaves fullscreen first. Otherwise it jumps to the index returned by
	 * BrowserHistory.previousDistinct, or dismisses when that index is negative, there is no view,
	 * the renderer failed, or an earlier back is still pending.
	 */
	private fun goBack() {
		if (disposed) return
		if (fullscreenView != null) {
			leaveFullscreen()
			return
		}
		val view = browser ?: return dismiss()
		if (pendingBack || rendererFailed) return dismiss()
		try {
			val webHistory = view.copyBackForwardList()
			// Null entry URLs become empty strings, so the list has one element per history item.
			val entries = List(webHistory.size) { webHistory.getItemAtIndex(it).url ?: "" }
			val target = BrowserHistory.previousDistinct(entries, webHistory.currentIndex)
			if (target < 0) return dismiss()
			val originUrl = view.url ?: navigationUrl
			val sequence = ++backSequence
			pendingBack = true
			// The offset is negative; for example, currentIndex 4 and target 2 give
			// goBackOrForward(-2).
			view.goBackOrForward(target - webHistory.currentIndex)
			// Close the dialog when the back navigation did not move away from the original page.
			handler.postDelayed({
				// A newer back attempt, a reload or dismiss makes this check stale.
				if (disposed || browser !== view || sequence != backSequence) return@postDelayed
				pendingBack = false
				if (!rendererFailed && (view.url ?: navigationUrl) != originUrl) return@postDelayed
				dismiss()
			}, 1500L)
		} catch (_: Exception) {
			dismiss()
		}
	}

	/**
	 * Retry is shown only when the caller allows it and a live WebView with a healthy renderer
	 * exists.
	 */
	private fun showStatus(message: String, canRetry: Boolean = true) {
		if (disposed) return
		status.text = message
		retryButton.visibility = if (canRetry && browser != null && !rendererFailed) {
			View.VISIBLE
		} else {
			View.GONE
		}
		statusPanel.visibility = View.VISIBLE
	}

	private fun reload() {
		if (disposed || rendererFailed || browser == null) return
		// Clearing pendingBack and bumping backSequence voids any pending back check, so the
		// reload does not close the dialog.
		pendingBack = false
		backSequence++
		statusPanel.visibility = View.GONE
		runCatching { browser?.reload() }.onFailure {
			showStatus("页面无法重新加载，请关闭页面后重新进入。", false)
		}
	}

	/**
	 * Has no visible effect when not fullscreen; the fields are cleared before the callback runs,
	 * so a nested call finds them null.
	 */
	private fun leaveFullscreen() {
		fullscreenView?.let(content::removeView)
		fullscreenView = null
		val callback = fullscreenCallback
		fullscreenCallback = null
		runCatching { callback?.onCustomViewHidden() }
	}

	override fun dismiss() {
		// Marks disposed first so every callback bails out, then cancels all pending posts and
		// unregisters the lifecycle callbacks before detaching the views.
		if (disposed) return
		disposed = true
		handler.removeCallbacksAndMessages(null)
		host.application.unregisterActivityLifecycleCallbacks(lifecycle)
		try {
			super.dismiss()
		} catch (_: IllegalArgumentException) {
			// The dialog window may no longer be attached.
		}
		leaveFullscreen()
		val view = browser
		browser = null
		content.removeAllViews()
		// Release the web view on the next main-loop iteration.
		handler.post {
			// Each step is wrapped separately so one failure does not skip destroy.
			runCatching { view?.stopLoading() }
			runCatching { view?.onPause() }
			runCatching { view?.removeAllViews() }
			runCatching { view?.destroy() }
		}
	}
}
