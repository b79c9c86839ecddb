/*
 * Runs an EncryptionProxyServer for the given hub address and port on its own thread, and reports
 * through the listener when that server ends without stop being called. Each start builds a new
 * server and thread. The port getters need start to have run, as the server field is null before.
 */
package me.jalnerel.jalnerel.homekitclient.networking.encryption_proxy;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;

import me.jalnerel.jalnerel.JalnerelLog;
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPConnection;

public class ProxyService {

    private EncryptionProxyServer encryptionProxyServer;
    public String proxyHost;
    private Thread proxyThread;

    private IPConnection.ConnectionListener listener;

    public static String TAG = "ProxyService";
    /**
     * Volatile because stop writes it on the caller's thread while the proxy thread reads it after
     * runServer returns.
     */
    private volatile boolean forceStopping = false;
    public static String HUB_HOST_TAG = "Proxy-Server-Hub-Host";
    public static String HUB_PORT_TAG = "Proxy-Server-Hub-Port";

    public ProxyService(IPConnection.ConnectionListener listener) {
        this.listener = listener;
    }

    public void start(InetAddress hubInetAddress, int port, String proxyConnectionFailed) {
        proxyHost = "localhost";
        forceStopping = false;
        encryptionProxyServer = new EncryptionProxyServer(hubInetAddress, port);

        proxyThread = new Thread(() -> {
            try {
                JalnerelLog.d(TAG, "Started proxy server");
                // Blocks until the server ends, whether by error or by stopServer.
                encryptionProxyServer.runServer();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
            // The caller's proxyConnectionFailed string is passed back as the second argument.
            if (listener != null && forceStopping == false) {
                listener.disconnected("Proxy stopped", proxyConnectionFailed);
            }
        });

        proxyThread.start();
    }

    public void stop() {
        // Set before the server is stopped, so the proxy thread sees it once runServer returns and
        // skips the disconnect callback.
        forceStopping = true;
        if (proxyThread != null) {
            proxyThread.interrupt();
        }
        if (encryptionProxyServer != null) {
            encryptionProxyServer.stopServer("Proxy Service stopped");
        }

        JalnerelLog.d(TAG, "STOPPED PROXY SERVER");
    }

    public int getProxyPort() {
        return encryptionProxyServer.getLocalPort();
    }
    public int getEventProxyPort() {
        return encryptionProxyServer.getLocalEventPort();
    }

    public EncryptionProxyServer getEncryptionProxyServer() {
        return encryptionProxyServer;
    }
}
