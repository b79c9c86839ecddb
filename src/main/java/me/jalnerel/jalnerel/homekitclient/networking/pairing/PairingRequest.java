/*
 * Volley request that sends a raw body to a pairing endpoint and delivers the raw response bytes
 * to one listener, with no parsing. Every instance carries the same fixed Host header and the
 * pairing TLV8 content type. POST requests also add a Content-Length that matches the body.
 */
package me.jalnerel.jalnerel.homekitclient.networking.pairing;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

import me.jalnerel.jalnerel.JalnerelLog;

public class PairingRequest extends Request<byte[]> {
    private final Map<String, String> headers;
    private final byte[] body;
    private final Response.Listener<byte[]> listener;

    public PairingRequest(String targetUrl, byte[] body, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        // Convenience form for POST, which the pair-verify steps use.
        this(targetUrl, body, Method.POST, listener, errorListener);
    }

    public PairingRequest(String targetUrl, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        // GET form with an empty body; no Content-Length header is added for it.
        this(targetUrl, new byte[0], Method.GET, listener, errorListener);
    }

    public PairingRequest(String targetUrl, byte[] body, int method, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        super(method, targetUrl, errorListener);
        JalnerelLog.d("Request", " new pairing reqesut " + targetUrl);
        Map<String, String> headers = new HashMap<>();
        // The Host value is one fixed service name, the same whatever target address the URL
        // holds.
        headers.put("Host", "Jalnerel\\032Smarter\\032Hub._hap._tcp.local");
        if (method == Method.POST) {
            headers.put("Content-Length", Integer.toString(body.length));
        }
        this.headers = headers;
        this.body = body;
        this.listener = listener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The constructor always assigns a map, so the custom headers are what gets sent.
        return this.headers == null ? super.getHeaders() : headers;
    }

    @Override
    public byte[] getBody() {
        return body;
    }

    @Override
    protected void deliverResponse(byte[] response) {
        listener.onResponse(response);
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // The body is passed through unchanged; only the cache metadata is taken from the response
        // headers.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public String getBodyContentType() {
        return "application/pairing+tlv8";
    }
}
