package tv.belsario.metrics;

/**
 * List of events captured by the Belsario Metrics component.
 */
public enum MetricsEvent {

    // General features / flow
    NEW_SESSION,
    /**
     * Shares its name with the SDK_ENTRY_POINT property key; one names an event, the other a
     * property, and both reach the server as the same string.
     */
    SDK_ENTRY_POINT,

    // New card entry events
    DEVICE_SELECTION_CARD_SHOWN,
    CAST_INTRODUCTION_CARD_SHOWN,
    SMART_INSTALL_CARD_SHOWN,
    // Device selected from cast/device selection card
    DEVICE_SELECTED,
    CARD_DISMISSED,
    CAST_ICON_CARD_HELP_TAPPED,

    // App Install events
    APP_INSTALL_CARD_SHOWN,
    APP_INSTALL_COMPLETED,
    APP_INSTALL_CANCELLED,
    APP_INSTALL_FAILURE,
    APP_INSTALL_APPSTORE_SCREEN_SHOWN,
    APP_INSTALL_CONFIRMATION_SCREEN_SHOWN,
    APP_INSTALL_WAITING_SCREEN_SHOWN,
    MANUAL_APP_INSTALL_CARD_SHOWN,
    GUIDED_APP_INSTALL_CARD_SHOWN,

    // App Launch events
    APP_LAUNCH_CONNECT_STARTED,
    APP_LAUNCH_FAILURE,
    APP_LAUNCH_SUCCESS,

    // App Connect events
    APP_CONNECTION_FAILURE,
    APP_CONNECTION_SUCCESS,

    // App Launch + Connect
    APP_LAUNCH_CONNECT_SUCCESS,
    APP_LAUNCH_CONNECT_CANCELLED,
    APP_DISCONNECTED,

    // VTV Launch events
    VTV_LAUNCH_CONNECT_STARTED,
    VTV_LAUNCH_FAILURE,
    VTV_LAUNCH_SUCCESS,

    // VTV Connect events
    VTV_CONNECTION_FAILURE,
    VTV_CONNECTION_SUCCESS,

    // VTV Launch + Connect
    VTV_LAUNCH_CONNECT_SUCCESS,
    VTV_LAUNCH_CONNECT_CANCELLED,
    VTV_DISCONNECTED,

    // Events from MobileView
    NEW_MOBILE_VIEW,

    // Events from TVView
    NEW_TV_VIEW,

    // device discovery
    DEVICE_DISCOVERY_STARTED,
    DEVICE_DISCOVERED,
    DEVICE_DISCOVERY_UPDATED,

    VZB_LINK_RECEIVED,
    SCREEN_AD_VIEW,
    SCREEN_TV_VIEW,
    SCREEN_TV_VIEW_START,
    SCREEN_TV_VIEW_DURATION,
    SCREEN_LAUNCHED,

    // SDK initialization diagnostics
    SDK_INIT_DIAGNOSTICS,

    // Network monitor
    NETWORK_MONITOR_INPUT,
    NETWORK_MONITOR_OUTPUT,

    REMOTE_HOMESSO_SIGNIN_REQUESTED,
    REMOTE_HOMESSO_SIGNIN_STATUS,

    /**
     * Event names travel as their enum names and are matched against the configured event-filter
     * regexes, so renaming a constant changes what is sent and which filters select it.
     */
    GENERIC_FAILURE

}
