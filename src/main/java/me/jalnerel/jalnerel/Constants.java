/*
 * Holds the app's shared configuration as static values: web and help addresses, store domains,
 * timeouts, brightness and temperature bounds, panel geometry, default palettes and white presets,
 * and minimum firmware version strings, plus several small enums. Most fields are compile-time
 * constants. A few are computed once at class initialisation, such as the
 * Android-version-dependent timeout and the derived speed range, frame time and bit mask. Two
 * static booleans can be reassigned and are shared by the whole process. The only logic is
 * PanelKitSize.getPanelKitSizeForType, which maps a product type, store domain and panel shape to
 * starter and expansion kit panel counts taken from private constants.
 */
package me.jalnerel.jalnerel;

import android.os.Build;

import java.util.List;

import me.jalnerel.jalnerel.customui.panel.ArPanel;
import me.jalnerel.jalnerel.models.BasicAnimation;
import me.jalnerel.jalnerel.models.Palette;

import static android.graphics.Color.parseColor;
import static android.graphics.Color.rgb;
import static java.util.Arrays.asList;

/**
 * Every member is static, so the class is used without instances; the nested enums are implicitly
 * static and are reached as Constants.PanelKitSize and so on.
 */
public class Constants {
    public static final String    IFTTT_JALNEREL_URL                        = "https://ifttt.com/lightmaker";
    public static final String    REMOTE_WEB_URL                            = "https://lightmaker.example/remote";
    public static final String    LINES_URL                                 = "https://lightmaker.example/mylines";
    public static final String    HARDCODED_HARDWARE_VERSION_LISTED         = "0.3.6";
    public static final String    HARDCODED_HARDWARE_VERSION_ACTUAL         = "1.0.4";
    /**
     * Written in the 8-4-4-4-12 hexadecimal form that java.util.UUID.fromString parses. If such a
     * string is parsed and used in a lookup, a mistyped digit yields no match rather than an
     * error.
     */
    public static final String    OTABluetoothService                        = "1D14D6EE-FD63-4FA1-BFA4-8F47B42119F0";
    public static final String    VersionCharacteristic                      = "4F4A2368-8CCA-451E-BFFF-CF0E2EE23E9F";
    /**
     * Each of these key constants holds its own identifier as its value, so a key that is saved or
     * passed along reads the same as the constant that wrote it, and keys stay distinct as long as
     * the identifiers do.
     */
    public static final String    REMOTE_UUID_KEY                           = "REMOTE_UUID_KEY";
    public static final String    APP_FILE_NAME                             = "APP_FILE_NAME";
    public static final String    STACK_FILE_NAME                           = "STACK_FILE_NAME";
    public static final int       LIGHT_PANEL_CONNECTED                     = 52;
    public static final int       ONBOARDING_AURORA_CONNECTED               = 62;
    public static final String    ONBOARDING_TAG                            = "ONBOARDING_TAG";
    public static final String    SHOULD_DISPLAY_HUBS_TAG                   = "SHOULD_DISPLAY_HUBS_TAG";
    /**
     * Unlike the surrounding constants this flag is not final. Any code may reassign it, the
     * change is seen by the whole process, and it returns to true only when the class is loaded
     * again in a new process.
     */
    public static boolean         SHOULD_SYNC_HOME                          = true;
    /**
     * Has no initialiser, so it starts as false, Java's default for a boolean field; it can
     * likewise be reassigned from anywhere.
     */
    public static boolean         DISABLE_LOGIN;
    public static final int       ADD_TAGS_REQUEST                          = 6969;
    /**
     * The trailing l makes the literal a long; the duration fields are typed long, while the
     * timeout fields further down are int.
     */
    public static final long      SHOW_ACCESSORIES_ROTATION_DURATION        = 200l;
    public static final String    JOIN_OUR_BETA_PROGRAM                     = "https://lightmaker.example/en/consumer-led-lighting/join-beta-program/";
    public static final String    NEED_INSPIRATION_URL                      = "https://lightmaker.example/en-US/design-inspirations/";
    public static final String    TERMS_OF_USE_URL                          = "https://lightmaker.example/terms";
    public static final String    BUY_LIGHTS_URL                            = "https://shop.lightmaker.example/?utm_source=lightmaker&utm_campaign=aurora&utm_medium=lightmaker-android-app";
    public static final String    SUPPORT_EMAIL                             = "support@lightmaker.example";
    public static final String    FEEDBACK_EMAIL                            = "feedback@lightmaker.example";
    public static final String    REMOTE_MANUAL_EN                          = "https://lightmaker.example/en/consumer-led-lighting/products/smarter-series/remote/remote-get-started/";
    public static final String    LIGHT_PANELS_RHYTHM_MANUAL_EN             = "https://lightmaker.example/en/consumer-led-lighting/products/smarter-series/light-panels-smarter-kit/get-started/#product";
    public static final String    CANVAS_MANUAL_EN                          = "https://lightmaker.example/en/consumer-led-lighting/products/smarter-series/canvas/get-started/";
    public static final String    CANVAS_URL                                = "https://lightmaker.example/en/consumer-led-lighting/products/smarter-series/canvas/?utm_source=lightmaker-android-app";
    public static final String    ULP_MANUEL_EN                             = "https://lightmaker.example/en/consumer-led-lighting/products/smarter-series/shapes/get-started/";
    public static final String    ELEMENTS_MANUAL_EN                        = "https://lightmaker.example/en-US/products/elements/get-started/#product";
    public static final String    ESSENTIALS_MANUAL_EN                      = "https://lightmaker.example/en-US/products/essentials/get-started/#product";
    public static final String    ALEXA_URL                                 = "https://helpdesk.lightmaker.example/hc/en-us/sections/360000882074-Amazon-Alexa";
    public static final String    GOOGLE_ASSISTANT_URL                      = "https://helpdesk.lightmaker.example/hc/en-us/sections/360000882094-Google-Assistant";
    public static final String    GOOGLE_SEEMLESS_SETUP                     = "https://helpdesk.lightmaker.example/hc/en-us/articles/360055616854-How-to-connect-a-Google-Nest-device-to-your-lights-with-Seamless-Setup-";
    public static final String    IFTTT_URL                                 = "https://helpdesk.lightmaker.example/hc/en-us/sections/360000882114-IFTTT";
    public static final long      PALETTE_VIEW_ANIMATION_DURATION           = 300l;
    public static final long      PALETTE_VIEW_DELETION_DURATION            = 300l;
    public static final float     ANIMATION_SPEED                           = 1.5f;
    public static final String    ANIMATION_COLOUR_TYPE                     = "HSB";
    /**
     * Three built-in palettes, built once when the class loads. parseColor accepts both the
     * lower-case and upper-case hex digits used here, and it would throw IllegalArgumentException
     * for a malformed string, which fails class initialisation. Each palette carries seven
     * colours, the same number as MAX_SIMPLE_SCENE_PALETTE_COUNT. Arrays.asList returns a
     * fixed-size list, so add or remove on it throws UnsupportedOperationException; code that
     * wants to extend the defaults must copy the list first.
     */
    public static final List<Palette> DEFAULT_PALETTES                        = asList(
            new Palette("Before Sunset", null, asList(
                    parseColor("#0031fe"), parseColor("#00f2ff"), parseColor("#00ef1a"), parseColor("#f6ff00"),
                    parseColor("#ff8400"), parseColor("#ff0900"), parseColor("#ff00dd")),
                    80.f, false),
            new Palette("Aurora Lights", null, asList(
                    parseColor("#ff78e4"), parseColor("#ffbfed"), parseColor("#d9eef2"), parseColor("#c0ff47"),
                    parseColor("#77fbc5"), parseColor("#03f986"), parseColor("#00AA3B")),
                    80.f, false),
            new Palette("Autumn", null, asList(
                    parseColor("#00ed5f"), parseColor("#faffba"), parseColor("#b8ff47"), parseColor("#fff721"),
                    parseColor("#ffa100"), parseColor("#48cf56"), parseColor("#FF6600")),
                    80.f, false)
    );
    /**
     * White presets, also in a fixed-size list; each second argument (2700, 4000, 5000) lies
     * inside the MINIMUM_TEMPERATURE to MAXIMUM_TEMPERATURE range of 1200 to 6500.
     */
    public static final List<BasicAnimation> DEFAULT_BASIC_ANIMATIONS         = asList(
            new BasicAnimation("Warm White", 2700.f),
            new BasicAnimation("Reading Light", 4000.f),
            new BasicAnimation("Daylight", 5000.f)
    );
    /**
     * A separate preset list whose values (1500, 2700, 3800) reach lower than the list above but
     * still stay at or above the 1200 minimum; editing one list does not affect the other.
     */
    public static final List<BasicAnimation> DEFAULT_ELEMENTS_BASIC_ANIMATIONS = asList(
            new BasicAnimation("Ambient White", 1500.f),
            new BasicAnimation("Soft White", 2700.f),
            new BasicAnimation("Reading White", 3800.f)
    );
    public static final int       AURORA_ANIMATION_SLOWEST_SPEED            = 600;
    public static final int       AURORA_ANIMATION_FASTEST_SPEED            = 1;
    /**
     * Derived from the two bounds so it follows them when either changes: 600 − 1 = 599. The
     * slowest value is the larger number, so adding a fraction f of this range to the fastest
     * value gives 1 at f = 0, 1 + 0.5 × 599 = 300.5 at f = 0.5, and 600 at f = 1.
     */
    public static final int       AURORA_ANIMATION_SPEED_RANGE              = AURORA_ANIMATION_SLOWEST_SPEED - AURORA_ANIMATION_FASTEST_SPEED;
    public static final int       AURORA_CONNECTION_TIMEOUT                 = 5000;
    public static final int       FIRMWARE_UPDATE_TIMEOUT                   = 120000;
    public static final int       REMOTE_FIRMWARE_UPDATE_TIMEOUT            = 60000;
    /**
     * Chosen once, when the class is initialised, from the running device's API level: 360000 on
     * API 29 or later and 120000 on older releases. It cannot switch at run time. Because it is
     * not a compile-time constant, callers read it from the field instead of having it inlined
     * like the other timeouts.
     */
    public static final int       AWAC_TIMEOUT                              = Build.VERSION.SDK_INT >= 29 ? 360000 : 120000;
    public static final int       PAIR_HUB_TIMEOUT                          = 60000;
    public static final int       HUB_DISCOVER_DURATION                     = 60000;
    public static final long      AURORA_PANEL_LONG_PRESS_DURATION          = 200l;
    public static final long      AURORA_PANEL_BRIGHTNESS_SLIDER_DISTANCE   = 50;
    /**
     * Color.rgb packs each triple into an opaque ARGB int with alpha 255. The array has eight
     * entries, and final fixes only the reference, so an element written through this public field
     * changes it for every reader.
     */
    public static final int[]     DEFAULT_COLORS_IN_COLOR_SELECTOR          = {rgb(255, 255, 252), rgb(255, 255, 252), rgb(255, 200, 123), rgb(183, 205, 255), rgb(255, 85, 85),
            rgb(255, 233, 61), rgb(144, 255, 134), rgb(146, 142, 255)};
    public static final String    PLUGIN_DEFAULT_NAME                       = "Default";
    /**
     * Corners of the upright triangle in a box 150 wide, matching AURORA_SIDE_LENGTH: the apex is
     * at (75, 0) and both base corners sit at y = 116.
     */
    public static final float     AURORA_VERTEX_1_X                         = 0.f;
    public static final float     AURORA_VERTEX_1_Y                         = 116.f;
    public static final float     AURORA_VERTEX_2_X                         = 75.f;
    public static final float     AURORA_VERTEX_2_Y                         = 0.f;
    public static final float     AURORA_VERTEX_3_X                         = 150.f;
    public static final float     AURORA_VERTEX_3_Y                         = 116.f;
    /**
     * The upside-down corners are the upright ones mirrored across the 150-high box. Each Y is 150
     * minus the matching upright Y, so 150 − 116 = 34 and 150 − 0 = 150, while the X values stay
     * the same.
     */
    public static final float     AURORA_UPSIDE_DOWN_VERTEX_1_X             = 0.f;
    public static final float     AURORA_UPSIDE_DOWN_VERTEX_1_Y             = 34.f;
    public static final float     AURORA_UPSIDE_DOWN_VERTEX_2_X             = 75.f;
    public static final float     AURORA_UPSIDE_DOWN_VERTEX_2_Y             = 150.f;
    public static final float     AURORA_UPSIDE_DOWN_VERTEX_3_X             = 150.f;
    public static final float     AURORA_UPSIDE_DOWN_VERTEX_3_Y             = 34.f;
    public static final float     AURORA_SIDE_LENGTH                        = 150.0f;
    public static final int       MAX_SYNC_TRIES                            = 3;
    /**
     * A comma-separated list of nine entries that line up by position with the nine names in
     * AURORA_ANIMATION_TYPES and with the order of the ANIMATION_TYPE enum. The STATIC, PLUGIN and
     * CUSTOM positions hold marker text instead of an identifier, and the six types from RANDOM to
     * EXPLODE each have one identifier. Splitting both strings on commas and using the same index
     * pairs them, so inserting or reordering an entry in one list without the other shifts every
     * later pairing.
     */
    public static final String    AURORA_DEFAULT_PLUGIN_UUIDS_FOR_ANIMATION_TYPES = "ERROR_STATIC_UNKNOWN,ba632d3e-9c2b-4413-a965-510c839b3f71,027842e4-e1d6-4a4c-a731-be74a1ebd4cf,6970681a-20b5-4c5e-8813-bdaebc4ee4fa,70b7c636-6bf8-491f-89c1-f4103508d642,b3fd723a-aae8-4c99-bf2b-087159e0ef53,713518c1-d560-47db-8991-de780af71d1e,ERROR_PLUGIN_UNKNOWN,ERROR_CUSTOM_UNKNOWN";
    public static final String    AURORA_ANIMATION_TYPES                    = "STATIC,RANDOM,FLOW,WHEEL,HIGHLIGHT,FADE,EXPLODE,PLUGIN,CUSTOM";
    public static final String    AURORA_ANIMATION_DIRECTIONS               = "left,right,up,down";
    public static final int       AURORA_INFO_UPDATE_INTERVAL               = 5000;
    public static final float     AURORA_INTERPOLATION_EXPONENT             = -6.0f;
    /**
     * Matches the first entry of AURORA_ANIMATION_DIRECTIONS, so it is one of the four values that
     * list allows.
     */
    public static final String    DEFAULT_ANIMTION_DIRECTION                = "left";
    public static final int       DEVICES_RESOURCE_NOT_FOUND                = 404002;
    public static final int       UPDATE_ERROR                              = 422004;
    public static final int       RHYTHM_EQ_ANIMATION_TOTAL_FRAMES          = 30;
    public static final int       RHYTHM_EQ_ANIMATION_FRAMES_PER_SECOND     = 15;
    /**
     * Computed from the rate so the two stay consistent: 1000 / 15 = 66.67, and the int cast
     * truncates that to 66. With RHYTHM_EQ_ANIMATION_TOTAL_FRAMES at 30, this gives 30 × 66 =
     * 1980, just under the 2000 that 30 frames at exactly 15 per second would take.
     */
    public static final int       RHYTHM_EQ_ANIMATION_FRAME_TIME            = (int) (1000.f / RHYTHM_EQ_ANIMATION_FRAMES_PER_SECOND);
    /**
     * Allows up to 20 colours, well above the 7 of MAX_SIMPLE_SCENE_PALETTE_COUNT; the two limits
     * are independent constants.
     */
    public static final int       PALETTE_VIEW_MAX_COLOURS                  = 20;
    /**
     * Bounds for the preset values in the two default white lists above; every one of those values
     * lies between these two.
     */
    public static final float     MINIMUM_TEMPERATURE                       = 1200.f;
    public static final float     MAXIMUM_TEMPERATURE                       = 6500.f;
    public static final String    RHYTHM_WEB_URL                            = "https://lightmaker.example/rhythm";
    public static final String    RHYTHM_VIDEO_PREVIEW_URL                  = "https://www.youtube.com/watch?v=BAghu2GuLqc";
    public static final int       RHYTHM_INPUT_MODE_MIC                     = 0;
    public static final int       RHYTHM_INPUT_MODE_AUX                     = 1;
    public static final String    DISCOVER_ACTION_EFFECT_INTENT_EXTRA       = "DISCOVER_ACTION_EFFECT_INTENT_EXTRA";
    public static final int       MAX_SIMPLE_SCENE_PALETTE_COUNT            = 7;
    public static final int       MOTION_SENSOR_TIMEOUT_MAX                 = 120;
    public static final int       MOTION_SENSOR_TIMEOUT_MIN                 = 1;
    public static final int       MOTION_SENSOR_ON_VALUE                    = 3;
    public static final int       MOTION_SENSOR_NOTIFICATION_TIMER          = 10000;
    public static final int       BRIGHTNESS_MAX                            = 100;
    public static final int       BRIGHTNESS_MIN                            = 0;
    public static final int       MIN_SEIZURE_SAFE_SPEED                    = 5;
    public static final int       MAXIMUM_NUMBER_OF_SIMPLE_SCENES           = 12;
    public static final int       MAXIMUM_NUMBER_OF_AURORA_ANIMATIONS       = 50;
    public static final String    HELPDESK_URL                              = "https://helpdesk.lightmaker.example/hc/en-us";
    public static final String    RESET_GUIDE_CANVAS_EN                     = "https://helpdesk.lightmaker.example/hc/en-us/articles/360012967413";
    public static final String    RESET_GUIDE_LP_EN                         = "https://helpdesk.lightmaker.example/hc/en-us/articles/360003638413";
    public static final String    FIRMWARE_URL                              = "https://firmware.lightmaker.example/";
    public static final String    FIRMWARE_CN_URL                           = "https://firmware.lightmaker-cn.example/";
    public static final String    PRIVACY_POLICY_URL                        = "https://lightmaker.example/privacy";
    /**
     * These defaults repeat the 0 to 100 span of BRIGHTNESS_MIN and BRIGHTNESS_MAX as separate
     * constants, so changing one pair leaves the other unchanged.
     */
    public static final int       DEFAULT_MIN_BRIGHTNESS                    = 0;
    public static final int       DEFAULT_MAX_BRIGHTNESS                    = 100;
    public static final int       DEFAULT_BRIGHTNESS                        = 100;
    public static final int       DEFAULT_BRIGHTNESS_RAMP_DURATION          = 0;
    public static final int       DEFAULT_SCHEDULE_BRIGHTNESS               = 100;
    /**
     * 36 is the largest radix that Integer.toString and Integer.parseInt accept
     * (Character.MAX_RADIX), using the digits 0–9 followed by the letters a–z; for example, 35 in
     * this radix is written z.
     */
    public static final int       PAYLOAD_BASE_ENCODING                     = 36;
    public static final int       SETUP_ID_LENGTH                           = 4;
    public static final int       PAYLOAD_HEADER_LENGTH                     = 7;
    public static final int       SECRET_SHARING_PUBLIC_PRIME               = 299792458;
    /**
     * Math.pow returns the double 134217728.0, which converts to int exactly, so the mask is
     * 134217727, with the low bits set and the top five of the 32 clear. ANDing any int with it
     * leaves a value from 0 to 134217727.
     */
    public static final int       PAIRING_CODE_BIT_MASK                     = ((int) Math.pow(2, 27)) - 1; //27 bits
    public static final int       SPLASH_SCREEN_TIMEOUT                     = 5000;
    public static final int       REFRESH_AURORA_LIST_TIMER                 = 5000;
    public static final float     LINES_PUCK_SIDE_LENGTH                    = 30.0f;
    public static final float     LINES_PUCK_WIDTH                          = 65.0f;
    public static final float     LINES_PUCK_HEIGHT                         = 55.0f;
    public static final float     LINES_BAR_SIDE_LENGTH                     = 100.0f;
    public static final float     LINES_BAR_WIDTH                           = 30.0f;
    public static final float     LINES_BAR_HEIGHT                          = 130.0f;
    /**
     * Hexagon corners in a 150 by 150 box, symmetric about the centre (75, 75). The top and bottom
     * edges sit 64 above and below the centre, at y = 11 and y = 139, and their ends lie 37 to
     * either side, at x = 38 and x = 112. The left and right points lie on y = 75. The corners go
     * round the outline in order, starting from the left point.
     */
    public static final float     HEXAGON_VERTEX_1_X                        = 0.f;
    public static final float     HEXAGON_VERTEX_1_Y                        = 75.f;
    public static final float     HEXAGON_VERTEX_2_X                        = 38.f;
    public static final float     HEXAGON_VERTEX_2_Y                        = 11.f;
    public static final float     HEXAGON_VERTEX_3_X                        = 112.f;
    public static final float     HEXAGON_VERTEX_3_Y                        = 11.f;
    public static final float     HEXAGON_VERTEX_4_X                        = 150.f;
    public static final float     HEXAGON_VERTEX_4_Y                        = 75.f;
    public static final float     HEXAGON_VERTEX_5_X                        = 112.f;
    public static final float     HEXAGON_VERTEX_5_Y                        = 139.f;
    public static final float     HEXAGON_VERTEX_6_X                        = 38.f;
    public static final float     HEXAGON_VERTEX_6_Y                        = 139.f;
    public static final String    HAS_CONTINUE_BUTTON_ARG                   = "HAS_CONTINUE_BUTTON_ARG";
    public static final String    CHINA_WEB_STORE_URL                       = "https://store.lightmaker-cn.example/";
    /**
     * The small triangle's side is exactly half the standard triangle's side, 75 against 150,
     * while the hexagon's side equals the triangle's.
     */
    public static final float     ULP_TRIANGLE_SIDE_LENGTH                  = 150.f;
    public static final float     ULP_SMALL_TRIANGLE_SIDE_LENGTH            = 75.f;
    public static final float     ULP_HEX_SIDE_LENGTH                       = 150.f;
    /**
     * DOMAIN_EUROPE, DOMAIN_UK and DOMAIN_AUS are used as case labels in getPanelKitSizeForType,
     * and a switch case needs a compile-time constant, so they must stay static final and be
     * initialised from literals. Only those three select the EU/ANZ kit sizes; every other domain
     * here, DOMAIN_TEST included, falls to the default branch.
     */
    public static final String    DOMAIN_USA                                = "nanoleafusa.myshopify.com";
    public static final String    DOMAIN_CANADA                             = "nanoleafcanada.myshopify.com";
    public static final String    DOMAIN_GLOBAL                             = "thenanoleaf.myshopify.com";
    public static final String    DOMAIN_EUROPE                             = "nanoleafemea.myshopify.com";
    public static final String    DOMAIN_UK                                 = "nanoleafgb.myshopify.com";
    public static final String    DOMAIN_AUS                                = "nanoleafaus.myshopify.com";
    public static final String    DOMAIN_JAPAN                              = "nanoleafjp.myshopify.com";
    public static final String    DOMAIN_VIETNAM                            = "nanoleafvn.myshopify.com";
    public static final String    DOMAIN_TEST                               = "nanoleafdev.myshopify.com";
    public static final int       MAX_CHARACTERS_FOR_HOMEKIT_NAMES          = 32;
    /**
     * MINIMUM_ANIMATION_VERSION, LATEST_ANIMATION_VERSION and INVALID_DEVICE_ANIMATION_VERSION use
     * a two-part form, and the invalid marker 0.0 sits below the 1.0 minimum.
     */
    public static final String    MINIMUM_ANIMATION_VERSION                 = "1.0";
    public static final String    EXPLORE                                   = "EXPLORE";
    public static final String    GET_STARTED                               = "get-started";
    public static final String    JALNEREL_BASE_URL                         = "https://lightmaker.example/";
    public static final String    JALNEREL_LIGHT_PANELS                     = "jalnerel-light-panels";
    public static final String    JALNEREL_CANVAS                           = "jalnerel-canvas";
    public static final String    JALNEREL_SHAPES                           = "jalnerel-shapes";
    public static final String    JALNEREL_REMOTE                           = "jalnerel-remote";
    public static final String    CONTROLLER_STATIC_ANIMATION_NAME          = "*Static*";
    public static final String    CONTROLLER_SOLID_ANIMATION_NAME           = "*Solid*";
    public static final String    CONTROLLER_TEMPERATURE_ANIMATION_NAME     = "*Temperature*";
    public static final String    CONTROLLER_DYNAMIC_ANIMATION_NAME         = "*Dynamic*";
    public static final String    CONTROLLER_SHUFFLE_ANIMATION_NAME         = "*Shuffle*";
    public static final String    DEEP_LINK_PARAM_ID                        = "id";
    public static final String    DEEP_LINK_PARAM_MD                        = "md";
    /**
     * Despite the name, the pattern matches runs of one or more non-digit characters. Passing it
     * to String.replaceAll with an empty replacement removes them, so "1.6.17" becomes "1617",
     * while splitting on it yields the digit groups "1", "6" and "17".
     */
    public static final String    ONLY_DIGITS_REGEX                         = "\\D+";
    /**
     * The minimum-version strings below are dotted numbers whose parts differ in count and width,
     * so they must be compared part by part as numbers. As plain text, "1.6.17" sorts before
     * "1.6.2" because the character 1 precedes 2, even though 17 is greater than 2.
     */
    public static final String    MIN_TOUCH_KILL_SWITCH_FIRMWARE_VERSION_5  = "5.0.1";
    public static final String    MIN_ULP_TOUCH_KILL_SWITCH_FIRMWARE_VERSION_4 = "4.0.5";
    public static final String    MIN_DEFAULT_AURORA_FIRMWARE               = "1.4.0";
    public static final String    MIN_DEFAULT_CANVAS_FIRMWARE               = "1.0.0";
    public static final String    MIN_IS_PAIRED_BIT_CHECK                   = "1.6.17";
    public static final String    MIN_PROVISION_ESSENTIALS_VERSION          = "1.6.2";
    public static final String    PROVISIONING_ON_APP_REQUEST               = "ADD";
    public static final String    MIN_SIMPLE_SCENE_ESSENTIALS_VERSION       = "1.4.13";
    public static final String    MIN_CIRCADIAN_LIGHTING_ESSENTIALS_VERSION = "1.3.24";
    public static final String    MIN_AUTH_TOKEN_ESSENTIALS_VERSION         = "1.2.13";
    public static final String    MIN_ANIMATION_2_0_AURORA_FIRMWARE_VERSION = "3.0.0";
    public static final String    MIN_ANIMATION_2_0_CANVAS_FIRMWARE_VERSION = "1.0.0";
    public static final String    MIN_EMBED_SCHED_COMPATIBLE_AURORA_FIRMWARE_VERSION = "2.2.5";
    public static final String    MIN_EMBED_SCHED_COMPATIBLE_CANVAS_FIRMWARE_VERSION = "1.0.0";
    public static final String    MIN_MOTION_SENSOR_AURORA_FIRMWARE_VERSION = "2.2.1";
    public static final String    MIN_MOTION_SENSOR_CANVAS_FIRMWARE_VERSION = "1.0.0";
    public static final String    MIN_CANVAS_BRIGHTNESS_SENSOR_FIRMWARE_VERSION = "1.2.0";
    public static final String    MIN_COLOR_CONVERSION_FIRMWARE_VERSION     = "5.2.5";
    public static final String    MIN_RHYTHM_COMPATIBLE_AURORA_FIRMWARE_VERSION = "2.0.0";
    public static final String    MIN_RHYTHM_COMPATIBLE_CANVAS_FIRMWARE_VERSION = "1.0.0";
    public static final String    MIN_LARGE_SCENE_FIXED_AURORA_FIRMWARE_VERSION = "2.2.0";
    public static final String    MIN_LARGE_SCENE_FIXED_CANVAS_FIRMWARE_VERSION = "1.0.0";
    public static final String    MIN_PANEL_CALIBRATION_AURORA_FIRMWARE_VERSION = "2.3.0";
    public static final String    MIN_PANEL_CALIBRATION_CANVAS_FIRMWARE_VERSION = "1.0.0";
    public static final String    MIN_PANEL_CALIB_ROTATION_AURORA_FIRMWARE_VERSION = "3.0.0";
    public static final String    MIN_PANEL_CALIB_ROTATION_CANVAS_FIRMWARE_VERSION = "1.0.0";
    public static final String    MIN_SCENE_TRANSITION_LP_VERSION = "3.1.0";
    public static final String    MIN_SCENE_TRANSITION_CANVAS_VERSION        = "1.4.0";
    public static final String    MIN_STATIC_OVERLAY_LP_FIRMWARE_VERSION    = "3.2.0";
    public static final String    MIN_STATIC_OVERLAY_CANVAS_FIRMWARE_VERSION = "1.5.0";
    public static final String    MIN_PLAYLIST_LP_FIRMWARE_VERSION          = "3.3.0";
    public static final String    MIN_PLAYLIST_CANVAS_FIRMWARE_VERSION      = "1.6.0";
    public static final String    MIN_THREAD_ELEMENTS_FIRMWARE_VERSION      = "6.1.2";
    /**
     * The hardware minimums put a hyphen before the final part, unlike the purely dotted firmware
     * minimums beside them. A comparison that splits only on dots would therefore see "1.1-0" as
     * the parts "1" and "1-0".
     */
    public static final String    MIN_THREAD_ELEMENTS_HARDWARE_VERSION      = "1.1-0";
    public static final String    MIN_THREAD_SHAPES_FIRMWARE_VERSION        = "6.1.2";
    public static final String    MIN_THREAD_SHAPES_HARDWARE_VERSION        = "1.2-0";
    public static final String    LATEST_ANIMATION_VERSION                  = "2.0";
    public static final String    INVALID_DEVICE_ANIMATION_VERSION          = "0.0";
    public static final String    THREAD_LEARN_MORE_URL                     = "https://lightmaker.example/en-CA/integration-hub/thread/";
    /**
     * 604800000 = 7 × 24 × 60 × 60 × 1000; the value also fits in an int, and the literal is
     * widened to long on assignment.
     */
    public static final long      TIME_TO_CLEAR_CACHE                       = 604800000; // 7 days in ms
    /**
     * With three columns, the maximum of eight tags fills two full rows and two cells of a third
     * row: 8 = 3 × 2 + 2.
     */
    public static final int       MAXIMUM_TAG_COUNT                         = 8;
    public static final int       TAG_GRID_COLUMN_COUNT                     = 3;
    public static final String    SHAPES_PRE_ORDER_URL                      = "https://lightmaker.example/consumer-led-lighting/products/smarter-series/shapes/";
    public static final String    SMARTERKIT_TROUBLESHOOT_URL_ZH            = "https://mp.weixin.qq.com/s?__biz=MzA4NTMwNjg4Mg==&mid=205783501&idx=4&sn=38dc2bc5d01b77c84dd834d53bb44be7";
    /**
     * The kit-size counts are private, so outside this class they are reachable only through the
     * starterKitSize and expansionKitSize fields of PanelKitSize. The nested enum can read them
     * because nested types share access to the enclosing class's private members.
     */
    private static final int      TRIANGLE_STARTER_PACK_PANELS_EU_ANZ       = 9;
    private static final int      HEXAGON_STARTER_PACK_PANELS_EU_ANZ        = 9;
    /**
     * North American starter packs hold 7 panels against 9 for the EU/ANZ packs, while the
     * expansion counts do not vary by region.
     */
    private static final int      TRIANGLE_STARTER_PACK_PANELS_NA           = 7;
    private static final int      HEXAGON_STARTER_PACK_PANELS_NA            = 7;
    private static final int      SMALL_TRIANGLE_STARTER_PACK_PANELS        = 5;
    private static final int      TRIANGLE_EXPANSION_PANELS                 = 3;
    private static final int      HEXAGON_EXPANSION_PANELS                  = 3;
    private static final int      SMALL_TRIANGLE_EXPANSION_PANELS           = 10;
    public static final int       CANVAS_MAX_PANELS                         = 500;
    public static final float     CANVAS_PANEL_ANIMATION_DURATION           = 0.1f;
    public static final int       CANVAS_PANEL_DATA_LENGTH                  = 13;
    public static final float     CANVAS_SIDE_LENGTH                        = 100;
    private static final int      ELEMENTS_STARTER_PACK_PANELS              = 7;
    private static final int      ELEMENTS_EXPANSION_PANELS                 = 3;
    private static final int      LINES_STARTER_PACK_PANELS                 = 9;
    private static final int      LINES_EXPANSION_PANELS                    = 3;
    /**
     * Shared starter count for both CANVAS and LIGHT_PANEL in PanelKitSize, so changing it changes
     * both.
     */
    private static final int      STARTER_PACK_PANELS                       = 9;
    private static final int      LIGHT_PANELS_EXPANSION_PANELS             = 3;
    private static final int      CANVAS_EXPANSION_PANELS                   = 4;
    public static final int       DEFAULT_STATUS_BAR_HEIGHT                 = 72;
    public static final int       REMOTE_SIDE_COUNT                         = 12;
    public static final int       RESOURCE_CONFLICT                         = 409001;
    public static final int       LOCATE_REMOTE_TIMEOUT                     = 6000;
    public static final int       MAX_REVIEW_PROMPTS                        = 5;
    public static final int       DEFAULT_STATIC_TRANS_TIME                 = 5;
    public static final float     SHAPES_LAYOUT_STRING_SCALING_FACTOR        = 1.12f;
    public static final String    SECRETLABS_MAGRGB_URL                      = "https://deskmaker.example/pages/metal-desk";
    public static final long      MAX_LTPDU_REQUEST_LENGTH                   = 48;

