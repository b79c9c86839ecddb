/*
 * Volley GET that asks a discovered device for its discovery info JSON and turns the reply into an
 * IPScanResult. The constructor builds the request address from the device's IPv4 host address and
 * keeps its IPv6 address and network name. parseNetworkResponse merges those with the JSON fields.
 * A reply missing any required key becomes a ParseError for the error listener, and a parsed
 * result reaches the success listener through deliverResponse.
 */
package me.jalnerel.jalnerel.homekitclient.networking;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.util.Locale;

import me.jalnerel.jalnerel.homekitclient.networking.ip.IPScanResult;
import me.jalnerel.jalnerel.nanoleafclient.responsemodels.DiscoveredDeviceResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class MetaDataRequest extends Request<IPScanResult> {
    private static final String TAG = "MetaDataRequest";

    private static final String URL_METADATA = "http://%s:16021/api/v1/discovery/info";

    private final Response.Listener<IPScanResult> listener;
    private final Inet4Address inet4Address;
    private final Inet6Address inet6Address;
    private final String ssid;


    public MetaDataRequest(DiscoveredDeviceResponse discoveredDeviceResponse,Response.Listener<IPScanResult> listener, Response.ErrorListener errorListener) {
        // The request always targets the IPv4 host address on port 16021; the IPv6 address is only
        // carried into the result.
        super(Method.GET, String.format(Locale.US, URL_METADATA, discoveredDeviceResponse.getInet4Address().getHostAddress()), errorListener);

        this.inet4Address = discoveredDeviceResponse.getInet4Address();
        this.inet6Address = discoveredDeviceResponse.getInet6Address();
        this.ssid = discoveredDeviceResponse.getSsid();
        this.listener = listener;
    }

    @Override
    protected Response<IPScanResult> parseNetworkResponse(NetworkResponse networkResponse) {

        IPScanResult ipScanResult = null;

        try {
            // The body is decoded with the platform default charset; each getString below throws
            // JSONException when its key is absent, while sh falls back to an empty string.
            JSONObject jsonObject = new JSONObject(new String(networkResponse.data));

            ipScanResult = new IPScanResult(
                    jsonObject.getString("name"),
                    inet4Address,
                    inet6Address,
                    jsonObject.getString("id"),
                    jsonObject.getString("md"),
                    jsonObject.getString("sf"),
                    jsonObject.getString("c#"),
                    jsonObject.getString("s#"),
                    jsonObject.getString("ci"),
                    jsonObject.getString("ff"),
                    jsonObject.optString("sh", ""),
                    ssid
            );

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            // Returning an error response sends the failure to the errorListener given to the
            // constructor instead of to deliverResponse.
            return Response.error(new ParseError(e));
        }

        // Cache headers are parsed from the reply so that Volley can apply the device's caching
        // rules to this result.
        return Response.success(
                ipScanResult,
                HttpHeaderParser.parseCacheHeaders(networkResponse));
    }

    @Override
    protected void deliverResponse(IPScanResult response) {
        // Volley calls this only after parseNetworkResponse returned a success response.
        listener.onResponse(response);
    }
}
