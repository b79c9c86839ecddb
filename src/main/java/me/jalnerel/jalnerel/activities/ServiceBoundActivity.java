/*
 * Base activity that binds to HubConnectionService while started and passes the bound service to
 * registered listeners. Binding happens in onStart and unbinding in onStop. The service reference
 * is set in onServiceConnected and cleared in onServiceDisconnected, and the controller getters
 * return null while it is unset. onResume and onPause report foreground and background state to
 * JalnerelApplication.
 */
package me.jalnerel.jalnerel.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import me.jalnerel.jalnerel.JalnerelApplication;
import me.jalnerel.jalnerel.JalnerelLog;
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService;
import me.jalnerel.jalnerel.homekitclient.networking.ReadCommands;
import me.jalnerel.jalnerel.homekitclient.networking.WriteCommands;
import me.jalnerel.jalnerel.homekitclient.networking.WriteController;

public class ServiceBoundActivity extends AppCompatActivity implements ServiceConnection {

    private static final String TAG = "ServiceBoundActivity";

    /**
     * Listeners are notified in registration order. setListener drops null but not duplicates, so
     * a listener added twice is called twice. unSetListener removes only its first occurrence.
     */
    private ArrayList<ServiceConnectionListener> listeners = new ArrayList<>();

    public void setListener(ServiceConnectionListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void unSetListener(ServiceConnectionListener listener) {
        listeners.remove(listener);
    }

    private HubConnectionService service;

    private boolean bound;

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        JalnerelLog.d(TAG, "Connected to hubservice");
        // The binder is cast to HubConnectionBinder to reach the service instance. clientBound is
        // called on it before any listener is notified.
        this.service = ((HubConnectionService.HubConnectionBinder) service).getService();
        this.service.clientBound();
        for (ServiceConnectionListener listener : listeners) {
            listener.serviceConnected(this.service);
        }

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        JalnerelLog.d(TAG, "Disconnected from hub");
        // Cleared before notifying, so getService returns null inside serviceDisconnected
        // callbacks.
        this.service = null;
        for (ServiceConnectionListener listener : listeners) {
            listener.serviceDisconnected();
        }
    }

    @Override
    protected void onResume() {
        JalnerelApplication.activityForeground();
        super.onResume();
    }

    @Override
    protected void onPause() {
        JalnerelApplication.activityBackground();
        super.onPause();
    }

    @Override
    public void onStart() {
        bindToHubService();
        super.onStart();
    }

    @Override
    public void onStop() {
        JalnerelLog.d(TAG, "Activity stopped");
        unbindHubService();
        super.onStop();
    }

    public HubConnectionService getService() {
        return service;
    }

    /**
     * All three getters return the service's write controller, typed as WriteController,
     * WriteCommands or ReadCommands. Each returns null while no service is connected.
     */
    public WriteController getController() {
        if (service != null)
            return service.getWriteController();
        return null;
    }

    public WriteCommands getWriteController() {
        if (service != null)
            return service.getWriteController();
        return null;
    }

    public ReadCommands getReadController() {
        if (service != null)
            return service.getWriteController();
        return null;
    }

    private void bindToHubService() {
        JalnerelLog.d(TAG, "Got to hub");
        Intent intent = new Intent(this, HubConnectionService.class);
        // bound records whether bindService succeeded, so unbindHubService calls unbindService
        // only for a binding that was made. Calling unbindService on a connection that is not
        // registered throws IllegalArgumentException.
        bound = bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    private void unbindHubService() {
        if (bound) {
            unbindService(this);
            bound = false;
        }
    }


    public interface ServiceConnectionListener {
        void serviceConnected(HubConnectionService service);

        void serviceDisconnected();
    }
}