    /**
     * The constant order matches the comma-separated AURORA_ANIMATION_TYPES string and the
     * positions in AURORA_DEFAULT_PLUGIN_UUIDS_FOR_ANIMATION_TYPES, so ordinal i names the i-th
     * entry of each. name() returns the same text as the entries of that string.
     */
    public enum ANIMATION_TYPE { STATIC, RANDOM, FLOW, WHEEL, HIGHLIGHT, FADE, EXPLODE, PLUGIN, CUSTOM }

    public enum OPTION {
        TRANSIT, DELAY, DIRECTION, WINDOW,
    }

    /**
     * Only ULP depends on store domain and panel shape in getPanelKitSizeForType; each of the
     * other four values maps to one fixed kit size.
     */
    public enum PRODUCT_TYPE {
        LIGHT_PANELS, CANVAS, ULP, ELEMENTS, LINES
    }

    /**
     * Pairs each product and regional variant with the number of panels in its starter kit and in
     * its expansion pack, taken from the private counts above.
     */
    public enum PanelKitSize {
        CANVAS(Constants.STARTER_PACK_PANELS, Constants.CANVAS_EXPANSION_PANELS),
        LIGHT_PANEL(Constants.STARTER_PACK_PANELS, Constants.LIGHT_PANELS_EXPANSION_PANELS),
        ULP_HEXAGON_NA(Constants.HEXAGON_STARTER_PACK_PANELS_NA, Constants.HEXAGON_EXPANSION_PANELS),
        ULP_HEXAGON_EU_ANZ(Constants.HEXAGON_STARTER_PACK_PANELS_EU_ANZ, Constants.HEXAGON_EXPANSION_PANELS),
        ULP_TRIANGLE_NA(Constants.TRIANGLE_STARTER_PACK_PANELS_NA, Constants.TRIANGLE_EXPANSION_PANELS),
        ULP_TRIANGLE_EU_ANZ(Constants.TRIANGLE_STARTER_PACK_PANELS_EU_ANZ, Constants.TRIANGLE_EXPANSION_PANELS),
        ULP_SMALL_TRI(Constants.SMALL_TRIANGLE_STARTER_PACK_PANELS, Constants.SMALL_TRIANGLE_EXPANSION_PANELS),
        ELEMENTS(Constants.ELEMENTS_STARTER_PACK_PANELS, Constants.ELEMENTS_EXPANSION_PANELS),
        LINES(Constants.LINES_STARTER_PACK_PANELS, Constants.LINES_EXPANSION_PANELS);

