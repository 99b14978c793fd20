/*
 * Opens a full URL in the built-in content browser over the current uni activity with an empty
 * title, returning whether the open was dispatched.
 */
package uts.sdk.modules.xInAppBrowser

import io.dcloud.uts.UTSAndroid
import uts.sdk.modules.ysContentBrowser.ContentBrowserNative

/**
 * 在项目内打开页面浏览器。
 * 同步返回调用结果，仅表示页面浏览器是否已打开。
 */
fun openInAppBrowserByJs(url: String): Boolean {
	return openInAppBrowser(url)
}

/**
 * @param url 要在内置页面浏览器中打开的完整 URL
 */
fun openInAppBrowser(url: String) : Boolean {
	return ContentBrowserNative.open(UTSAndroid.uniActivity, url, "")
}
