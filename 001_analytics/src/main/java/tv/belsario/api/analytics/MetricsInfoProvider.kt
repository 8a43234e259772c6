/*
 * Collects a snapshot of analytics properties into one MetricsProperties object: the phone and its
 * network, nearby screen devices, the active workflow and the current video.
 * getCoreMetricsProperties replaces the shared metricsProperties field with a fresh instance and
 * then runs a fixed sequence of private add steps. Each step reads one source (the BelsarioUi
 * workflow manager, DeviceCache, ConfigManager, Environment, CurrentDeviceModelFactoryHolder or
 * CurrentVideoModel) and writes keys into that field. Missing data is mostly written as UNKNOWN,
 * false or 0 rather than skipped, while optional screen fields and custom video data are added
 * only when present.
 */
package tv.belsario.api.analytics

import android.os.Build
import android.text.TextUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import tv.belsario.api.SmartPlayCardVisibility
import tv.belsario.api.SmartPlayOptions
import tv.belsario.api.BelsarioContext
import tv.belsario.b.VideoInfo
import tv.belsario.config.api.ConfigDBException
import tv.belsario.config.api.ConfigManager
import tv.belsario.d.b.a.DeviceCache
import tv.belsario.d.c.a.CurrentDeviceModelFactoryHolder
import tv.belsario.d.c.c.CurrentVideoModel
import tv.belsario.d.d.a.DeviceModel
import tv.belsario.d.d.a.DeviceType
import tv.belsario.e.DeviceUtils
import tv.belsario.environment.Environment
import tv.belsario.metrics.GeoLocation
import tv.belsario.metrics.MetricsProperties
import tv.belsario.ui.BelsarioUi
import tv.belsario.utils.CarrierInfo
import tv.belsario.utils.JSONUtils
import tv.belsario.utils.Logger

/**
 * Holds no state beyond the one properties object being filled, so every helper below depends on
 * getCoreMetricsProperties having reset it first.
 */
internal class MetricsInfoProvider {
    /**
     * Tag passed to Logger by addSmartPlayOptions and by the two custom-data helpers when
     * flattening fails.
     */
    private val logTag: String = "VZBSDK_MetricsInfoProvider"

    /**
     * Shared target that every add helper writes into; it is replaced on each
     * getCoreMetricsProperties call.
     */
    private var metricsProperties = MetricsProperties()

    /**
     * Builds and returns a new properties object per call, so an object returned earlier is not
     * written to by later calls. The step order matters: SDK_ENTRY_POINT is written by
     * addDeviceAndNetworkInfo and again by addWorkflowInfo, and the custom video data is combined
     * in last, after all fixed keys.
     */
    fun getCoreMetricsProperties(): MetricsProperties {
        // Must run before the add steps, which write into whatever object this field points to.
        metricsProperties = MetricsProperties()

        addDeviceAndNetworkInfo()
        addWorkflowInfo()
        addGeoLocation()
        addScreenDeviceAvailable()
        addAnyScreenDeviceAvailable()
        addAllScreenDevices()
        addAllowedScreenDevices()
        addSelectedScreenDeviceInfo()
        addScreenDeviceSelected()
        addAutoSelected()
        addCurrentVideoInfo()

        return metricsProperties
    }