        /**
         * Both counts are final and set once by the constructor, so a constant's sizes never
         * change after the enum loads.
         */
        public final int starterKitSize;
        public final int expansionKitSize;

        PanelKitSize(final int starterKitSize, final int expansionKitSize) {
            this.starterKitSize = starterKitSize;
            this.expansionKitSize = expansionKitSize;
        }

        /**
         * Picks a kit size in three steps. A non-ULP type maps straight to its constant. For ULP,
         * the domain selects the EU/ANZ or the default regional set, and the panel type then
         * selects triangle, small triangle or hexagon within it. For example, DOMAIN_UK, ULP and
         * Triangle.INSTANCE give ULP_TRIANGLE_EU_ANZ with 9 starter and 3 expansion panels, while
         * DOMAIN_USA with the same other inputs gives ULP_TRIANGLE_NA with 7 and 3.
         */
        public static PanelKitSize getPanelKitSizeForType(final String domain, final PRODUCT_TYPE type, final ArPanel.PanelType panelType) {
            if (type == PRODUCT_TYPE.ULP) {
                // A switch on a String calls methods on it, so a null domain throws
                // NullPointerException here. The domain is examined only for ULP, so other product
                // types accept a null domain.
                switch (domain) {
                    case DOMAIN_EUROPE:
                    case DOMAIN_UK:
                    // The three labels share one body, so the Europe, UK and Australia domains all
                    // take the EU/ANZ sizes.
                    case DOMAIN_AUS: {
                        // Panel types are compared by reference with their singleton INSTANCE
                        // objects, so only those exact instances match.
                        if (panelType == ArPanel.PanelType.Triangle.INSTANCE) {
                            return ULP_TRIANGLE_EU_ANZ;
                        } else if (panelType == ArPanel.PanelType.SmallTriangle.INSTANCE) {
                            return ULP_SMALL_TRI;
                        } else {
                            return ULP_HEXAGON_EU_ANZ;
                        }
                    }
                    // Every unlisted domain, including unknown strings and DOMAIN_TEST, uses the
                    // North American sizes; the small triangle kit is the same in both regions.
                    default:
                        if (panelType == ArPanel.PanelType.Triangle.INSTANCE) {
                            return ULP_TRIANGLE_NA;
                        } else if (panelType == ArPanel.PanelType.SmallTriangle.INSTANCE) {
                            return ULP_SMALL_TRI;
                        } else {
                            return ULP_HEXAGON_NA;
                        }
                }
            } else if (type == PRODUCT_TYPE.CANVAS) {
                return CANVAS;
            } else if (type == PRODUCT_TYPE.LIGHT_PANELS) {
                return LIGHT_PANEL;
            } else if (type == PRODUCT_TYPE.ELEMENTS) {
                return ELEMENTS;
            } else {
                return LINES;
            }
        }
    }

    public enum REMOTE_AURORA_SIMPLE_OPTION {
        ON,
        OFF,
        UNASSIGNED
    }

    public enum SCENE_TYPE { COLOUR, MUSIC, ACTION }
    /**
     * Shares the ON and OFF names with REMOTE_AURORA_SIMPLE_OPTION, but the two are separate
     * types, so their constants are never equal to each other and neither can be passed in place
     * of the other.
     */
    public enum SCHEDULE_LIGHT_PANEL_SIMPLE_OPTION { ON, OFF, RANDOM }
    public enum FAILURE_REASON { NO_CONNECTION, WIFI_UNAVAILABLE, TIMED_OUT, INVALID_VALUE, UNKNOWN, OUT_OF_MEMORY, OTHER }
    public enum DFU_STATE { DFU_INIT, DFU_FINISHED }
}
