// Stand-in for androidx.core's ContextCompat, which no registry here serves: only the members that
// FloatingWindowService calls, handing on to Context.registerReceiver.
package androidx.core.content

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

object ContextCompat {
    const val RECEIVER_NOT_EXPORTED = Context.RECEIVER_NOT_EXPORTED

    /**
     * Flags go straight to the framework, which needs API 33; androidx also handles older
     * releases.
     */
    @JvmStatic
    fun registerReceiver(
        context: Context, receiver: BroadcastReceiver?, filter: IntentFilter, flags: Int
    ): Intent? = context.registerReceiver(receiver, filter, flags)
}
