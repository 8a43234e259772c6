/*
 * Robolectric tests of the device identity and network attributes that a started metrics facade
 * attaches to an event, read from what the local Listener decoded. The screen side (init with
 * false) gets its SCREEN_ ad values from secure settings. The remote side with device type android
 * gets Play services values only when logging off the main thread. Shadowed connectivity and Wi-Fi
 * managers drive the WIFI_ keys.
 */
package tv.belsario.metrics

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.provider.Settings
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.util.Locale
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class DeviceIdentityTest {
    private val listener = Listener()
    private val context get() = RuntimeEnvironment.getApplication()

    @After
    fun close() = listener.close()

    /**
     * Runs block on a new thread and waits for it, so the block runs off the test thread, and
     * whatever it assigns is visible after join.
     */
    private fun offThread(block: () -> Unit) = Thread(block).apply { start(); join() }

    @Test
    fun receiverReadsAdSettingsFromSecureSettings() {
        // The default config's device type is firetv, so these settings are read: a limit flag of
        // 1 is expected as "true" and the id is expected upper-cased.
        Settings.Secure.putInt(context.contentResolver, "limit_ad_tracking", 1)
        Settings.Secure.putString(context.contentResolver, "advertising_id", "ab12-cd34")
        startedMetrics(false, listener.config()).log("PLAY", JSONObject())

        val props = listener.next().properties
        assertEquals("true", props.getString("SCREEN_LIMIT_AD_TRACKING"))
        assertEquals("AB12-CD34", props.getString("SCREEN_IDFA"))
        assertEquals("device-1", props.getString("SCREEN_IDFV"))
    }

    @Test
    fun receiverReportsUnknownWhereASettingIsMissing() {
        startedMetrics(false, listener.config()).log("PLAY", JSONObject())

        val props = listener.next().properties
        assertEquals("UNKNOWN", props.getString("SCREEN_LIMIT_AD_TRACKING"))
        assertEquals("UNKNOWN", props.getString("SCREEN_IDFA"))
    }

    @Test
    fun senderAsksPlayServicesOffTheMainThreadOnly() {
        val metrics = startedMetrics(true, listener.config(deviceType = "android"))
        lateinit var adId: String
        // Reads the Play services id off the main thread first, so the expected IDFA is whatever
        // that client returns in this environment.
        offThread { adId = AdvertisingIdClient.getAdvertisingIdInfo(context).id }
        offThread { metrics.log("BACKGROUND", JSONObject()) }
        val background = listener.next().properties
        assertEquals("false", background.getString("REMOTE_LIMIT_AD_TRACKING"))
        assertEquals(adId.uppercase(Locale.ROOT), background.getString("IDFA"))

        // Logged from the test thread, which Robolectric runs as the main thread, so both values
        // are expected as UNKNOWN.
        metrics.log("MAIN", JSONObject())
        val main = listener.next().properties
        assertEquals("UNKNOWN", main.getString("REMOTE_LIMIT_AD_TRACKING"))
        assertEquals("UNKNOWN", main.getString("IDFA"))
    }

    @Test
    fun wifiStateComesFromTheHost() {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val wifiInfo = ShadowWifiInfo.newInstance()
        shadowOf(wifiInfo).setSSID("Home")
        shadowOf(wifiInfo).setBSSID("aa:bb:cc:dd:ee:ff")
        shadowOf(context.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(wifiInfo)
        startedMetrics(false, listener.config()).log("PLAY", JSONObject())

        val props = listener.next().properties
        assertEquals(true, props.getBoolean("WIFI_CONNECTED"))
        assertEquals("Home", props.getString("WIFI_SSID"))
        assertEquals("aa:bb:cc:dd:ee:ff", props.getString("WIFI_BSSID"))
        // Expected as UNKNOWN even on Wi-Fi, since getExternalIpAddress in Environment always
        // returns null.
        assertEquals("UNKNOWN", props.getString("EXTERNAL_IP_ADDRESS"))
    }

    @Test
    fun noWifiReportsNotConnectedAndUnknown() {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val metrics = startedMetrics(false, listener.config())
        // Covers both non-Wi-Fi cases of getNetworkInfo: no active network, and a connected
        // network of mobile type. In each case the null SSID and BSSID are expected as UNKNOWN.
        for (active in listOf(null, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))) {
            shadowOf(connectivity).setActiveNetworkInfo(active)
            metrics.log("PLAY", JSONObject())

            val props = listener.next().properties
            assertEquals(false, props.getBoolean("WIFI_CONNECTED"))
            assertEquals("UNKNOWN", props.getString("WIFI_SSID"))
            assertEquals("UNKNOWN", props.getString("WIFI_BSSID"))
        }
    }
}
