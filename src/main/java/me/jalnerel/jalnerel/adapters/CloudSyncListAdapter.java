/*
 * Shows a RecyclerView list of homes for cloud sync, where each home row can expand to show its
 * accessories, then a header row and the home's action sets, each marked paired (green) or not
 * (red), with buttons that pass pair or delete requests to a listener. setData reads Realm once
 * and builds per-home accessory and action set lists whose indexes line up with the home list,
 * plus a map from each action set to the accessory names of its unpaired actions. The position
 * methods each walk the homes in order, counting one row for a collapsed home and 1 + accessories
 * + (action sets + 1, when there are any) for an expanded one, so they must stay in step with
 * getItemCount. Tapping a home flips its collapsed flag and redraws the whole list.
 */
package me.jalnerel.jalnerel.adapters;

import android.animation.ObjectAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.jalnerel.jalnerel.JalnerelApplication;
import me.jalnerel.jalnerel.JalnerelLog;
import me.jalnerel.jalnerel.R;
import me.jalnerel.jalnerel.models.Accessory;
import me.jalnerel.jalnerel.models.Action;
import me.jalnerel.jalnerel.models.ActionSet;
import me.jalnerel.jalnerel.models.Home;

public class CloudSyncListAdapter extends ScrollableListAdapter<Home> {
    private static final String TAG = "CloudSyncListAdapter";

    /**
     * A home's rows run in this order: the home, its devices, then one header and its action sets
     * if it has any.
     */
    private static final int CELL_TYPE_HOME = 1;
    private static final int CELL_TYPE_DEVICE = 2;
    private static final int CELL_TYPE_ACTION_SET = 3;
    private static final int CELL_TYPE_ACTION_SET_HEADER = 4;

    /**
     * Keyed by home UUID; true means only the home row is shown. Filled by setData and topped up
     * in getItemCount.
     */
    private Map<String, Boolean> collapsed;
    /**
     * One list per home, at the same index as the home in data, holding detached copies of its
     * non-deleted accessories.
     */
    private List<List<Accessory>> accessories;
    /**
     * One list per home, at the same index as the home in data, holding its non-deleted action
     * sets ordered by isPaired.
     */
    private List<List<ActionSet>> actionSets;
    /**
     * Action set UUID to accessory name to that accessory's unpaired actions in the set; read by
     * ActionSetViewHolder to list failing devices.
     */
    private Map<String, Map<String, List<Action>>> deviceNameToActionsList;
    private CloudSyncListAdapterListener listener;

    /**
     * The listener may be null; every click handler checks it before calling.
     */
    public CloudSyncListAdapter(RecyclerView recyclerView, CloudSyncListAdapterListener listener) {
        super(recyclerView);
        this.listener = listener;
    }

