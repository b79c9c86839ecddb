/*
 * Holds one device entry that Gson fills from JSON keys such as "_id", "private_ipv4" and
 * "private_ipv6", and turns the stored address strings into Inet4Address and Inet6Address objects
 * on demand.
 */
package me.jalnerel.jalnerel.nanoleafclient.responsemodels;

import com.google.gson.annotations.SerializedName;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.UnknownHostException;

public class DiscoveredDeviceResponse {

    @SerializedName("_id")
    private String id;

    @SerializedName("private_ipv4")
    private String inet4Address;

    @SerializedName("private_ipv6")
    private String inet6Address;

	@SerializedName("model")
	private String model;

    @SerializedName("ssid")
    private String ssid;

    @SerializedName("bssid")
    private String bssid;

    public String getID() {
        return id;
    }

    /**
     * Parses the string again on every call, through the static InetAddress.getByName. It returns
     * null when the field is absent, when the string cannot be resolved, or when it resolves to an
     * IPv6 address and the cast fails.
     */
    public Inet4Address getInet4Address() {
    	if(inet4Address == null) {
    		return null;
		}
    	try {
    		return (Inet4Address) Inet4Address.getByName(inet4Address);
		} catch(UnknownHostException | ClassCastException error) {
    		return null;
		}
    }
    /**
     * Works like the IPv4 getter, except that a string resolving to an IPv4 address fails the cast
     * and yields null.
     */
    public Inet6Address getInet6Address() {
    	if(inet6Address == null) {
    		return null;
		}
        try {
            return (Inet6Address) Inet6Address.getByName(inet6Address);
        } catch (UnknownHostException | ClassCastException error) {
            return null;
        }
    }

	public String getModel() {
		return model;
	}

    public String getSsid() {
        return ssid;
    }

    public String getBssid() {
        return bssid;
    }
}
