package uts.sdk.modules.ysContentBrowser

internal object BrowserHistory {
  // Index of the nearest earlier entry that is a real page different from the
  // current one, or -1 if there is none.
  fun previousDistinct(urls: List<String>, current: Int): Int {
    // Index 0 has no earlier entry, and an out-of-range index has no current URL, so both return
    // -1.
    if (current <= 0 || current >= urls.size) return -1
    val currentUrl = urls[current]
    for (i in current - 1 downTo 0) {
      val url = urls[i]
      if (url.isNotBlank() && url != "about:blank" && url != currentUrl) return i
    }
    return -1
  }
}
