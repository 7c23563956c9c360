/*
 * Robolectric tests check that NetworkStateLiveData reports true when the active network has a
 * wifi or cellular transport, false for ethernet, and false once the network is lost. The observe
 * helper sets shadow capabilities on the active network before the LiveData is created and
 * observed. It then runs the main looper so that queued emissions reach the recorded list. Tests
 * read only the last recorded value, so the order of earlier emissions is never checked.
 */
package app.playback.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.lifecycle.Observer
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class NetworkStateLiveDataTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private fun observe(transport: Int): MutableList<Boolean> {
        val network = manager.activeNetwork
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(transport)
        // Capabilities are set on the current active network and replace those from an earlier
        // loop pass, so each transport in the first test starts from its own state.
        shadowOf(manager).setNetworkCapabilities(network, capabilities)
        val values = mutableListOf<Boolean>()
        // observeForever needs no lifecycle owner, so the LiveData is active at once; nothing
        // removes the observer, so LiveData instances from earlier calls stay active for the rest
        // of the test.
        NetworkStateLiveData(WeakReference(context)).observeForever(Observer { values.add(it) })
        // Runs the tasks queued on the main looper, so any emission posted there is in the list
        // before it is returned.
        shadowOf(Looper.getMainLooper()).idle()
        return values
    }

    @Test
    fun emitsTrueForWifiOrCellularAndFalseWhenLost() {
        for (transport in listOf(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_CELLULAR)) {
            val values = observe(transport)
            assertEquals(true, values.last())

            // onLost reaches every registered callback, including those from earlier loop passes,
            // but only the newest list is asserted.
            shadowOf(manager).networkCallbacks.forEach { it.onLost(manager.activeNetwork!!) }
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(false, values.last())
        }
    }

    @Test
    fun emitsFalseForAnotherTransport() {
        assertEquals(false, observe(NetworkCapabilities.TRANSPORT_ETHERNET).last())
    }
}
