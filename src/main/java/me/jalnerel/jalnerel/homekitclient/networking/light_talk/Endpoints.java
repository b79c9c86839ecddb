/*
 * Endpoint path strings that Light Talk commands address. CharacteristicAdapter maps
 * characteristic types onto them, and Command compares against them to rank brightness commands
 * and to decide which writes get a response. They travel as ASCII behind a 2-byte length.
 */
package me.jalnerel.jalnerel.homekitclient.networking.light_talk;

public class Endpoints {
	public static final String OnOffEndpoint = "lb/0/oo";
	public static final String BrightnessEndpoint = "lb/0/pb";
	public static final String HueEndpoint = "lb/0/hu";
	public static final String SaturationEndpoint = "lb/0/sa";
	public static final String TemperatureEndpoint = "lb/0/ct";

	public static final String DeviceInformationEndpoint = "di";

	public static final String AutoCCTEnable = "ac/en";
	public static final String AutoCCTConfig = "ac";

	public static final String LongitudeLatitude = "lglt";
	public static final String Timezone = "tz";
	public static final String Time = "tm";

	public static final String CommandInterface = "ci";

	public static final String ThreadControl = "th/tc";
	public static final String ThreadRole = "th/tr";

	public static final String AndroidPaired = "ap";
}
