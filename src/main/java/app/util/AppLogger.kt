package app.util

import android.util.Log

/** The app's log: every class logs through it; reportError marks what a crash report would carry. */
object AppLogger {
    @JvmStatic fun verbose(tag: String, message: String?) { Log.v(tag, message.toString()) }
    @JvmStatic fun debug(tag: String, message: String?) { Log.d(tag, message.toString()) }
    @JvmStatic fun info(tag: String, message: String?) { Log.i(tag, message.toString()) }
    @JvmStatic fun warn(tag: String, message: String?) { Log.w(tag, message.toString()) }
    @JvmStatic @JvmOverloads fun error(tag: String, message: String?, e: Throwable? = null) { Log.e(tag, message.toString(), e) }
    @JvmStatic fun reportError(tag: String, message: String?) { Log.e(tag, message.toString()) }
}
