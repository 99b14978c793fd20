/*
 * Exposes the content browser to script. The options form reports the outcome through success or
 * fail, and the JSON form wraps its callbacks to reach that form.
 */
package uts.sdk.modules.ysContentBrowser

import io.dcloud.uts.UTSAndroid

/**
 * 打开内置浏览器。
 * 结果通过 success / fail 回调返回，success 仅表示打开请求已派发。
 */
val openContentBrowser: (OpenContentBrowserOptions) -> Unit = { options ->
  val ok = ContentBrowserNative.open(UTSAndroid.uniActivity, options.url, options.title)
  if (ok) options.success?.invoke(BrowserResult("openContentBrowser:dispatched"))
  else options.fail?.invoke(BrowserResult("openContentBrowser:fail no activity or invalid URL"))
}

/**
 * Each JSON callback is wrapped so that a missing one becomes a lambda that does nothing.
 */
fun openContentBrowserByJs(options: OpenContentBrowserOptionsJSONObject) {
  openContentBrowser(OpenContentBrowserOptions(
    options.url, options.title,
    { options.success?.invoke(it) },
    { options.fail?.invoke(it) },
  ))
}
