/*
 * Reports changes in internet availability to onChanged on the main thread. Network events only
 * reschedule one delayed check, so a burst of events settles into a single isOnline evaluation 1.5
 * s after the last one. onChanged runs only when the result differs from lastKnownOnline, which
 * start seeds without notifying. stop cancels the pending check and unregisters, and start and
 * stop may be repeated.
 */
package kr.dordator.onaircaster

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper

class NetworkMonitor(
    context: Context,
    private val onChanged: (online: Boolean) -> Unit,
) {
    companion object {
        private const val DEBOUNCE_MS = 1500L

        /**
         * Returns true when no ConnectivityManager is available and false when there is no active
         * network or no capabilities. Otherwise it returns whether the active network has the
         * internet capability.
         */
        fun isOnline(context: Context): Boolean {
            val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)
                as? ConnectivityManager
                ?: return true
            val net = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(net) ?: return false
            return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
    }

    private val appContext = context.applicationContext
    private val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    private val handler = Handler(Looper.getMainLooper())
    private var callback: ConnectivityManager.NetworkCallback? = null
    /**
     * Last reported state. It is kept across stop and start, so a restart reports only a real
     * change.
     */
    private var lastKnownOnline: Boolean? = null

    private val evaluate = Runnable {
        val now = isOnline(appContext)
        val prev = lastKnownOnline
        if (now != prev) {
            lastKnownOnline = now
            onChanged(now)
        }
    }

    fun start() {
        // Repeated start calls are ignored while a callback is registered.
        if (cm == null || callback != null) return
        if (lastKnownOnline == null) {
            lastKnownOnline = isOnline(appContext)
        }
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                scheduleEvaluate()
            }

            override fun onLost(network: Network) {
                scheduleEvaluate()
            }
        }
        // If registration throws, callback stays null and no check is scheduled, so onChanged is
        // not called until a later start succeeds.
        try {
            cm.registerNetworkCallback(
                NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build(),
                cb,
            )
            callback = cb
        } catch (_: RuntimeException) {
            // 등록 실패 시 모니터링 없이 계속
            return
        }
        // Checks once after start in case the state changed since lastKnownOnline was seeded.
        scheduleEvaluate()
    }

    fun stop() {
        handler.removeCallbacks(evaluate)
        callback?.let {
            // Cleared before unregistering, so a later start can register again even if
            // unregistering throws.
            callback = null
            try {
                cm?.unregisterNetworkCallback(it)
            } catch (_: RuntimeException) {
            }
        }
    }

    private fun scheduleEvaluate() {
        // Removing the pending check first restarts the 1500 ms delay on every event.
        handler.removeCallbacks(evaluate)
        handler.postDelayed(evaluate, DEBOUNCE_MS)
    }
}
