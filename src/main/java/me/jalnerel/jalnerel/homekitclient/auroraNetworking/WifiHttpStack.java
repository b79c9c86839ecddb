/*
 * Supplies Volley's HurlStack with connections opened through the system's active network on
 * Android M and later, with 10-second connect and read timeouts. On older releases, or without a
 * ConnectivityManager, it uses HurlStack's own connection. The other constructors only pass the
 * URL rewriter and SSL socket factory on to HurlStack.
 */
package me.jalnerel.jalnerel.homekitclient.auroraNetworking;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.SSLSocketFactory;

import me.jalnerel.jalnerel.JalnerelLog;

public class WifiHttpStack extends HurlStack {
    private ConnectivityManager connectivityManager;

    public WifiHttpStack(ConnectivityManager connectivityManager) {
        super();
        this.connectivityManager = connectivityManager;
    }

    public WifiHttpStack(ConnectivityManager connectivityManager, UrlRewriter urlRewriter) {
        super(urlRewriter);
        this.connectivityManager = connectivityManager;
    }

    public WifiHttpStack(ConnectivityManager connectivityManager, UrlRewriter urlRewriter, SSLSocketFactory sslSocketFactory) {
        super(urlRewriter, sslSocketFactory);
        this.connectivityManager = connectivityManager;
    }

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        // ConnectivityManager.getActiveNetwork only exists from Marshmallow on, so older devices use
        // the default connection.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return super.createConnection(url);
        }
        // The Wi-Fi network info and the list of all networks are only logged; they do not affect
        // which network the connection uses.
        if (connectivityManager != null) {
            JalnerelLog.d("Wifi stack", "Not null connectivity manager");
            NetworkInfo currentNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            JalnerelLog.d("Wifi stack", "Current network: " + currentNetwork.toString());
            JalnerelLog.d("Wifi stack", "extra info: " + currentNetwork.getExtraInfo());
            JalnerelLog.d("Wifi stack", "Type: " + currentNetwork.getType());
            Network[] networks = connectivityManager.getAllNetworks();
            if (networks != null) {
                for (int i=0; i<networks.length; i++) {
                    JalnerelLog.d("Wifi stack", "networks: " + i + ", " + networks[i]);
                }
            }
            JalnerelLog.d("Wifi stack", "currentNetwork: " + currentNetwork.toString());
            Network currentActiveNetwork = connectivityManager.getActiveNetwork();
            // With no active network the request fails with an IOException rather than falling
            // back to the default connection.
            if (currentActiveNetwork == null) {
                throw new IOException("No active network");
            }
            HttpURLConnection conn = (HttpURLConnection) currentActiveNetwork.openConnection(url);

            // 1000 × 10 = 10000 ms, applied to both reading and connecting on this path only.
            conn.setReadTimeout(1000 * 10 /* milliseconds */);
            conn.setConnectTimeout(1000 * 10 /* milliseconds */);
            return conn;
        } else {
            return super.createConnection(url);
        }
    }
}
