// Stand-in for the uni-app X runtime (io.dcloud.uts), the host program that loads UTS plug-ins.
// No registry serves it, so this holds only the members that the plug-in uses; the host (or a
// test) sets UTSAndroid.uniActivity and hands in the callbacks.
package io.dcloud.uts

import android.app.Activity

// Marks a property that the runtime's JSON conversion must not leave null.
annotation class JsonNotNull

// Base of the typed option and result objects passed between JS and native code.
open class UTSObject

// Base of the option objects that a JS caller passes as plain JSON.
open class UTSJSONObject

// A JS function handed to native code; the runtime calls it with the native arguments.
abstract class UTSCallback {
  abstract fun invoke(vararg args: Any?): Any?
}

object UTSAndroid {
  // The runtime's current Activity.
  var uniActivity: Activity? = null
}
