/*
 * Lists the current home's accessories from Realm for single or multiple selection. Selection
 * state is kept in mItemChecked, a Boolean array indexed by adapter position. That array has to be
 * rebuilt or resized whenever the data is swapped. A row is selectable when its accessory can be
 * connected, or unreachable selection is allowed, and its version string passes
 * versionGreaterThanOrEqualTo against mMinimumAuroraFirmware or mMinimumCanvasFirmware, picked by
 * isAurora(). In multi mode, updateValidDevices counts the selectable rows, and
 * checkForMultipleDevicesSelected reports the checked count, and whether it equals that count, to
 * the listener. Tapping a row that fails the version check sends olderFirmwareDeviceSelected
 * instead. The result is read back through getSelectedDevices or hasSelectedDevices.
 */
package me.jalnerel.jalnerel.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.realm.OrderedRealmCollection;
import io.realm.RealmList;
import io.realm.RealmRecyclerViewAdapter;

import java.util.stream.Stream;

import java.util.Arrays;
import java.util.List;

import me.jalnerel.jalnerel.Helpers;
import me.jalnerel.jalnerel.JalnerelLog;
import me.jalnerel.jalnerel.R;
import me.jalnerel.jalnerel.models.Accessory;
import me.jalnerel.jalnerel.models.Characteristic;
import me.jalnerel.jalnerel.models.dao.HomeDAO;

public class DeviceSelectAdapter extends RealmRecyclerViewAdapter<Accessory, DeviceSelectAdapter.DeviceViewHolder> {
    public static final int TYPE_SINGLE_SELECTION = 0;
    public static final int TYPE_MULTI_SELECTION = 1;
    /**
     * These sizes are converted from dp once, when the class loads.
     */
    private static final int UNAVAILABLE_ICON_DIMEN = Helpers.INSTANCE.dpToPx(15);
    private static final int ICON_LAYOUT_MARGIN = Helpers.INSTANCE.dpToPx(5);
    /**
     * The length should match getItemCount(). Entries are filled with false because a new Boolean
     * array holds nulls, which would throw when unboxed in checkForMultipleDevicesSelected or an
     * if test.
     */
    private Boolean[] mItemChecked;
    private String mMinimumAuroraFirmware;
    private String mMinimumCanvasFirmware;
    /**
     * Used as a scratch value by both updateValidDevices and onBindViewHolder; it holds whichever
     * lookup ran last.
     */
    private Characteristic mFirmwareVersionCharacteristic;
    private int mNoOfValidDevices;
    private int mNoOfSelectedDevices;
    private DeviceSelectAdapterListener mListener;
    private boolean mAllowUnreachableDevicesSelect = false;
    private boolean showFeatureAvailability = false;
    private int mSelectionType;
    private Accessory selectedLightPanel;
    private Context context;

    /**
     * Passes the type on to the DAO and swaps in the result. The check array is resized to match.
     */
    public void filterOutType(Accessory.TYPE type) {
        // resizeItemChecked keeps existing checks by index, not by accessory, and the valid count
        // is not recomputed here.
        updateData(HomeDAO.lightPanelsForCurrentHomeRealmResult(type));
        resizeItemChecked();
    }

    public interface DeviceSelectAdapterListener{
        void multipleDevicesSelected(int numOfDevices, boolean areValidDevices);
        void olderFirmwareDeviceSelected(Accessory accessory, String minimumFirmware);
    }

