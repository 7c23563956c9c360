/*
 * Reports whether the device has a usable network as a LiveData Boolean for as long as it has
 * active observers. Activation posts an immediate reading from ConnectivityManager and then
 * registers a default-network callback that posts true on onAvailable and false on onLost.
 * Deactivation unregisters that same callback. The callback field is only assigned inside
 * onActive, so onInactive depends on onActive having run first.
 */
package app.playback.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.lifecycle.LiveData
import java.lang.ref.WeakReference

class NetworkStateLiveData(private val contextRef: WeakReference<Context>) : LiveData<Boolean>() {

    private var connectivityManager =
        contextRef.get()?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private lateinit var networkCallback: ConnectivityManager.NetworkCallback
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateNetworkState()
        }
    }

    /**
     * Builds a fresh callback on each activation and stores it in the field, so that onInactive
     * unregisters the same instance; postValue is used because these callbacks are not delivered
     * on the main thread.
     */
    private fun createNetworkCallback(): ConnectivityManager.NetworkCallback {
        networkCallback =
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    postValue(true)
                }

                override fun onLost(network: Network) {
                    postValue(false)
                }
            }
        return networkCallback
    }

    private fun updateNetworkState() {
        // Posts a first reading from the legacy connected flag. When an active network exists, it
        // then posts a second value that is true only for cellular or Wi-Fi transport. Because
        // postValue keeps only the latest pending value, the transport result wins whenever both
        // are still pending.
        val isNetworkAvailable = connectivityManager.activeNetworkInfo?.isConnected ?: false
        postValue(isNetworkAvailable)
        connectivityManager.activeNetwork?.run {
            postValue(
                connectivityManager.getNetworkCapabilities(this)?.run {
                    return@run when {
                        hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                        hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                        else -> false
                    }
                } ?: false)
        }
    }

    override fun onActive() {
        super.onActive()
        updateNetworkState()
        // The current state is posted before the callback is registered, so new observers get a
        // value even if no network event follows.
        connectivityManager.registerDefaultNetworkCallback(createNetworkCallback())
    }

    override fun onInactive() {
        super.onInactive()
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }

}
