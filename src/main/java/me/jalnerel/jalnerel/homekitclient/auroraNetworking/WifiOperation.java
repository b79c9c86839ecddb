/*
 * Adds a Wi-Fi configuration through the WACRequest's WifiManager on a background thread and
 * returns the new network id as a string. Back on the main thread, any id other than "-1" is
 * enabled with attemptConnect set to true.
 */
package me.jalnerel.jalnerel.homekitclient.auroraNetworking;

import android.net.wifi.WifiConfiguration;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;

class WifiOperation extends AsyncTask<String, Void, String> {
    private WifiConfiguration conf;
    private WeakReference<WACRequest> requestWeakReference;
    private WACRequest request;

    WifiOperation(WACRequest context, WifiConfiguration conf) {
        requestWeakReference = new WeakReference<>(context);
        request = requestWeakReference.get();
        this.conf = conf;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected String doInBackground(String... args) {
        // addNetwork returns -1 when the configuration is rejected, which onPostExecute checks in
        // its string form.
        int netId = request.wifiManager.addNetwork(conf);
        if (conf == null) {
            Log.e(WACRequest.TAG, "Config is null.");
        }
        Log.e(WACRequest.TAG, "network Id: " + netId);
        return Integer.toString(netId);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
    }

    @Override
    protected void onPostExecute(String result) {
        Log.e(WACRequest.TAG, "Join net work postExecute: " + result);
        if (!result.equals("-1")) {
            requestWeakReference.get().wifiManager.enableNetwork(Integer.parseInt(result), true);
        } else {
            Log.e(WACRequest.TAG, "Could not join aurora network.");
        }
    }
}