    /**
     * lightPanel keeps the bound accessory so the older-firmware tap can report it.
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        private TextView mAccessoryNameLabel;
        private TextView mAccessoryInfoLabel;
        private ImageView mAccessoryIcon;
        private CheckBox mSelected;
        private LinearLayout mAvailabilityIconList;

        private View mItemView;

        private Accessory lightPanel;

        public DeviceViewHolder(View itemView){
            super(itemView);
            this.mItemView =  itemView;
            this.mAccessoryNameLabel = (TextView) itemView.findViewById(R.id.accessoryNameLabel);
            this.mAccessoryInfoLabel = (TextView) itemView.findViewById(R.id.accessoryInfoLabel);
            this.mAccessoryIcon = (ImageView) itemView.findViewById(R.id.accessoryImageView);
            this.mSelected = (CheckBox) itemView.findViewById(R.id.isSelectedImageView);
            this.mAvailabilityIconList = (LinearLayout) itemView.findViewById(R.id.availabilityIconList);
        }
    }

    /**
     *
     * @param interactive if true then only interactive devices of the current home are listed.
     */
    public DeviceSelectAdapter(int selectionType, String minAuroraFirmware, String minCanvasFirmware, boolean interactive, Context context) {
        // The adapter starts with no data, and auto-update is on, so Realm changes refresh the
        // list.
        super(null, true);
        mSelectionType = selectionType;
        this.context = context;
        
        // A null or empty minimum falls back to "1.4.0" or "1.0.0". The later setters replace a
        // value only when the new one is not null, so an empty string passed there is stored as
        // given.
        mMinimumAuroraFirmware = minAuroraFirmware == null || minAuroraFirmware.isEmpty() ? "1.4.0" : minAuroraFirmware;
        mMinimumCanvasFirmware = minCanvasFirmware == null || minCanvasFirmware.isEmpty() ? "1.0.0" : minCanvasFirmware;

        // interactive picks the interactive-devices query; otherwise the light panel query is run
        // with INCOMPATIBLE_DEVICE as its type argument.
        if(interactive)
            updateData(HomeDAO.interactiveDevicesForCurrentHomeRealmResult());
        else
            updateData(HomeDAO.lightPanelsForCurrentHomeRealmResult(Accessory.TYPE.INCOMPATIBLE_DEVICE));

        // The array can only be sized after updateData, since getItemCount reads the new data.
        mItemChecked  = new Boolean[this.getItemCount()];
        Arrays.fill(mItemChecked, false);
        updateValidDevices();
    }

    public DeviceSelectAdapter(int selectionType, String minAuroraFirmware, String minCanvasFirmware, Context context){
        this(selectionType, minAuroraFirmware, minCanvasFirmware, false, context);
    }


    public DeviceSelectAdapter(int selectionType, String minAuroraFirmware, String minCanvasFirmware, DeviceSelectAdapterListener listener, boolean interactive, Context context){
        this(selectionType, minAuroraFirmware, minCanvasFirmware, interactive, context);
        // The listener is set after the chained constructor has already bound the data, so it is
        // null during that first count.
        this.mListener = listener;
    }

    public DeviceSelectAdapter(int selectionType, String minAuroraFirmware, String minCanvasFirmware, DeviceSelectAdapterListener listener, Context context){
        this(selectionType, minAuroraFirmware, minCanvasFirmware, listener, false, context);
    }

    public void setShowFeatureAvailability(boolean showFeatureAvailability) {
        this.showFeatureAvailability = showFeatureAvailability;
    }

    /**
     * Only multi mode recounts; in single mode the previous count is kept. Example: three
     * reachable rows where two pass the version check give a count of 2. If one row is
     * unreachable, it counts only while mAllowUnreachableDevicesSelect is true.
     */
    public void updateValidDevices() {
        if(mSelectionType == TYPE_MULTI_SELECTION) {
            mNoOfValidDevices = 0;
            for (int i = 0; i < this.getItemCount(); i++) {
                //If the device is reachable check the firmware
                Accessory lightPanelTemp = this.getItem(i);
                mFirmwareVersionCharacteristic = lightPanelTemp.getCharacteristic("3E", "52");
                if (lightPanelTemp.canBeConnected() || mAllowUnreachableDevicesSelect) {
                    if (mFirmwareVersionCharacteristic != null && mFirmwareVersionCharacteristic.getStringValue() != null && Helpers.INSTANCE.versionGreaterThanOrEqualTo(mFirmwareVersionCharacteristic.getStringValue(), lightPanelTemp.isAurora() ? mMinimumAuroraFirmware : mMinimumCanvasFirmware)) {
                        mNoOfValidDevices++;
                    }
                }
            }
        }
        this.notifyDataSetChanged();
    }

    public void setDeviceList(OrderedRealmCollection<Accessory> accessoryList) {
        // Unlike setAccessories, existing checks survive, aligned by index, before the recount.
        this.updateData(accessoryList);
        resizeItemChecked();
        updateValidDevices();
    }

    private void resizeItemChecked() {
        int oldLength = mItemChecked.length;
        // copyOf truncates, or pads with null. For example, [true,false] grown to 4 becomes
        // [true,false,null,null], and the fill turns it into [true,false,false,false].
        mItemChecked = Arrays.copyOf(mItemChecked, getItemCount());
        if (mItemChecked.length > oldLength) {
            Arrays.fill(mItemChecked, oldLength, mItemChecked.length, false);
        }
    }

