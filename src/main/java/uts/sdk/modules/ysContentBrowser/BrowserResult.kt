/*
 * Result object passed to success and fail callbacks, carrying a non-null errMsg.
 */
package uts.sdk.modules.ysContentBrowser

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class BrowserResult (
  @JsonNotNull
  open var errMsg: String
) : UTSObject()