    /**
     * Writes the phone, SDK, carrier, network and cached-device keys. The WiFi-specific values are
     * read only while connected to a local network and otherwise stay at empty or zero defaults.
     */
    private fun addDeviceAndNetworkInfo() {
        val workflowManagerUseCase =
            BelsarioUi.getWorkflowManager()
        // This entry point value is overwritten by addWorkflowInfo whenever the workflow manager
        // has an entry point manager.
        val entryPointPoint = workflowManagerUseCase.lastWorkflowEntryPoint
        metricsProperties.put(
            MetricsProperties.Key.SDK_ENTRY_POINT,
            entryPointPoint.toString()
        )

        // Stays UNKNOWN when no Android context is available; with a context it becomes mobile or
        // tablet, and nothing else is ever reported.
        var remoteDeviceScreenType = MetricsProperties.Key.UNKNOWN
        val context = BelsarioContext.getInstance().context
        if (context != null) {
            val isMobileDevice =
                DeviceUtils.isMobileDevice(context)
            remoteDeviceScreenType = if (isMobileDevice) MetricsProperties.Key.mobile else MetricsProperties.Key.tablet
        }
        metricsProperties.put(
            MetricsProperties.Key.REMOTE_DEVICE_SCREEN_TYPE,
            remoteDeviceScreenType
        )
        metricsProperties.put(
            MetricsProperties.Key.REMOTE_SDK_VERSION,
            "6.7.7-rc3-atv-merge-with-develop"
        )
        metricsProperties.put(
            MetricsProperties.Key.REMOTE_OS_VERSION,
            Build.VERSION.RELEASE
        )
        metricsProperties.put(
            MetricsProperties.Key.IDFV,
            ConfigManager.getInstance()
                .deviceID
        )
        val carrierInfo = CarrierInfo(context)
        metricsProperties.put(
            MetricsProperties.Key.REMOTE_DEVICE_REGISTERED_CARRIERS,
            carrierInfo.registeredCarriers
        )
        metricsProperties.put(
            MetricsProperties.Key.REMOTE_DEVICE_CURRENT_CARRIERS,
            carrierInfo.currentCarriers
        )
        // The session id is read regardless of WiFi state, so REMOTE_NETWORK_SESSION_ID can be set
        // even when every WiFi key reports UNKNOWN.
        val networkInfo = Environment.getNetworkInfo()
        val networkSessionId = networkInfo.sessionId

        val connectedToWiFi = networkInfo.isConnectedToLocalNetwork

        // Defaults used when not on WiFi; each empty string is turned into UNKNOWN when written
        // below, and the count stays 0.
        var wifiOnCount = 0
        var ssid = ""
        var bssid = ""
        var externalIP = ""
        var iPV6Address = ""

        if (connectedToWiFi) {
            wifiOnCount =
                Environment.getNetworkManager().wifiOnCount

            ssid = networkInfo.ssid
            bssid =
                networkInfo.bssid

            // A ConfigDBException leaves the address empty, so it is reported as UNKNOWN rather
            // than stopping the whole snapshot.
            try {
                externalIP = ConfigManager.getInstance().externalIPV4Address
            } catch (c: ConfigDBException) {
                externalIP = ""
            }
            try {
                iPV6Address = ConfigManager.getInstance().iPv6Address
            } catch (c: ConfigDBException) {
                iPV6Address = ""
            }
        }

        // Example: with WiFi off, the keys come out as false, UNKNOWN, UNKNOWN, 0, UNKNOWN and
        // UNKNOWN in the order written below.
        metricsProperties.put(
            MetricsProperties.Key.WIFI_CONNECTED,
            connectedToWiFi
        )
        metricsProperties.put(
            MetricsProperties.Key.WIFI_SSID,
            if (TextUtils.isEmpty(ssid)) "UNKNOWN" else ssid
        )
        metricsProperties.put(
            MetricsProperties.Key.WIFI_BSSID,
            if (TextUtils.isEmpty(bssid)) "UNKNOWN" else bssid
        )
        metricsProperties.put(MetricsProperties.Key.WIFI_ON_COUNT, wifiOnCount)
        metricsProperties.put(
            MetricsProperties.Key.EXTERNAL_IP_ADDRESS,
            if (TextUtils.isEmpty(externalIP)) "UNKNOWN" else externalIP
        )
        metricsProperties.put(
            MetricsProperties.Key.IPV6_ADDRESS,
            if (TextUtils.isEmpty(iPV6Address)) "UNKNOWN" else iPV6Address
        )
        metricsProperties.put(
            MetricsProperties.Key.REMOTE_NETWORK_SESSION_ID,
            if (TextUtils.isEmpty(networkSessionId)) "UNKNOWN" else networkSessionId
        )

        // Both lists are always written, even when empty, so the WANS and WIFIS keys exist in
        // every snapshot.
        val wans = ArrayList<String?>()
        val wifis = ArrayList<String?>()

        // One summary line per cached device, grouped by WAN or WiFi discovery
        val allDevices =
            DeviceCache.getInstance().allDevices()
        for (deviceInfo in allDevices) {
            // Any null field is formatted as the text null, so a device with only an id still
            // yields a line such as id::X--fn::null--... with every remaining field shown as null.
            val devstr = String.format(
                "id::%s--fn::%s--man::%s--modname::%s--modnum::%s--snum::%s",
                deviceInfo.deviceId,
                deviceInfo.friendlyName,
                deviceInfo.manufacturer,
                deviceInfo.modelName,
                deviceInfo.modelNumber,
                deviceInfo.serialNumber
            )

            // Cached devices of any other type are dropped from both lists, although
            // addAllScreenDevices still counts them.
            if (deviceInfo.deviceType == DeviceType.WAN_DEVICE) {
                wans.add(devstr)
            } else if (deviceInfo.deviceType == DeviceType.WIFI_DEVICE) {
                wifis.add(devstr)
            }
        }

        metricsProperties.put(MetricsProperties.Key.WANS, wans)
        metricsProperties.put(MetricsProperties.Key.WIFIS, wifis)
    }