    public void setMinimumFirmware (String minAurora, String minCanvas){
        // A null argument keeps the current minimum; setMinimumFirmwareVersion does the same
        // thing.
        this.mMinimumAuroraFirmware = minAurora == null ? mMinimumAuroraFirmware : minAurora;
        this.mMinimumCanvasFirmware = minCanvas == null ? mMinimumCanvasFirmware : minCanvas;
        updateValidDevices();
    }

    @Override
    public void onBindViewHolder(final DeviceViewHolder holder, int position) {
        holder.lightPanel = getItem(position);
        holder.mAccessoryNameLabel.setText(holder.lightPanel.getName());
        holder.mAccessoryNameLabel.setSingleLine();
        holder.mAccessoryNameLabel.setEllipsize(TextUtils.TruncateAt.END);
        // The right padding is 140 raw pixels in both cases; the only difference is that the icon
        // list is hidden when availability is off.
        if(!showFeatureAvailability) {
            holder.mAvailabilityIconList.setVisibility(View.GONE);
            holder.mAccessoryNameLabel.setPadding(0, 0, 140, 0);
        } else {
            holder.mAccessoryNameLabel.setPadding(0, 0, 140, 0);
        }

        holder.mAccessoryIcon.setImageResource(holder.lightPanel.getImageRes(2));
        mFirmwareVersionCharacteristic = holder.lightPanel.getCharacteristic("3E", "52");
        // There are three cases: unreachable, version check failed, and selectable.
        if(!holder.lightPanel.canBeConnected()){
            holder.mAccessoryInfoLabel.setText(R.string.lightPanelUnreachable);
            holder.mAccessoryInfoLabel.setVisibility(View.VISIBLE);
            if(mAllowUnreachableDevicesSelect) {
                holder.mSelected.setVisibility(View.VISIBLE);
                holder.mSelected.setChecked(mItemChecked[position]);

                // The listeners read getAdapterPosition() when clicked, so shifts after binding
                // are handled; setSelectedDevice ignores -1.
                holder.mSelected.setOnClickListener((View v) -> {
                    setSelectedDevice(holder.getAdapterPosition());
                });

                holder.mItemView.setOnClickListener((View v) -> {
                    setSelectedDevice(holder.getAdapterPosition());
                });

            } else {
                holder.mSelected.setVisibility(View.GONE);
                holder.mSelected.setSelected(false);
                holder.mSelected.setEnabled(false);
                // Rows that cannot be selected are also unchecked in the state, so
                // getSelectedDevices never returns them.
                mItemChecked[holder.getAdapterPosition()] = false;
                holder.mItemView.setOnClickListener(null);
            }
        } else if(mFirmwareVersionCharacteristic == null || mFirmwareVersionCharacteristic.getStringValue() == null || !Helpers.INSTANCE.versionGreaterThanOrEqualTo(mFirmwareVersionCharacteristic.getStringValue(), holder.lightPanel.isAurora() ? mMinimumAuroraFirmware : mMinimumCanvasFirmware)){
            holder.mAccessoryInfoLabel.setVisibility(View.VISIBLE);
            holder.mAccessoryInfoLabel.setText(R.string.firmwareRequiresUpdate);
            holder.mSelected.setVisibility(View.GONE);
            holder.mSelected.setSelected(false);
            holder.mSelected.setEnabled(false);
            mItemChecked[holder.getAdapterPosition()] = false;

            holder.mItemView.setOnClickListener((View v) -> {
                if (mListener != null){
                    // Reports the accessory together with the minimum that applies to its kind.
                    mListener.olderFirmwareDeviceSelected(holder.lightPanel, holder.lightPanel.isAurora() ? mMinimumAuroraFirmware : mMinimumCanvasFirmware);
                }
            });
        } else {
            holder.mAccessoryInfoLabel.setVisibility(View.GONE);
            holder.mSelected.setEnabled(true);
            holder.mSelected.setVisibility(View.VISIBLE);
            holder.mSelected.setChecked(mItemChecked[position]);
            holder.mSelected.setOnClickListener((View v) -> {
                setSelectedDevice(holder.getAdapterPosition());
            });

            holder.mItemView.setOnClickListener((View v) -> {
                setSelectedDevice(holder.getAdapterPosition());
            });

            // Because of short-circuiting, the icons are only rebuilt when availability is shown;
            // the list is visible only if at least one icon was added.
            holder.mAvailabilityIconList.setVisibility(!showFeatureAvailability || addUnavailableIcons(holder, position) <= 0 ? View.GONE : View.VISIBLE);
        }

        if(mSelectionType == TYPE_MULTI_SELECTION){
            // This runs on every bind, so the listener hears once per row bound, not once per
            // change.
            checkForMultipleDevicesSelected();
        }
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DeviceViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_device_select, parent, false));
    }

    public void setAccessories(OrderedRealmCollection<Accessory> lightPanels) {
        updateData(lightPanels);
        // All previous checks are dropped, unlike setDeviceList, which keeps them by index.
        mItemChecked  = new Boolean[this.getItemCount()];
        Arrays.fill(mItemChecked, false);
        updateValidDevices();
    }

    public void setSelectionType(int mSelectionType) {
        // Existing checks are kept when the selection type changes.
        this.mSelectionType = mSelectionType;
        updateValidDevices();
    }

    public void setMinimumFirmwareVersion(String minimumAuroraFirmware, String minimumCanvasFirmware) {
        this.mMinimumAuroraFirmware = minimumAuroraFirmware == null ? mMinimumAuroraFirmware : minimumAuroraFirmware;
        this.mMinimumCanvasFirmware = minimumCanvasFirmware == null ? mMinimumCanvasFirmware : minimumCanvasFirmware;
        updateValidDevices();
    }

    //Check for Valid Devices again
    public void setUnreachableSelectable(boolean shouldAllowUnreachableDevicesSelect) {
        mAllowUnreachableDevicesSelect = shouldAllowUnreachableDevicesSelect;
        updateValidDevices();
    }

    /**
     * Checks every row that updateValidDevices counts as valid (or clears every row), whether or
     * not it is bound on screen.
     */
    public void selectAllDevices(boolean shouldSelectDevices){
        // so that this function can only be used when validating multi-select functionality
        if(mSelectionType == TYPE_SINGLE_SELECTION){
            // Only TYPE_SINGLE_SELECTION is rejected.
            throw new IllegalStateException("Cannot select multiple devices when set to TYPE_SINGLE_SELECTION mode");
        }
        for (int i = 0; i < this.getItemCount(); i++) {
            Accessory lightPanelTemp = this.getItem(i);
            Characteristic firmwareVersion = lightPanelTemp.getCharacteristic("3E", "52");
            // This is the same condition updateValidDevices uses, so selecting all checks the rows
            // it counts as valid, and clearing sets every entry to false.
            mItemChecked[i] = shouldSelectDevices && (lightPanelTemp.canBeConnected() || mAllowUnreachableDevicesSelect)
                    && firmwareVersion != null && firmwareVersion.getStringValue() != null && Helpers.INSTANCE.versionGreaterThanOrEqualTo(firmwareVersion.getStringValue(), lightPanelTemp.isAurora() ? mMinimumAuroraFirmware : mMinimumCanvasFirmware);
        }
        // The listener is not called directly; in multi mode it hears through the rebinds this
        // triggers.
        notifyDataSetChanged();
    }

    public void setSelectedDevice(int devicePosition){
        //Don't do anything if the position is not valid
        if(devicePosition == -1){
            return;
        }

        // Selection types other than the two constants fall into this branch and do nothing.
        if(mSelectionType != TYPE_SINGLE_SELECTION){
            if(mSelectionType == TYPE_MULTI_SELECTION){ // allow multiple devices to be selected
                mItemChecked[devicePosition] = !mItemChecked[devicePosition];
                this.notifyItemChanged(devicePosition);
                checkForMultipleDevicesSelected(); // calculating number of selected devices
            }
        } else { // single selection mode only
            // In single mode, tapping an unchecked row clears the others first: [true,false,false]
            // tapped at 1 becomes [false,true,false]. Tapping row 1 again gives
            // [false,false,false].
            if(!mItemChecked[devicePosition]) {
                Arrays.fill(mItemChecked, false);
            }
            mItemChecked[devicePosition] = !mItemChecked[devicePosition];
            this.notifyDataSetChanged();
        }
    }

    public void setSelectedDevices(List<Accessory> selectedLightPanel){
        // Checks are only added, never cleared. Items that are not in the data or lie beyond the
        // array are skipped.
        if(mSelectionType == TYPE_SINGLE_SELECTION && selectedLightPanel.size() > 1){ // prevent multiple selection if in single selection mode
            throw new IllegalStateException("Cannot select multiple devices when set to TYPE_SINGLE_SELECTION mode");
        }
        for(Accessory lightPanel : selectedLightPanel){
            // The match uses indexOf on the current data, which relies on the accessories' equals.
            if(this.getData() != null && this.getData().indexOf(lightPanel) >= 0 && this.getData().indexOf(lightPanel) < mItemChecked.length){
                mItemChecked[this.getData().indexOf(lightPanel)] = true;
            }
        }
        this.notifyDataSetChanged();
    }

    public void setSelectedDevicesByID(List<String> selectedLightPanelUUID){
        if(mSelectionType == TYPE_SINGLE_SELECTION && selectedLightPanelUUID.size() > 1){ // prevent multiple selection if in single selection mode
            throw new IllegalStateException("Cannot select multiple devices when set to TYPE_SINGLE_SELECTION mode");
        }
        // Each id is found by a linear scan that stops at the first matching uuid; ids that are
        // not found are ignored.
        for(String lightPanelUUID : selectedLightPanelUUID) {
            JalnerelLog.d("afsdfsdf", "checking: " + lightPanelUUID);
            if(this.getData() != null){
                int itemNumber = 0;
                for(Accessory lightPanel : this.getData()){
                    if(lightPanel.getUuid().equals(lightPanelUUID)){
                        if(itemNumber < mItemChecked.length) {
                            mItemChecked[itemNumber] = true;
                        }
                        break;
                    }
                    itemNumber++;
                }
            }
        }
        this.notifyDataSetChanged();
    }

    private void checkForMultipleDevicesSelected() {
        mNoOfSelectedDevices = 0;
        for (Boolean isDeviceChecked : mItemChecked){
            if(isDeviceChecked){
                mNoOfSelectedDevices++;
            }
        }
        // The second value is true when the counts match. For example, 2 valid and 2 checked gives
        // true, and 0 valid with 0 checked also gives true.
        if (mListener != null) mListener.multipleDevicesSelected(mNoOfSelectedDevices, mNoOfSelectedDevices == mNoOfValidDevices);
    }

    public RealmList<Accessory> getSelectedDevices(){
        // The result is a new RealmList in adapter order; it is not tied to any Realm.
        RealmList<Accessory> selectedDevices = new RealmList<>();
        for (int i = 0 ; i < getItemCount(); i++) {
            if(mItemChecked[i]) {
                selectedDevices.add(getItem(i));
            }
        }

        return selectedDevices;
    }

    public boolean hasSelectedDevices(){
        // Streams the array's elements and stops at the first true.
        return Stream.of(mItemChecked).anyMatch( isSelected -> isSelected );
    }

    public int addUnavailableIcons(DeviceViewHolder holder, int lightPanelPosition){
        int noOfIcons = 0;
        Accessory lightPanel = getItem(lightPanelPosition);
        // The views are cleared first because holders are reused.
        holder.mAvailabilityIconList.removeAllViews();
        if(lightPanel != null) {
            // An isAurora() accessory without rhythm gets the no_music icon, and every isAurora()
            // accessory gets no_touch. The count is 0 for other kinds, 1 for one with rhythm, and
            // 2 for one without.
            if(lightPanel.isAurora() && !lightPanel.hasRhythm()) {
                LinearLayout.LayoutParams rhythmLayoutParams = new LinearLayout.LayoutParams(UNAVAILABLE_ICON_DIMEN, UNAVAILABLE_ICON_DIMEN);
                rhythmLayoutParams.setMarginEnd(ICON_LAYOUT_MARGIN);
                ImageView rhythmIcon = new ImageView(context);
                rhythmIcon.setLayoutParams(rhythmLayoutParams);
                rhythmIcon.setImageResource(R.drawable.no_music);
                holder.mAvailabilityIconList.addView(rhythmIcon);
                noOfIcons++;
            }

            if(lightPanel.isAurora()) {
                LinearLayout.LayoutParams touchLayoutParams = new LinearLayout.LayoutParams(UNAVAILABLE_ICON_DIMEN, UNAVAILABLE_ICON_DIMEN);
                touchLayoutParams.setMarginEnd(ICON_LAYOUT_MARGIN);
                ImageView touchIcon = new ImageView(context);
                touchIcon.setLayoutParams(touchLayoutParams);
                touchIcon.setImageResource(R.drawable.no_touch);
                holder.mAvailabilityIconList.addView(touchIcon);
                noOfIcons++;
            }
        }
        return noOfIcons;
    }

    /**
     * Read this after updateValidDevices; in single mode it still holds the last multi-mode count.
     */
    public int getmNoOfValidDevices(){
        return mNoOfValidDevices;
    }
}