    @Override
    public void setData(List<Home> data) {
        // The Realm instance is closed when the try block ends; accessories are detached with
        // copyFromRealm before that.
        try (Realm realm = Realm.getDefaultInstance()) {
            RealmResults<ActionSet> actionSetsRaw = realm.where(ActionSet.class).equalTo("deleted", false).findAll();
            deviceNameToActionsList = new HashMap<String, Map<String, List<Action>>>();
            // For each action set, unpaired actions are first grouped by the device ID they
            // target, then re-keyed by accessory name.
            for (ActionSet actionSet : actionSetsRaw) {
                Map<String, List<Action>> deviceIDtoActionList = new HashMap<>();
                Map<String, List<Action>> deviceNameToActions = new HashMap<>();
                RealmResults<Action> actionsRaw = actionSet.getActions().where().equalTo("isPaired", false).findAll();
                for (Action action : actionsRaw) {
                    String deviceID = action.getUnpairedDeviceID();
                    if (!deviceIDtoActionList.containsKey(deviceID)) {
                        deviceIDtoActionList.put(deviceID, new ArrayList<>());
                    }
                    deviceIDtoActionList.get(deviceID).add(action);
                }

                for (Map.Entry<String, List<Action>> deviceIDtoAction : deviceIDtoActionList.entrySet()) {
                    // Device IDs with no matching non-deleted accessory are dropped, and if two
                    // IDs resolve to the same name, the list put last replaces the earlier one.
                    Accessory accessory = realm.where(Accessory.class).equalTo(
                            "deleted", false).equalTo("cloudDeviceID", deviceIDtoAction.getKey()).findFirst();
                    if (accessory != null) {
                        deviceNameToActions.put(accessory.getName(), deviceIDtoAction.getValue());
                    }
                }
                deviceNameToActionsList.put(actionSet.getUuid(), deviceNameToActions);
            }

            // Homes with missing devices start expanded; all others start collapsed.
            collapsed = new HashMap<>(data.size());
            accessories = new RealmList<>();
            actionSets = new RealmList<>();
            for (int i = 0; i < data.size(); i++) {
                if (data.get(i).homeHasMissingDevices()) {
                    collapsed.put(data.get(i).getUuid(), false);
                } else {
                    collapsed.put(data.get(i).getUuid(), true);
                }
                // Accessories in this home that are not deleted, leaving out those whose
                // unpairedModel equals the given value.
                accessories.add(realm.copyFromRealm(realm.where(Accessory.class).equalTo("home.uuid", data.get(i).getUuid()).equalTo("deleted", false).not().equalTo("unpairedModel", "NL08-0800").findAll()));
                // Ascending sort on the boolean puts unpaired action sets (false) before paired
                // ones.
                actionSets.add(actionSetsRaw.where().equalTo("home.uuid", data.get(i).getUuid()).sort("isPaired").findAll());
            }
        }

        // A new list is handed to the base class, so later changes to the caller's list don't
        // alter the rows.
        ArrayList<Home> dataCopy = new ArrayList<>(data.size());
        dataCopy.addAll(data);
        super.setData(dataCopy);
    }

    @Override
    public int getItemViewType(int position) {
        // Example: home A expanded with 2 devices and 3 action sets, home B collapsed. Position 0
        // is A, 1–2 devices, 3 header, 4–6 action sets, 7 is B.
        int cellIndex = 0;
        int i = 0;
        while(i < data.size()) {
            int homeIndex = cellIndex;
            int accessorySize = accessories.get(i).size();
            int actionSetsSize = actionSets.get(i).size();
            // After these additions cellIndex is the first position past this home's rows, so the
            // first home whose rows end beyond position owns it.
            cellIndex++;
            if (!collapsed.get(data.get(i).getUuid())) {
                cellIndex += accessorySize;
                if (actionSetsSize > 0) {
                    cellIndex += (actionSetsSize + 1);
                }
            }
            if (cellIndex > position) {
                // Devices fill homeIndex+1 through homeIndex+accessorySize; in the example,
                // positions 1 and 2.
                if (homeIndex == position)
                    return CELL_TYPE_HOME;
                if (homeIndex < position &&
                        homeIndex + accessorySize >= position ) {
                    return CELL_TYPE_DEVICE;
                }
                // the action set header sits right after the devices
                if (actionSetsSize > 0 && homeIndex + accessorySize + 1 != position) {
                    return CELL_TYPE_ACTION_SET;
                }

                return CELL_TYPE_ACTION_SET_HEADER;
            }
            i++;
        }
        // Positions beyond the last home fall back to the header type.
        return CELL_TYPE_ACTION_SET_HEADER;
    }

    /**
     * Returns the index in data of the home whose rows contain position; in the example above,
     * positions 0–6 give 0 and position 7 gives 1. Past the last home it returns the running row
     * count instead.
     */
    public int getItemRoomIndex(int position) {
        int cellIndex = 0;
        int i = 0;
        while (i < data.size()) {
            if (collapsed.get(data.get(i).getUuid())) {
                cellIndex += 1;
            } else {
                cellIndex += accessories.get(i).size() + 1;
                int actionSetSize = actionSets.get(i).size();
                if (actionSetSize > 0) {
                    cellIndex += (actionSetSize + 1);
                }
            }

            if (cellIndex > position)
                return i;

            i++;
        }
        return cellIndex;
    }