    /**
     * Only acts when an entry point manager exists; otherwise the entry point from
     * addDeviceAndNetworkInfo stays and no smart play keys are written at all.
     */
    private fun addWorkflowInfo() {
        val workflowManager =
            BelsarioUi.getWorkflowManager()
        val entryPointManager =
            workflowManager.getEntryPointManager()
        if (entryPointManager != null) {
            val workflowState = entryPointManager.workflowState
            metricsProperties.put(
                MetricsProperties.Key.SDK_ENTRY_POINT,
                workflowState.entryPoint
            )
            val smartPlayOptions = workflowState.smartPlayOptions
            addSmartPlayOptions(smartPlayOptions)
        }
    }

    /**
     * Accepts null options, in which case IS_FROM_SMARTNOTIFICATION is written as null and the
     * card visibility falls back to its default text.
     */
    private fun addSmartPlayOptions(smartPlayOptions: SmartPlayOptions?) {
        val isFromSmartNotification = smartPlayOptions?.isFromSmartNotification

        Logger.v(
            this.logTag,
            "Adding flow parameter isFromSmartNotification = " + isFromSmartNotification
        )
        metricsProperties.put(
            MetricsProperties.Key.IS_FROM_SMARTNOTIFICATION,
            isFromSmartNotification
        )

        val smartPlayCardVisibility = smartPlayOptions?.smartPlayCardVisibility

        // Default text, kept when the options or their visibility are null and for any value not
        // matched below.
        var smartPlayCardVisibilityStr = "ShowHideBasedOnConfiguration"
        if (smartPlayCardVisibility != null) {
            when (smartPlayCardVisibility) {
                SmartPlayCardVisibility.SmartPlayCardVisibilityShowHideBasedOnConfiguration -> smartPlayCardVisibilityStr =
                    "ShowHideBasedOnConfiguration"

                SmartPlayCardVisibility.SmartPlayCardVisibilityForceShow -> smartPlayCardVisibilityStr =
                    "ForceShow"

                SmartPlayCardVisibility.SmartPlayCardVisibilityForceHide -> smartPlayCardVisibilityStr =
                    "ForceHide"
            }
        }

        metricsProperties.put(
            MetricsProperties.Key.SMART_PLAY_CARD_VISIBILITY,
            smartPlayCardVisibilityStr
        )
    }

