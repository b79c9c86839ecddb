/*
 * Executes Retrofit requests over HttpURLConnection, sending only the Host header from the request
 * plus fixed HAP content headers whenever there is a body. execute opens the connection through
 * the parent class and sets connect and read timeouts from the depth of an optional SerialExecutor
 * queue. It then calls prepareRequest to write the method, headers and body, and readResponse to
 * collect the status, headers and body. The body is not buffered: the returned TypedInputStream
 * wraps the live connection stream, so whoever reads the Response consumes it straight from the
 * connection.
 */
package me.jalnerel.jalnerel.homekitclient.networking.ip;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit.client.Header;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.client.UrlConnectionClient;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

/**
 *
 * Retrofit client that forwards only the Host header of a request, plus the HAP content
 * headers when a body is sent.
 *
 */
public class HeaderLessClient extends UrlConnectionClient {

    private static final String TAG = "HeaderLessClient";
    private static final int DEFAULT_TIMEOUT_TIME = 10000;
    /**
     * Milliseconds allowed for each waiting item plus one for the current request; with three
     * items queued the timeout is (3 + 1) * 20000 = 80000 ms.
     */
    private static final int TIMEOUT_TIME_PER_QUEUE_ITEM = 20000;
    private static final int CHUNK_SIZE = 4096;

    /**
     * Optional and read on every execute call; while it is null the 10000 ms default is used.
     */
    private SerialExecutor serialExecutor;

    public void setSerialExecutor(SerialExecutor serialExecutor) {
        this.serialExecutor = serialExecutor;
    }

    @Override
    public Response execute(Request request) throws IOException {
        HttpURLConnection connection = openConnection(request);
        int timeoutTime = DEFAULT_TIMEOUT_TIME;
        if (serialExecutor != null) {
            timeoutTime = (serialExecutor.queueSize() + 1) * TIMEOUT_TIME_PER_QUEUE_ITEM;
             //set a different timeout for requests per queue depth
        }
        try {
            connection.setConnectTimeout(timeoutTime);
            connection.setReadTimeout(timeoutTime);
            prepareRequest(connection, request);
            return readResponse(connection);
        } catch (ProtocolException protocolException) {
            Log.e(TAG, "Error reading response", protocolException);
            connection.disconnect();
            //protocol errors are passed on to the caller
            throw protocolException;
        }
    }

    void prepareRequest(HttpURLConnection connection, Request request) throws IOException {
        connection.setRequestMethod(request.getMethod());
        connection.setDoInput(true);

        // pull in host header value
        String hostHeaderValue = null;
        // The loop keeps the last matching header, so with several Host headers the last one wins;
        // with none the value stays null.
        for (Header header : request.getHeaders()) {
            if (header.getName().equals("Host")) {
                hostHeaderValue = header.getValue();
            }
        }
        // Only this single Host header is forwarded; every other header on the Retrofit request is
        // dropped.
        List <Header> headers = new ArrayList<>(1);
        headers.add(new Header("Host", hostHeaderValue));

        // Add headers.
        for (Header header : headers) {
            connection.addRequestProperty(header.getName(), header.getValue());
        }

        // Add any outgoing body data.
        TypedOutput body = request.getBody();
        if (body != null) {
            connection.setDoOutput(true);

            // Add the length if one is provided. Otherwise, stream the
            // output in chunks.
            long length = body.length();
            // A length of -1 means the size is unknown, so chunked streaming in CHUNK_SIZE pieces
            // replaces fixed-length mode.
            if (length != -1) {
                // The long length is narrowed to int here, and X-Content-Length repeats it as
                // decimal text, e.g. a 57-byte body gives X-Content-Length: 57.
                connection.setFixedLengthStreamingMode((int) length);
                connection.addRequestProperty("X-Content-Length", String.valueOf(length));
            } else {
                connection.setChunkedStreamingMode(CHUNK_SIZE);
            }
            // The body's own MIME type is ignored; every body is labelled application/hap+json in
            // both the standard and the X- header.
            String mimeType = "application/hap+json";
            connection.addRequestProperty("X-Content-Type", mimeType);
            connection.addRequestProperty("Content-Type", mimeType);
            // Must run after every request property is set, because opening the output stream
            // connects and HttpURLConnection rejects header changes after that.
            body.writeTo(connection.getOutputStream());
        }
    }

    Response readResponse(HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        String reason = connection.getResponseMessage();
        if (reason == null) reason = ""; // HttpURLConnection treats empty reason as null.

        List<Header> headers = new ArrayList<Header>();
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
            String name = field.getKey();
            for (String value : field.getValue()) {
                headers.add(new Header(name, value));
            }
        }

        String mimeType = connection.getContentType();
        int length = connection.getContentLength();
        InputStream stream;
        // Statuses of 400 and above use the error stream, since getInputStream throws for such
        // responses.
        if (status >= 400) {
            stream = connection.getErrorStream();
        } else {
            stream = connection.getInputStream();
        }
        return new Response(connection.getURL().toString(), status, reason, headers,
                new TypedInputStream(mimeType, length, stream));
    }

    /**
     * Adapts the open connection stream to Retrofit's TypedInput without copying it; length is
     * whatever getContentLength returned, -1 when the server sent none.
     */
    private static class TypedInputStream implements TypedInput {
        private final String mimeType;
        private final long length;
        private final InputStream stream;

        private TypedInputStream(String mimeType, long length, InputStream stream) {
            this.mimeType = mimeType;
            this.length = length;
            this.stream = stream;
        }

        @Override public String mimeType() {
            return mimeType;
        }

        @Override public long length() {
            return length;
        }

        @Override public InputStream in() {
            return stream;
        }
    }
}