    /**
     * Returns the device's index within its home's accessory list, or -1 for non-device rows.
     * accessoryStart tracks where the current home's first device row would be. In the example,
     * A's devices start at 1, so positions 1 and 2 give 0 and 1.
     */
    public int getItemDeviceIndex(int position) {
        if (getItemViewType(position) != CELL_TYPE_DEVICE) {
            return -1;
        }

        int accessoryStart = 1;
        int i = 0;
        while (i < data.size()) {
            int accessorySize = accessories.get(i).size();
            int actionSetSize = actionSets.get(i).size();
            int nextStart;
            // A collapsed home takes one row, so the next home's first device would sit one past
            // this one's.
            if (collapsed.get(data.get(i).getUuid())) {
                nextStart = accessoryStart + 1;
            } else {
                nextStart = accessoryStart + accessorySize + 1;
            }
            // Before the action set rows are added, nextStart is the row just after this home's
            // header, so any device row of this home is below it.
            if (nextStart > position) {
                return position - accessoryStart;
            }
            // Action set rows come after the devices, so they are added only after the check,
            // moving nextStart to the next home's first device; in the example, 4 + 4 = 8.
            if (!collapsed.get(data.get(i).getUuid()) && actionSetSize > 0 ) {
                nextStart += (actionSetSize + 1);
            }
            accessoryStart = nextStart;
            i++;
        }
        return 0;
    }

