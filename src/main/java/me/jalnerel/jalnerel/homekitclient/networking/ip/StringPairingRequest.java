/*
 * Volley request that sends a string body and returns the response bytes as a String. The two
 * short constructors choose either POST with a body or GET with an empty body. Only POST gets an
 * explicit Content-Length header, while the content type always reports application/json. The
 * response is decoded with the platform default charset and cached according to its HTTP headers.
 */
package me.jalnerel.jalnerel.homekitclient.networking.ip;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

public class StringPairingRequest extends Request<String> {

    private final String body;
    private final Map<String, String> headers;
    private final Response.Listener<String> listener;

    public StringPairingRequest(String url, String body, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        this(url, body, Method.POST, listener, errorListener);
    }

    public StringPairingRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        this(url, "", Method.GET, listener, errorListener);
    }

    public StringPairingRequest(String url, String body, int method, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        Map<String, String> headers = new HashMap<String, String>();
        if (method == Method.POST) {
            // Counts the bytes of the body in the default charset used by getBody.
            headers.put("Content-Length", Integer.toString(body.getBytes().length));
        }
        this.headers = headers;
        this.body = body;
        this.listener = listener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Returning the prepared map replaces Volley's default headers entirely; for GET it is an
        // empty map.
        return headers == null ? super.getHeaders() : headers;
    }

    @Override
    public byte[] getBody() {
        return body.getBytes();
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // Decoded with the platform default charset, the same one getBody uses to encode.
        String parsed = new String(response.data);
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public String getBodyContentType() {
        return "application/json";
    }
}