    /**
     * Writes latitude and longitude as strings; with no context both are UNKNOWN, because the 0.0
     * fallback hits the zero check below.
     */
    private fun addGeoLocation() {
        var geoLocation: GeoLocation? = null
        val context = BelsarioContext.getInstance().context
        if (context != null) {
            geoLocation = GeoLocation(context)
        }

        val lat = if (geoLocation != null) geoLocation.latitude else 0.0
        val longg = if (geoLocation != null) geoLocation.longitude else 0.0

        // A coordinate of exactly 0.0 is treated as not available
        val latStr: String? = if (lat != 0.0) lat.toString() else "UNKNOWN"
        val longStr: String? = if (longg != 0.0) longg.toString() else "UNKNOWN"

        metricsProperties.put(MetricsProperties.Key.GEO_LAT, latStr)
        metricsProperties.put(MetricsProperties.Key.GEO_LONG, longStr)
    }

    /**
     * True when the device cache reports at least one allowed device, independent of whether one
     * is selected.
     */
    private fun addScreenDeviceAvailable() {
        metricsProperties.put(
            MetricsProperties.Key.IS_ALLOWED_SCREEN_DEVICE_AVAILABLE,
            (DeviceCache.getInstance().allowedDeviceCount() > 0)
        )
    }

    /**
     * Counts every cached device, allowed or not, so this can be true while the allowed-device
     * flag is false.
     */
    private fun addAnyScreenDeviceAvailable() {
        metricsProperties.put(
            MetricsProperties.Key.IS_ANY_SCREEN_DEVICE_AVAILABLE,
            (DeviceCache.getInstance().deviceCount() > 0)
        )
    }

    /**
     * Records only each cached device's type, in cache order, so duplicates appear once per device
     * of that type.
     */
    private fun addAllScreenDevices() {
        val allDevices =
            DeviceCache.getInstance().allDevices()
        val allScreenDevices = JSONArray()
        for (deviceInfo in allDevices) {
            allScreenDevices.put(deviceInfo.type)
        }
        metricsProperties.put(
            MetricsProperties.Key.ALL_SCREEN_DEVICES_LIST,
            allScreenDevices
        )
    }

    /**
     * Same shape as the all-devices list but limited to allowed devices, so it is always no longer
     * than that list.
     */
    private fun addAllowedScreenDevices() {
        val allowedDevices =
            DeviceCache.getInstance().allowedDevices()
        val allowedScreenDevices = JSONArray()
        for (deviceInfo in allowedDevices) {
            allowedScreenDevices.put(deviceInfo.type)
        }
        metricsProperties.put(
            MetricsProperties.Key.ALLOWED_SCREEN_DEVICES_LIST,
            allowedScreenDevices
        )
    }

