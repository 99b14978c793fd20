package uts.sdk.modules.ysContentBrowser

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import io.dcloud.uts.UTSAndroid
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

// A running Activity set as the runtime's current one, as the host does.
fun hostActivity(): ActivityController<Activity> =
  Robolectric.buildActivity(Activity::class.java).setup().also { UTSAndroid.uniActivity = it.get() }

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun shownDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

// The open browser outlives a test in ContentBrowserNative; closed with the test's own looper, the
// next test's open does not dismiss it on a looper that Robolectric has reset.
fun closeShownDialog() {
  shownDialog()?.dismiss()
  idle()
}

fun Dialog.views(): List<View> {
  fun walk(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { walk(view.getChildAt(it)) } else emptyList()
  return walk(window!!.decorView)
}

fun Dialog.webView(): WebView? = views().filterIsInstance<WebView>().firstOrNull()

fun Dialog.loadedUrl(): String? = webView()?.let { shadowOf(it).lastLoadedUrl }

// The toolbar title is the first text that no button holds.
fun Dialog.titleText(): String =
  views().filter { it is TextView && it !is Button }.map { (it as TextView).text.toString() }.first { it.isNotEmpty() }

fun Dialog.button(label: String): Button = views().filterIsInstance<Button>().first { it.text == label }
