/*
 * Open options: a URL and a title, plus optional success and fail callbacks that receive a
 * BrowserResult.
 */
package uts.sdk.modules.ysContentBrowser

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class OpenContentBrowserOptions (
  @JsonNotNull
  open var url: String,
  @JsonNotNull
  open var title: String,
  open var success: ((res: BrowserResult) -> Unit)? = null,
  open var fail: ((res: BrowserResult) -> Unit)? = null,
) : UTSObject()
