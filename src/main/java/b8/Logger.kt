/*
 * Passes the context, tag and message on to kotlin.log.
 */
package b8

import android.content.Context

object Logger {
    fun log(context: Context, tag: String, msg: String) {
        kotlin.log(context, tag, msg)
    }
}
