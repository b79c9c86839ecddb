/*
 * Binds a mixed list of Accessory and Remote items into swipeable cells for a HubsFragment,
 * showing a name, an icon and a version label. Items that need a cloud sync are dimmed and cannot
 * be swiped while User.isUserLoggedIn() is true: that means unpaired accessories and any item type
 * other than Accessory or Remote. Taps on those items go to the activity's openCloudSync. The
 * adapter listens to every cell's SwipeLayout and tracks lastOpenedCell, so opening one cell
 * closes the cell opened before it. The floating button is hidden while a cell is open and shown
 * again when it closes. Delete, rename and identify buttons hand the bound item to the fragment,
 * which is reached through a weak reference and is skipped once it is gone.
 */
package me.jalnerel.jalnerel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.List;

import me.jalnerel.jalnerel.R;
import me.jalnerel.jalnerel.activities.HubsAndLightsActivity;
import me.jalnerel.jalnerel.activities.ServiceBoundActivity;
import me.jalnerel.jalnerel.customui.SwipeLayout;
import me.jalnerel.jalnerel.fragments.HubsFragment;
import me.jalnerel.jalnerel.models.Accessory;
import me.jalnerel.jalnerel.models.Characteristic;
import me.jalnerel.jalnerel.models.Remote;
import me.jalnerel.jalnerel.models.User;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.MyViewHolder> implements SwipeLayout.SwipeListener {

    private static String TAG = "DeviceListAdapter";
    private List<Object> data;
    /**
     * Static, so every instance shares one inflater, and each constructor call replaces it.
     */
    private static LayoutInflater inflater = null;
    /**
     * Held weakly so the adapter does not keep the fragment alive, which is why every callback
     * checks get() for null first.
     */
    private WeakReference<HubsFragment> fragmentReference;
    private ServiceBoundActivity context;

    /**
     * Set in onOpen and cleared in onStartClose only when that same layout starts closing; null
     * means no open cell is tracked.
     */
    private SwipeLayout lastOpenedCell = null;

    /**
     * The button listeners read device when they are clicked, not when they are bound, so a
     * recycled holder always acts on the item it currently shows.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private Object device;
        private View cellLayout;
        private SwipeLayout swipeLayout;
        private ImageView accessoryImage;
        public final TextView accessoryNameLabel;
        private TextView accessoryVersionLabel;
        private View deleteButton;
        private View renameButton;
        private View identifyButton;
        private ImageView arrowImageView;
        private RelativeLayout syncIssueLayout;

        public MyViewHolder(View itemView) {
            super(itemView);
            cellLayout = itemView.findViewById(R.id.cellLayout);
            swipeLayout = itemView.findViewById(R.id.swipeLayout);
            accessoryImage = itemView.findViewById(R.id.accessoryImageView);
            accessoryNameLabel = itemView.findViewById(R.id.accessoryNameLabel);
            accessoryVersionLabel = itemView.findViewById(R.id.firmwareVersionLabel);
            deleteButton = itemView.findViewById(R.id.deleteButton);
            renameButton = itemView.findViewById(R.id.renameButton);
            identifyButton = itemView.findViewById(R.id.identifyButton);
            arrowImageView = itemView.findViewById(R.id.arrowImageView);
            syncIssueLayout = itemView.findViewById(R.id.syncIssueLayout);
        }
    }

    public DeviceListAdapter(ServiceBoundActivity context, List<Object> data, HubsFragment fragment) {
        this.context = context;
        this.data = data;
        fragmentReference = new WeakReference<>(fragment);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public MyViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.cell_device, parent, false);

        MyViewHolder vh = new MyViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        String tempVersionString = "";
        boolean shouldShowCloudSyncIcon;

        holder.device = getItem(position);
        if (getItem(position) instanceof Accessory) {
            Accessory accessory = (Accessory) holder.device;
            holder.accessoryNameLabel.setText(accessory.getName());
            holder.accessoryImage.setImageResource(accessory.getImageRes());
            // An accessory that is not paired is the only accessory case that can require a sync.
            shouldShowCloudSyncIcon = !accessory.isPaired();
            Characteristic versionCharacteristic = accessory.getCharacteristic("3E", "52");
            if (versionCharacteristic != null && versionCharacteristic.getStringValue() != null) {
                // The version is cut to at most ten characters: "1.2.3-beta-build" (16 characters)
                // becomes "1.2.3-beta", and a shorter string is kept whole because of Math.min. If
                // the characteristic or its string is missing, the value stays "".
                tempVersionString = versionCharacteristic.getStringValue().substring(0, Math.min(10, versionCharacteristic.getStringValue().length()));
            }
        } else if (getItem(position) instanceof Remote) {
            Remote remote = (Remote) holder.device;
            holder.accessoryNameLabel.setText(remote.getName());
            holder.accessoryImage.setImageResource(R.drawable.remote_simple_icon);
            // This is the only branch that can leave the string null, and a null string leads to
            // the unknownFirmware label below.
            tempVersionString = remote.getFirmwareVersion();
            shouldShowCloudSyncIcon = false;
        } else {
            // Any other item type is treated as needing a sync.
            shouldShowCloudSyncIcon = true;
        }

        if (tempVersionString == null) {
            holder.accessoryVersionLabel.setText(R.string.unknownFirmware);
        } else {
            // The label is the localized version text followed by a space and the version string;
            // an empty string leaves only the prefix.
            holder.accessoryVersionLabel.setText(String.format(context.getResources().getString(R.string.version) + " %s", tempVersionString));
        }

        //User is logged in. Show Sync Required.
        boolean showSyncRequired = shouldShowCloudSyncIcon && User.isUserLoggedIn();
        // Long clicks must be enabled because the long-click listener is what opens the action
        // buttons.
        holder.swipeLayout.setLongClickable(true);
        holder.swipeLayout.setSwipeListener(this);
        // Both branches set every property, because recycled holders would otherwise keep the
        // previous item's dimmed or enabled state.
        if (showSyncRequired) {
            holder.swipeLayout.setEnabled(false);
            holder.accessoryNameLabel.setAlpha(0.4f);
            holder.accessoryVersionLabel.setAlpha(0.4f);
            holder.accessoryImage.setAlpha(0.4f);
            holder.arrowImageView.setVisibility(View.VISIBLE);
            holder.syncIssueLayout.setVisibility(View.VISIBLE);
        } else {
            holder.swipeLayout.setEnabled(true);
            holder.accessoryNameLabel.setAlpha(1.0f);
            holder.accessoryVersionLabel.setAlpha(1.0f);
            holder.accessoryImage.setAlpha(1.0f);
            holder.arrowImageView.setVisibility(View.GONE);
            holder.syncIssueLayout.setVisibility(View.GONE);
        }

        // For a normal cell, onStartOpen runs first so any other open cell closes, then this cell
        // opens with animation. Returning true consumes the long press.
        holder.cellLayout.setOnLongClickListener(v -> {
            if (showSyncRequired && fragmentReference.get() != null) {
                ((HubsAndLightsActivity) fragmentReference.get().getActivity()).openCloudSync();
            } else {
                onStartOpen(holder.swipeLayout);
                holder.swipeLayout.open(true);
                if (fragmentReference.get() != null)
                    ((HubsAndLightsActivity) fragmentReference.get().getActivity()).hideFloatingButton();
            }

            return true;
        });

        holder.cellLayout.setOnClickListener(v -> {
            if (showSyncRequired) {
                if (fragmentReference.get() != null)
                    ((HubsAndLightsActivity) fragmentReference.get().getActivity()).openCloudSync();
            } else {
                // A tap on a normal cell only closes it, and only when it is the tracked open
                // cell; otherwise the tap does nothing.
                if (holder.swipeLayout == lastOpenedCell) {
                    holder.swipeLayout.close(true);
                }
            }
        });


        holder.deleteButton.setOnClickListener(v -> {
            // The cell is closed before the item is handed to the fragment, so the buttons are not
            // left showing for a row that may be removed.
            holder.swipeLayout.close(true);
            if (fragmentReference.get() != null)
                fragmentReference.get().deleteAccessory(holder.device);
        });
        // The identify button is hidden only for Essentials accessories; remotes and other
        // accessories keep it.
        if (holder.device instanceof Accessory && ((Accessory)holder.device).isEssentials()) {
            holder.identifyButton.setVisibility(View.GONE);
        } else {
            holder.identifyButton.setVisibility(View.VISIBLE);
        }
        holder.identifyButton.setOnClickListener(v -> {
            if (fragmentReference.get() != null)
                fragmentReference.get().identifyAccessory(holder.device);
        });
        holder.renameButton.setOnClickListener(v -> {
            holder.swipeLayout.close(true);
            if (fragmentReference.get() != null)
                fragmentReference.get().renameAccessory(holder.device);
        });
    }

    public void setData(List<Object> data) {
        // The list is stored by reference, not copied, and every row is redrawn.
        this.data = data;
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever items shift.
        return position;
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public void onStartOpen(SwipeLayout layout) {
        //If our previously opened cell isn't the one the user is currently pulling out, close it.
        if (lastOpenedCell != null && lastOpenedCell != layout) {
            lastOpenedCell.close(true);
        }
    }

    @Override
    public void onOpen(SwipeLayout layout) {
        if (fragmentReference.get() != null)
            ((HubsAndLightsActivity) fragmentReference.get().getActivity()).hideFloatingButton();
        // Recorded only after the open finishes, so onStartOpen compares against the last cell
        // that fully opened.
        lastOpenedCell = layout;
    }

    @Override
    public void onStartClose(SwipeLayout layout) {
        if (lastOpenedCell == layout) {
            lastOpenedCell = null;
        }
    }

    @Override
    public void onClose(SwipeLayout layout) {
        // Any cell that finishes closing brings the floating button back, whether or not it was
        // the tracked one.
        if (fragmentReference.get() != null)
            ((HubsAndLightsActivity) fragmentReference.get().getActivity()).showFloatingButton();
    }

    @Override
    public void onSlide(SwipeLayout view, float slideOffset) {

    }
}
