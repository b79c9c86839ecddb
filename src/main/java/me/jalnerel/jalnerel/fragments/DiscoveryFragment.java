/*
 * Lists the current home's hub-like accessories and lets the user start discovery on one, showing
 * a one-minute countdown in a snackbar. onCreateView builds the list with counts reset. onResume,
 * the visibility hint and the broadcast receiver rebuild it without a reset, so
 * originalAccessoriesCount keeps the tally from view creation while currentAccessoriesCount
 * follows the latest data. filterForHubs writes both hubsList and accessoryCounts, which the
 * adapter reads through setData. The receiver is registered in onResume and unregistered in
 * onPause, so those two calls must stay paired.
 */
package me.jalnerel.jalnerel.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import me.jalnerel.jalnerel.Helpers;
import me.jalnerel.jalnerel.JalnerelLog;
import me.jalnerel.jalnerel.R;
import me.jalnerel.jalnerel.adapters.HubDiscoveryAdapter;
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnection;
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnectionManager;
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPConnection;
import me.jalnerel.jalnerel.homekitclient.networking.requests.AccessoryServerRequest;
import me.jalnerel.jalnerel.homekitclient.networking.requests.CharacteristicRequest;
import me.jalnerel.jalnerel.models.Accessory;
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder;
import me.jalnerel.jalnerel.models.dao.HomeDAO;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DiscoveryFragment extends ServiceBoundFragment {

    private ViewGroup rootView;
    private List<Accessory> hubsList;
    /**
     * Keyed by accessory pairing id. filterForHubs creates it lazily and then reuses it across
     * refreshes, which is how original counts survive later rebuilds.
     */
    private Map<String, HubsHolder> accessoryCounts;
    /**
     * Only one countdown runs at a time: a new click cancels the previous one, and onDetach
     * cancels it as well.
     */
    private CountDownTimer timer;
    private static final String TAG = "DiscoveryFragment";
    private Timer acessoryCheckerTimer;
    private Toast toast ;
    HubDiscoveryAdapter recyclerViewAdapter;
    private RecyclerView hubsRecyclerView;
    private static int FIVE_SEC = 5000;


    public static DiscoveryFragment newInstance() {
        return new DiscoveryFragment();
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_lights, container, false);
        Typeface.createFromAsset(rootView.getContext().getAssets(),"fonts/core_sans_nr_47_cn_regular.otf");
        hubsRecyclerView = rootView.findViewById(R.id.hubDiscoveryRecyclerView);
        List<Accessory> accessories = AccessoryRealmFinder.findAllCopyInCurrentHome();
        // Passing true zeroes the original counts and recounts them, so they become the baseline
        // that later refreshes leave alone.
        filterForHubs(accessories, true); // true resets count
        JalnerelLog.d(TAG, "hubs: " + hubsList.size());
        // filterForHubs replaces hubsList with a new list on every call, which is why
        // displayLightsListForHub hands the list and the map to the adapter again through setData.
        recyclerViewAdapter = new HubDiscoveryAdapter(getContext(), hubsList, accessoryCounts);
        recyclerViewAdapter.setOnHubDiscoveryClickListener(accessory -> {
            startDiscovery(accessory);
            // The text starts empty because the first onTick fills it at once. LENGTH_INDEFINITE
            // keeps the snackbar on screen until the user dismisses it.
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), "", Snackbar.LENGTH_INDEFINITE);
            snackbar.show();

            if (timer != null) {
                timer.cancel();
            }
            // Runs for 60000 ms and ticks every 1000 ms. The seconds shown come from integer
            // division; for example, 59400 ms remaining displays as 59.
            timer = new CountDownTimer(60000, 1000) {

                public void onTick(long millisUntilFinished) {
                    snackbar.setText(String.format(getString(R.string.hubDiscoveryCountdown), millisUntilFinished / 1000));
                }

                public void onFinish() {
                    snackbar.setText(R.string.hubDiscoveryComplete);
                    // The dismiss action is added only when the countdown finishes, so the
                    // indefinite snackbar cannot be closed through an action before then.
                    snackbar.setAction(R.string.dismiss, view -> {
                        snackbar.dismiss();
                    });
                }
            }.start();
        });
        hubsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        hubsRecyclerView.setAdapter(recyclerViewAdapter);
        toast =  Toast.makeText(getContext(), "", Toast.LENGTH_SHORT);

        // The adapter exists by this point, so this refresh reloads from HomeDAO with counts kept
        // and pushes the result to the list.
        displayLightsListForHub();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction("me.jalnerel.jalnerel.ACCESSORIES_CHANGED");
        filter.addAction("me.jalnerel.jalnerel.ACCESSORY_REACHABILITY_CHANGED");


        // An unregister without a matching register throws IllegalArgumentException, so this must
        // stay paired with the call in onPause.
        getContext().registerReceiver(accessoriesChangedReceiver , filter);
        displayLightsListForHub();

    }

    @Override
    public void onPause() {
        super.onPause();

        getContext().unregisterReceiver(accessoriesChangedReceiver);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Stops the ticks so they no longer update the snackbar or call getString once the
        // fragment has left its activity.
        if (timer != null) {
            timer.cancel();
        }
        super.onDetach();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Refresh tab data:

        if (isVisibleToUser) {
            // The visibility hint can arrive before onCreateView; displayLightsListForHub checks
            // for a null context and a null adapter, so the call then does nothing.
            displayLightsListForHub();
        }
    }

    public void displayLightsListForHub() {
        // Skips the refresh when the fragment is not attached, which can happen when the
        // visibility hint or the receiver fires early or late.
        if (getContext() != null) {
            List<Accessory> accessories = HomeDAO.accessoriesForCurrentHome();
            filterForHubs(accessories, false); // don't reset count

            if (recyclerViewAdapter != null) {
                JalnerelLog.d(TAG, "displaying lights");

                recyclerViewAdapter.setData(hubsList, accessoryCounts);
                recyclerViewAdapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Over an IP connection, writes true to a fixed boolean characteristic of the accessory. If
     * the given copy has no services yet, it first asks the accessory server for its accessories.
     * When that succeeds, it retries with the freshly stored copy. Any other connection type only
     * shows the Wi-Fi toast.
     */
    private void startDiscovery(Accessory pairedAccessory) {
        JalnerelLog.d(TAG, "Starting discovery");

        JalnerelLog.d(TAG, "Services: " + pairedAccessory.getServices().size());
        AccessoryConnection connection = AccessoryConnectionManager.getConnection(pairedAccessory);
        if (connection instanceof IPConnection) {
            IPConnection ipConnection = (IPConnection) connection;
            if(pairedAccessory.getServices().size() == 0) {
                JalnerelLog.d(TAG, "DiscoveryFragment get accessories1");
                // Fetch the accessory's services first, then retry discovery once they are known
                try (Realm realm = Realm.getDefaultInstance()) {
                    new AccessoryServerRequest(ipConnection).getAccessories(realm,
                            Helpers.INSTANCE.getHomeUuidForConnection(realm, ipConnection),
                            new Callback<ArrayList<Accessory>>() {

                                @Override
                                public void success(ArrayList<Accessory> accessories, Response response) {
                                    // pairedAccessory is a copy taken before the fetch, so the stored one
                                    // with its services is read again.
                                    Accessory stored = AccessoryRealmFinder.findAccessoryCopyFromUUID(pairedAccessory.getUuid());
                                    // Retries only when the stored copy now has services, so the
                                    // recursive call cannot take this branch again and loop.
                                    if (stored != null && stored.getServices().size() != 0) {
                                        startDiscovery(stored);
                                    }
                                }

                                @Override
                                public void failure(RetrofitError error) {

                                }
                            });
                }
                // Returns before the write, because the characteristic lookup needs the service
                // list that has not been fetched yet.
                return;
            }
                    new CharacteristicRequest(ipConnection).writeBooleanCharacteristic(true,
                            pairedAccessory.getCharacteristic("A18E2901-CFA1-4D37-A10F-0071CEEEEEBD",
                                    "A18E2902-CFA1-4D37-A10F-0071CEEEEEBD"));
        } else {
            Helpers.INSTANCE.sendWifiUnavailableToast();
        }
    }

    /**
     * Rebuilds hubsList and tallies non-hub accessories that have services under their pairing id.
     * For example, take two such accessories with id P. With the reset flag, P gets original 2 and
     * current 2. If one of them is gone at a later refresh, original stays 2 and current drops to
     * 1.
     */
    private void filterForHubs(List<Accessory> allAccessories, boolean updateCurrentCount) {
        if (accessoryCounts == null) {
            accessoryCounts = new HashMap<>();
        }

        hubsList = new ArrayList<>();

        // Counts are zeroed before recounting. Ids that no longer appear stay in the map with a
        // current count of 0.
        for(HubsHolder holder: accessoryCounts.values()) {
            if (updateCurrentCount) {
                holder.originalAccessoriesCount = 0;
            }
            holder.currentAccessoriesCount = 0;
        }

        for (Accessory accessory : allAccessories) {
            if (!accessory.isValid()) {
                continue;
            }
                // An accessory is listed if it is a hub, or if it has no services and no unpaired
                // model.
                if (accessory.isValid() && (accessory.isHub() || ((accessory.getServices().size() == 0) && accessory.getUnpairedModel() == null))) {
                JalnerelLog.d(TAG, "Adding accessory");
                hubsList.add(accessory);
            }

            // Count the non-hub accessories under their pairing id
            if (!accessory.isHub() && accessory.getServices().size() != 0) {
                if (accessoryCounts.get(accessory.getAccessoryPairingId()) == null) {
                    accessoryCounts.put(accessory.getAccessoryPairingId(),
                            new HubsHolder(accessory.getAccessoryPairingId(), 0));

                }
                // add to its tally
                HubsHolder holder = accessoryCounts.get(accessory.getAccessoryPairingId());
                holder.currentAccessoriesCount++;
                if (updateCurrentCount) {
                    holder.originalAccessoriesCount++;
                }
            } else {
                // Hubs and accessories without services get an entry with zero counts. Every
                // listed accessory falls into this branch, so each one has an entry in the map.
                if (accessoryCounts.get(accessory.getAccessoryPairingId()) == null) {
                    accessoryCounts.put(accessory.getAccessoryPairingId(),
                            new HubsHolder(accessory.getAccessoryPairingId(), 0));
                }
            }
        }
    }

    /**
     * Tally for one pairing id. originalAccessoriesCount is set only on a reset refresh, while
     * currentAccessoriesCount is recomputed on every refresh.
     */
    public class HubsHolder {
        public String hubId;
        public int originalAccessoriesCount;
        public int currentAccessoriesCount;
        public long discoveryStartTime;

        public HubsHolder(String id, int countTally) {
            hubId = id;
            originalAccessoriesCount = countTally;
            currentAccessoriesCount = currentAccessoriesCount;
            discoveryStartTime = 0;
        }
    }

    /**
     * Both actions trigger the same refresh. The adapter check skips broadcasts that arrive before
     * the view has been built.
     */
    private final BroadcastReceiver accessoriesChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("me.jalnerel.jalnerel.ACCESSORIES_CHANGED") || action.equals("me.jalnerel.jalnerel.ACCESSORY_REACHABILITY_CHANGED")) {
                if (recyclerViewAdapter != null) {
                    displayLightsListForHub();
                }
            }
        }
    };

}