    /**
     * Always writes type, manufacturer and model name, with UNKNOWN defaults. The id, allowed
     * status and each optional field are written only for a real selected device.
     */
    private fun addSelectedScreenDeviceInfo() {
        val currentScreenDevice = getCurrentScreenDevice()

        var screenDeviceType = DeviceType.UNKNOWN
        var screenManufacturer = "UNKNOWN"
        var screenModelName = "UNKNOWN"
        // A device equal to DeviceModel.empty() counts as no selection; addScreenDeviceSelected
        // uses the same test, so the keys written here and its flag agree.
        if ((currentScreenDevice != null) && (DeviceModel.empty() != currentScreenDevice)) {
            screenDeviceType = currentScreenDevice.type
            screenManufacturer = currentScreenDevice.manufacturer
            screenModelName = currentScreenDevice.modelName

            metricsProperties.put(
                MetricsProperties.Key.SCREEN_DEVICE_ID,
                currentScreenDevice.deviceId
            )
            metricsProperties.put(
                MetricsProperties.Key.SCREEN_ALLOWED_STATUS,
                currentScreenDevice.allowedStatus.name
            )

            // Each optional field is added only when non-null, so a missing value means the key is
            // absent from the snapshot rather than present with a null value.
            if (currentScreenDevice.idfa != null) {
                metricsProperties.put(
                    MetricsProperties.Key.SCREEN_IDFA,
                    currentScreenDevice.idfa
                )
            }
            if (currentScreenDevice.friendlyName != null) {
                metricsProperties.put(
                    MetricsProperties.Key.SCREEN_FRIENDLY_NAME,
                    currentScreenDevice.friendlyName
                )
            }
            if (currentScreenDevice.serialNumber != null) {
                metricsProperties.put(
                    MetricsProperties.Key.SCREEN_SERIAL_NUMBER,
                    currentScreenDevice.serialNumber
                )
            }

            if (currentScreenDevice.wifiSsid != null) {
                metricsProperties.put(
                    MetricsProperties.Key.SCREEN_WIFI_SSID,
                    currentScreenDevice.wifiSsid
                )
            }

            if (currentScreenDevice.wifiBssid != null) {
                metricsProperties.put(
                    MetricsProperties.Key.SCREEN_WIFI_BSSID,
                    currentScreenDevice.wifiBssid
                )
            }
            if (currentScreenDevice.wifiMacAddress != null) {
                metricsProperties.put(
                    MetricsProperties.Key.SCREEN_WIFI_MAC_ADDRESS,
                    currentScreenDevice.wifiMacAddress
                )
            }
            if (currentScreenDevice.ethMacAddress != null) {
                metricsProperties.put(
                    MetricsProperties.Key.SCREEN_ETH_MAC_ADDRESS,
                    currentScreenDevice.ethMacAddress
                )
            }
            if (currentScreenDevice.macAddress != null) {
                metricsProperties.put(
                    MetricsProperties.Key.SCREEN_MAC_ADDRESS,
                    currentScreenDevice.macAddress
                )
            }
            if (currentScreenDevice.deviceVersion != null) {
                metricsProperties.put(
                    MetricsProperties.Key.SCREEN_DEVICE_VERSION,
                    currentScreenDevice.deviceVersion
                )
            }
            if (currentScreenDevice.modelNumber != null) {
                metricsProperties.put(
                    MetricsProperties.Key.SCREEN_MODEL_NUMBER,
                    currentScreenDevice.modelNumber
                )
            }
            // internalIp() is called twice, once for the check and once for the value written.
            if (currentScreenDevice.internalIp() != null) {
                metricsProperties.put(
                    MetricsProperties.Key.SCREEN_INTERNAL_IP,
                    currentScreenDevice.internalIp()
                )
            }
        }

        metricsProperties.put(
            MetricsProperties.Key.SCREEN_DEVICE_TYPE,
            screenDeviceType
        )
        metricsProperties.put(
            MetricsProperties.Key.SCREEN_MANUFACTURER,
            screenManufacturer
        )
        metricsProperties.put(
            MetricsProperties.Key.SCREEN_MODEL_NAME,
            screenModelName
        )
    }

    /**
     * Writes true only for a non-null, non-empty current device; this is the same condition that
     * guards the detailed fields above.
     */
    private fun addScreenDeviceSelected() {
        val currentScreenDevice = getCurrentScreenDevice()
        var screenDeviceSelected = false

        if (currentScreenDevice != null && DeviceModel.empty() != currentScreenDevice) {
            screenDeviceSelected = true
        }
        metricsProperties.put(
            MetricsProperties.Key.IS_SCREEN_DEVICE_SELECTED,
            screenDeviceSelected
        )
    }

    /**
     * Reads the holder anew on every call, and both screen steps call it separately rather than
     * sharing one result.
     */
    private fun getCurrentScreenDevice(): DeviceModel? {
        return CurrentDeviceModelFactoryHolder.getInstance().getCurrentDevice()
    }

    /**
     * True only when an entry point manager exists and its automatic device selection state has a
     * selected device. This is independent of whether the current screen device is set.
     */
    private fun addAutoSelected() {
        var autoSelected = false
        val workflowManager =
            BelsarioUi.getWorkflowManager()
        val entryPointManager =
            workflowManager.getEntryPointManager()
        if (entryPointManager != null) {
            val workflowState = entryPointManager.workflowState
            val deviceSelectionState = workflowState.automaticDeviceSelectionState
            if (deviceSelectionState.selectedDevice != null) {
                autoSelected = true
            }
        }
        metricsProperties.put(MetricsProperties.Key.AUTO_SELECTED, autoSelected)
    }