    /**
     * Returns the action set's index within its home's list, or -1 for other rows. actionSetStart
     * ends up as the first position past each home's rows.
     */
    public int getItemActionSetIndex(int position) {
        if (getItemViewType(position) != CELL_TYPE_ACTION_SET) {
            return -1;
        }

        int actionSetStart = 0;
        int i = 0;
        while (i < data.size()) {
            int accessorySize = accessories.get(i).size();
            int actionSetSize = actionSets.get(i).size();
            if (collapsed.get(data.get(i).getUuid())) {
                actionSetStart += 1;
            } else {
                actionSetStart += accessorySize + 1;
                if (actionSetSize > 0 ) {
                    actionSetStart += (actionSetSize + 1);
                }
            }
            // A home's action sets are its last rows, so counting back from its end gives the
            // index; in the example, position 4 gives 4 - 7 + 3 = 0 and position 6 gives 2.
            if (actionSetSize > 0 && actionSetStart > position)
                return position - actionSetStart + actionSetSize;
            i++;
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The header type uses the footer layout; any unknown type falls through to a device cell.
        switch (viewType) {
            case CELL_TYPE_HOME:
                return new HomeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_cloud_sync_home, parent, false));
            case CELL_TYPE_ACTION_SET_HEADER:
                return new SpacerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_cloud_sync_footer, parent, false));
            case CELL_TYPE_ACTION_SET:
                return new ActionSetViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_cloud_sync_action_set, parent, false));
            case CELL_TYPE_DEVICE:
            default:
                return new AccessoryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_cloud_sync_device, parent, false));
        }
    }

    @Override
    public int getItemCount() {
        // Each home counts one row, plus devices and (header + action sets) when it is valid and
        // expanded. A home whose Realm object is no longer valid counts one row.
        int count = 0;
        if (data != null) {
            for(int i = 0; i < data.size(); i++) {
                // A valid home without a collapsed entry is treated as expanded from here on.
                if (this.data.get(i).isValid() && collapsed.get(data.get(i).getUuid()) == null) {
                    collapsed.put(data.get(i).getUuid(), false);
                }
                if (this.data.get(i).isValid() && !collapsed.get(data.get(i).getUuid())) {
                    count += (accessories.get(i).size());
                    int actionSetSize = actionSets.get(i).size();
                    if (actionSetSize > 0) {
                        count += (actionSetSize + 1);
                    }
                }
                count += 1;
            }
        }
        return count;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Works out the home once; each case then finds the item's index within that home's lists.
        int roomIndex = getItemRoomIndex(position);
        switch (getItemViewType(position)) {
            case CELL_TYPE_HOME:
                ((HomeViewHolder) holder).setHome(data.get(roomIndex));
                break;
            case CELL_TYPE_ACTION_SET_HEADER:
                super.onBindViewHolder(holder, position);
                TextView textView = (TextView) holder.itemView.findViewById(R.id.groupScenesCountTextView);
                // Shows the number of action sets in this home followed by the "synced" string;
                // Locale.US fixes the digit format.
                textView.setText(String.format(Locale.US, "%d %s", actionSets.get(roomIndex).size(), context.getString(R.string.synced)));
                break;
            case CELL_TYPE_ACTION_SET:
                int actionSetPosition = getItemActionSetIndex(position);
                ActionSet actionSet = actionSets.get(roomIndex).get(actionSetPosition);
                ((ActionSetViewHolder) holder).setActionSet(actionSet);
                break;
            case CELL_TYPE_DEVICE:
            default:
                // Devices are bound from the detached copies made in setData.
                int devicePosition = getItemDeviceIndex(position);
                ((AccessoryViewHolder) holder).setAccessory(accessories.get(roomIndex).get(devicePosition));
                ((AccessoryViewHolder) holder).setHeaderVisibility(devicePosition, accessories.get(roomIndex).size());
                break;
        }
    }

    /**
     * Only records the flag; unlike toggleHome it doesn't notify the adapter, so rows don't change
     * until the next redraw.
     */
    private void collapseHome(String home_uuid) {
        collapsed.put(home_uuid, true);
    }

    /**
     * Expanding or collapsing shifts every later position, so the whole data set is redrawn rather
     * than single rows.
     */
    private void toggleHome(String home_uuid) {
        collapsed.put(home_uuid, !collapsed.get(home_uuid));
        notifyDataSetChanged();
    }

    /**
     * Home row: name, red or green status dot, and an arrow turned 90 degrees when expanded and 0
     * when collapsed.
     */
    public class HomeViewHolder extends RecyclerView.ViewHolder {
        private TextView homeNameTextView;
        private ImageView homeImageView;
        private ImageView arrowImageView;
        private ImageView homeStatusImageView;
        private Home home;
        private ObjectAnimator arrowAnimator;

        public HomeViewHolder(View itemView) {
            super(itemView);
            homeNameTextView = (TextView) itemView.findViewById(R.id.homeNameTextView);
            homeImageView = (ImageView) itemView.findViewById(R.id.homeImageView);
            arrowImageView = (ImageView) itemView.findViewById(R.id.arrowImageView);
            homeStatusImageView = (ImageView) itemView.findViewById(R.id.homeStatusImageView);

            // Taps before the first setHome are ignored.
            itemView.setOnClickListener( v -> {
                if(home != null){
                    clickedHomeCell();
                }
            });
        }

        public void setHome(Home home) {
            this.home = home;
            homeNameTextView.setText(home.getName());
            // Red when the home reports missing devices, green otherwise.
            if (home.homeHasMissingDevices()) {
                homeStatusImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.circle_red));
            } else {
                homeStatusImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.circle_green));
            }
            setHomeCollapse();
        }

        /**
         * Animates the arrow over 200 ms from its current angle, so rebinding a home already at
         * its target angle leaves it in place.
         */
        private void setHomeCollapse(){
            if(home != null){
                if(arrowAnimator != null){
                    // Cancels any arrow animation still running so two animators don't drive the
                    // rotation at once.
                    arrowAnimator.cancel();
                }

                if(!collapsed.get(home.getUuid())){
                    ObjectAnimator animator = ObjectAnimator.ofFloat(arrowImageView, "rotation", arrowImageView.getRotation(), 90);
                    animator.setDuration(200);
                    arrowAnimator = animator;
                    animator.start();
                } else{
                    ObjectAnimator animator = ObjectAnimator.ofFloat(arrowImageView, "rotation", arrowImageView.getRotation(), 0);
                    animator.setDuration(200);
                    arrowAnimator = animator;
                    animator.start();
                }
            }
        }

        /**
         * The flag is flipped first so setHomeCollapse reads the new state.
         */
        private void clickedHomeCell(){
            if(home != null){
                toggleHome(home.getUuid());
                setHomeCollapse();
            }
        }
    }

    /**
     * Action set row: name and status, plus, for unpaired sets, a failure message and one row per
     * accessory whose actions failed.
     */
    public class ActionSetViewHolder extends RecyclerView.ViewHolder {
        private TextView actionSetNameTextView;
        private TextView syncFailedTextView;
        private ImageView actionSetStatusImageView;
        private View syncFailedLayout;
        private LinearLayout actionLinearLayoutContainer;

        private ActionSet actionSet;

        public ActionSetViewHolder(View itemView) {
            super(itemView);
            actionSetNameTextView = (TextView) itemView.findViewById(R.id.actionSetNameTextView);
            syncFailedTextView = (TextView) itemView.findViewById(R.id.syncFailedTextView);
            actionSetStatusImageView = (ImageView) itemView.findViewById(R.id.actionSetStatusImageView);
            syncFailedLayout = itemView.findViewById(R.id.syncFailedLayout);
            actionLinearLayoutContainer = (LinearLayout) itemView.findViewById(R.id.actionLinearLayoutContainer);
        }

        public void setActionSet(ActionSet actionSet) {
            this.actionSet = actionSet;
            actionSetNameTextView.setText(actionSet.getName());
            // Paired sets hide both the failure message and the device list.
            if (actionSet.isPaired()) {
                actionSetStatusImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.circle_green));
                syncFailedLayout.setVisibility(View.GONE);
                actionLinearLayoutContainer.setVisibility(View.GONE);
            } else {
                actionSetStatusImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.circle_red));
                syncFailedLayout.setVisibility(View.VISIBLE);
                actionLinearLayoutContainer.setVisibility(View.VISIBLE);
                // Held views are reused, so old device rows are cleared before new ones are added.
                actionLinearLayoutContainer.removeAllViews();
                if (deviceNameToActionsList.get(actionSet.getUuid()) != null) {
                    // The message is formatted with the number of distinct accessory names that
                    // have unpaired actions.
                    syncFailedTextView.setText(String.format(context.getString(R.string.cloudSyncActionSetPairingError),
                            deviceNameToActionsList.get(actionSet.getUuid()).entrySet().size()));
                    LayoutInflater layoutInflater = LayoutInflater.from(actionLinearLayoutContainer.getContext());
                    for (Map.Entry<String, List<Action>> entry : deviceNameToActionsList.get(actionSet.getUuid()).entrySet()) {
                        View view = layoutInflater.inflate(R.layout.cell_cloud_sync_action_set_device, actionLinearLayoutContainer, false);
                        TextView deviceNameTextView = (TextView) view.findViewById(R.id.nameTextView);
                        View deleteButton = view.findViewById(R.id.removeButton);

                        String name = entry.getKey();

                        if (deviceNameTextView != null) {
                            deviceNameTextView.setText(name);
                        }
                        if (deleteButton != null) {
                            // Each button captures its own row's name, so it deletes only that
                            // accessory's actions in this set.
                            deleteButton.setOnClickListener(v -> {
                                if (listener != null && actionSet.getUuid() != null) {
                                    JalnerelLog.d(TAG, "ic_delete actions " + actionSet.getUnpairedAccessoryUUIDFromName(name) + " " + actionSet.getUuid());
                                    listener.deleteActions(actionSet.getUnpairedAccessoryUUIDFromName(name), actionSet.getUuid());
                                    JalnerelApplication.mLoggingInstance.sendFirebaseEvent("CLOUD_SYNC", "delete_device_from_actionset");
                                }
                            });
                        }
                        actionLinearLayoutContainer.addView(view);
                    }
                }
            }
        }
    }

    /**
     * Device row: name, room or "unassigned", status dot, a failure area with retry, delete and
     * manual pair buttons, and an optional count header.
     */
    public class AccessoryViewHolder extends RecyclerView.ViewHolder {
        private TextView deviceNameTextView;
        private TextView deviceRoomTextView;
        private ImageView deviceStatusImageView;
        private RelativeLayout syncFailedLayout;
        private Button tryAgainButton;
        private Button deleteDeviceButton;
        private Button pairManuallyButton;
        private RelativeLayout devicesHeaderLayout;
        private TextView deviceCountTextView;

        private Accessory accessory;

        public AccessoryViewHolder(View itemView) {
            super(itemView);
            deviceNameTextView = (TextView) itemView.findViewById(R.id.deviceNameTextView);
            deviceRoomTextView = (TextView) itemView.findViewById(R.id.deviceRoomTextView);
            deviceStatusImageView = (ImageView) itemView.findViewById(R.id.deviceStatusImageView);
            devicesHeaderLayout = (RelativeLayout) itemView.findViewById(R.id.devicesHeaderLayout);
            syncFailedLayout = (RelativeLayout) itemView.findViewById(R.id.syncFailedLayout);
            tryAgainButton = (Button) itemView.findViewById(R.id.tryAgainButton);
            deleteDeviceButton = (Button) itemView.findViewById(R.id.deleteDeviceButton);
            pairManuallyButton = (Button) itemView.findViewById(R.id.pairManuallyButton);
            deviceCountTextView  = (TextView) itemView.findViewById(R.id.deviceCountTextView);
        }

        public void setAccessory(final Accessory accessory) {
            this.accessory = accessory;
            deviceNameTextView.setText(accessory.getName());
            if (accessory.getRoom() != null) {
                deviceRoomTextView.setText(accessory.getRoom().getName());
            } else {
                deviceRoomTextView.setText(context.getString(R.string.unassigned));
            }
            // Unpaired accessories show the failure area and a red dot.
            if(accessory.isPaired()) {
                syncFailedLayout.setVisibility(View.GONE);
                deviceStatusImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.circle_green));
            } else {
                syncFailedLayout.setVisibility(View.VISIBLE);
                deviceStatusImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.circle_red));
            }
            if (accessory.canPairViaCloudSync()) {
                tryAgainButton.setVisibility(View.VISIBLE);
                // The label is reset on each bind, since a tap changes it to the in-progress text.
                tryAgainButton.setText(R.string.tryAgain);
                tryAgainButton.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.pairWithAccessory(accessory);
                        tryAgainButton.setText(R.string.pairing_progress);
                    }
                });
            } else {
                tryAgainButton.setVisibility(View.GONE);
            }

            // Click handlers are set again on each bind so a reused holder acts on the accessory
            // it now shows.
            deleteDeviceButton.setOnClickListener(v -> {
                if (listener != null) {
                    listener.deleteAccessory(accessory);
                    JalnerelApplication.mLoggingInstance.sendFirebaseEvent("CLOUD_SYNC", "delete_conflict_device");
                }
            });

            pairManuallyButton.setOnClickListener(v -> {
                if (listener != null) {
                    listener.pairManuallyWithAccessory(accessory);
                    JalnerelApplication.mLoggingInstance.sendFirebaseEvent("CLOUD_SYNC", "pair_conflict_device");
                }
            });
        }

        /**
         * devicePosition 0 is the first device of a home; that row alone shows the header, with
         * the home's device count.
         */
        public void setHeaderVisibility(int devicePosition, int accessoriesSize) {
            if (devicePosition == 0) {
                devicesHeaderLayout.setVisibility(View.VISIBLE);
                deviceCountTextView.setText(String.format(Locale.US, "%d %s", accessoriesSize, context.getString(R.string.synced)));
            } else {
                devicesHeaderLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Receives the user's pair and delete requests from device and action set rows.
     */
    public interface CloudSyncListAdapterListener {
        void pairWithAccessory(Accessory accessory);
        void pairManuallyWithAccessory(Accessory accessory);
        void deleteAccessory(Accessory accessory);
        /**
         * Takes the accessory UUID looked up from the device name, and the action set UUID.
         */
        void deleteActions(String nlUnpairedUUID, String nlActionSetUUID);
    }
}
