package me.jalnerel.jalnerel;

/** The build's constants (an Android build generates this class; here it is written by hand). */
public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "me.jalnerel.jalnerel";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "global";
    /** the cloud broker: this machine's mosquitto */
    public static final String MQTT_BROKER_URL = "tcp://127.0.0.1:1883";
}