    private fun addCurrentVideoInfo() {
        val currentVideoModel =
            CurrentVideoModel.getInstance()
        val videoInfo = currentVideoModel.videoInfo
        addVideoFields(videoInfo)
    }

    /**
     * With null video info all three keys are the text UNKNOWN. Otherwise isLive is converted to
     * text, so VIDEO_IS_LIVE is always a string such as true or false.
     */
    private fun addVideoFields(videoInfo: VideoInfo?) {
        var videoId = "UNKNOWN"
        var videoTitle = "UNKNOWN"
        var videoIsLive = "UNKNOWN"
        if (videoInfo != null) {
            videoId = videoInfo.videoId
            videoTitle = videoInfo.title
            videoIsLive = videoInfo.isLive.toString()
        }
        metricsProperties.put(
            MetricsProperties.Key.VIDEO_ID,
            videoId
        )

        metricsProperties.put(
            MetricsProperties.Key.VIDEO_TITLE,
            videoTitle
        )

        metricsProperties.put(
            MetricsProperties.Key.VIDEO_IS_LIVE,
            videoIsLive
        )
        // Custom metadata is combined before custom stream info, so the stream entries are merged
        // in last.
        addCustomMetadata(videoInfo)
        addCustomStreamInfo(videoInfo)
    }

    /**
     * Skipped when there is no video, no metadata or an empty custom metadata object; otherwise
     * the flattened keys are merged into the snapshot.
     */
    private fun addCustomMetadata(videoInfo: VideoInfo?) {
        if (videoInfo != null && videoInfo.metadata != null) {
            val belsarioMetadata = videoInfo.metadata
            if (belsarioMetadata.customMetadata.length() > 0) {
                val modifiedCustomMetadata = JSONObject()
                // A JSONException is logged and not rethrown; the keys are then prefixed and
                // merged from whatever reached the target object, which may be nothing.
                try {
                    JSONUtils.flatten(
                        null,
                        videoInfo.metadata.customMetadata,
                        modifiedCustomMetadata
                    )
                } catch (e: JSONException) {
                    Logger.e(
                        this.logTag,
                        "Error flattening custommetadata keys : " + e.localizedMessage
                    )
                }
                // Prefix CUSTOM_METADATA with separator _ is applied to the flattened keys before
                // merging, so they stay apart from the fixed keys.
                val updatedCustomMetadata =
                    JSONUtils.prefixAttributeKeysWith(
                        "CUSTOM_METADATA",
                        "_",
                        modifiedCustomMetadata
                    )
                metricsProperties.combine(updatedCustomMetadata)
            }
        }
    }

    /**
     * Mirrors addCustomMetadata for stream info, with its own log message and the prefix
     * CUSTOM_STREAMINFO, and it is skipped on null or empty input.
     */
    private fun addCustomStreamInfo(videoInfo: VideoInfo?) {
        if (videoInfo != null && videoInfo.streamInfo != null) {
            val streamInfo = videoInfo.streamInfo
            if (streamInfo.customStreamInfo.length() > 0) {
                val modifiedCustomStreamInfo = JSONObject()
                // As with metadata, a flattening failure is only logged, and the partly or wholly
                // empty result is still prefixed and combined.
                try {
                    JSONUtils.flatten(
                        null,
                        videoInfo.streamInfo.customStreamInfo,
                        modifiedCustomStreamInfo
                    )
                } catch (e: JSONException) {
                    Logger.e(
                        this.logTag,
                        "Error flattening customstreaminfo keys : " + e.localizedMessage
                    )
                }
                val updatedCustomStreamInfo =
                    JSONUtils.prefixAttributeKeysWith(
                        "CUSTOM_STREAMINFO",
                        "_",
                        modifiedCustomStreamInfo
                    )
                metricsProperties.combine(updatedCustomStreamInfo)
            }
        }
    }
}
