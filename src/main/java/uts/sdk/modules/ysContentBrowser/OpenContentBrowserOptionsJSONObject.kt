/*
 * JSON form of the open options. Its url and title are lateinit, so reading either one before it
 * is set throws.
 */
package uts.sdk.modules.ysContentBrowser

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class OpenContentBrowserOptionsJSONObject : UTSJSONObject() {
  open lateinit var url: String
  open lateinit var title: String
  open var success: UTSCallback? = null
  open var fail: UTSCallback? = null
}
