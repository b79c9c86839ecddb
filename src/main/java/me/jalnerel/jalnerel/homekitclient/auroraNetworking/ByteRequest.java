package me.jalnerel.jalnerel.homekitclient.auroraNetworking;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Volley request that sends a raw byte body and hands back the raw response bytes without parsing
 * them.
 */
public class ByteRequest extends Request<byte[]> {

    private final Response.Listener<byte[]> listener;
    private final byte[] body;

    private final Map<String, String> headers;


    /**
     * Creates a new POST request.
     * @param url URL to fetch the byteArray at
     * @param body byte array containing the body of the request
     * @param listener A {@link Response.Listener} to receive the returned byteArray. Must not be null.
     * @param errorListener Error listener, or null to ignore errors
     */
    public ByteRequest(String url, byte[] body, Response.Listener<byte[]> listener,
                       Response.ErrorListener errorListener) {
        this(url, body, Method.POST, listener, errorListener);
    }

    /**
     * Creates a new GET request.
     *
     * @param url URL to fetch the byteArray at
     * @param listener Listener to receive the returned byteArray. Must not be null.
     * @param errorListener Error listener, or null to ignore errors
     */
    public ByteRequest(String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        // GET sends an empty body and, because the verb is not POST, no Content-Length header.
        this(url, new byte[0], Method.GET, listener, errorListener);
    }

    /**
     * When httpVerb is POST, body must not be null, since its length is read for Content-Length.
     * For example, 12 bytes gives "12".
     */
    public ByteRequest(String url, byte[] body, int httpVerb, Response.Listener<byte[]> listener,
                       Response.ErrorListener errorListener) {
        super(httpVerb, url, errorListener);
        Map<String, String> headers = new HashMap<>();
        if (httpVerb == Request.Method.POST) {
            headers.put("Content-Length", Integer.toString(body.length));
        }
        this.headers = headers;
        this.body = body;
        this.listener = listener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        if (headers == null)
            return super.getHeaders();
        // These headers replace Volley's defaults and do not add to them.
        return headers;
    }


    @Override
    public byte[] getBody() {
        return body;
    }

    @Override
    protected void deliverResponse(byte[] response) {
        // The listener is called without a null check, so it must not be null.
        listener.onResponse(response);
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // The body bytes are passed on unchanged. Cache metadata comes from the response headers.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public String getBodyContentType() {
        return "application/text";
    }
}
