/*
 * Wraps a device list with a message line, an error line and an optional select-all toggle, and
 * forwards most calls to a DeviceSelectAdapter that receives the devices, the selection calls and
 * the firmware limits. The selection type comes from the view's XML attributes and has no setter,
 * because the adapter is built once with it during construction. Most setters return this so calls
 * can be chained. The show methods switch the visibility of the message, the error and their
 * shared container.
 */
package me.jalnerel.jalnerel.customui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.RealmList;
import io.realm.RealmResults;

import me.jalnerel.jalnerel.R;
import me.jalnerel.jalnerel.adapters.DeviceSelectAdapter;
import me.jalnerel.jalnerel.models.Accessory;

public class DeviceSelectView extends RelativeLayout {

    private DeviceSelectAdapter mAdapter;

    /**
     * Read from the first attribute of the DeviceSelectView styleable, 0 when absent; 0 hides the
     * select-all button and any other value shows it.
     */
    private int mSelectionType;

    private TextView mMessageTextView;

    private TextView mErrorTextView;

    private PillButton mSelectAllButton;

    private View mTextViewContainer;

    /**
     * Defaults handed to the adapter when it is built. setMinimumFirmware changes the values on
     * the adapter only and leaves these fields as they are.
     */
    private String mMinAuroraFirmware = "1.4.0";

    private String mMinCanvasFirmware = "1.0.0";

    public DeviceSelectView(Context context) {
        this(context, null);
    }

    public DeviceSelectView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DeviceSelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public DeviceSelectView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // Only the attribute set is consulted, with default style and resource both 0, so the
        // defStyleAttr and defStyleRes passed in do not affect mSelectionType. The TypedArray is
        // recycled in finally, so it is released even if the read throws.
        TypedArray config = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DeviceSelectView, 0, 0);
        try {
            mSelectionType = config.getInteger(0, 0);
        } finally {
            config.recycle();
        }
        // Must run after the read above, because it passes mSelectionType to the adapter and uses
        // it for the button's visibility. The firmware field initializers have already run at this
        // point, so the adapter gets those defaults.
        initialize();
    }

    private void initialize() {
        inflate(getContext(), R.layout.component_device_select, this);

        mTextViewContainer = findViewById(R.id.textViewContainer);

        mMessageTextView = findViewById(R.id.messageTextView);

        mErrorTextView = findViewById(R.id.errorTextView);

        mSelectAllButton = findViewById(R.id.selectAllButton);

        RecyclerView devicesRecyclerView = findViewById(R.id.deviceRecyclerView);
        devicesRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        mAdapter = new DeviceSelectAdapter(mSelectionType, mMinAuroraFirmware, mMinCanvasFirmware, getContext());
        devicesRecyclerView.setAdapter(mAdapter);

        if (mSelectionType != 0) {
            mSelectAllButton.setVisibility(View.VISIBLE);

            mSelectAllButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the button's checked state as it is when the handler runs, so one tap
                    // selects or clears every device depending on the toggle.
                    mAdapter.selectAllDevices(mSelectAllButton.isChecked());
                }
            });
        } else {
            mSelectAllButton.setVisibility(GONE);
        }
    }

    public DeviceSelectView setMessage(@StringRes int message) {
        return setMessage(getContext().getString(message));
    }

    public DeviceSelectView setMessage(String message) {
        mMessageTextView.setText(message);
        return this;
    }

    /**
     * Showing the message always hides the error line, while hiding removes the message, the error
     * and the container.
     */
    public void showMessage(boolean showMessage) {
        if (showMessage) {
            mMessageTextView.setVisibility(View.VISIBLE);
            mErrorTextView.setVisibility(GONE);
            mTextViewContainer.setVisibility(View.VISIBLE);
        } else {
            mMessageTextView.setVisibility(GONE);
            mErrorTextView.setVisibility(GONE);
            mTextViewContainer.setVisibility(GONE);
        }
    }

    public DeviceSelectView setErrorMessage(@StringRes int errorMessage) {
        return setErrorMessage(getContext().getString(errorMessage));
    }

    public DeviceSelectView setErrorMessage(String errorMessage) {
        mErrorTextView.setText(errorMessage);
        return this;
    }

    /**
     * Hands the results to the adapter and then makes it rebind every row.
     */
    public DeviceSelectView setDevices(RealmResults<Accessory> devices) {
        mAdapter.setAccessories(devices);
        mAdapter.notifyDataSetChanged();
        return this;
    }

    public DeviceSelectView setMinimumFirmware(String minAuroraFirmware, String minCanvasFirmware) {
        mAdapter.setMinimumFirmwareVersion(minAuroraFirmware, minCanvasFirmware);
        return this;
    }

    /**
     * Unlike showMessage, showing the error leaves the message line as it was, so both lines can
     * be visible at once. Hiding removes the message, the error and the container together.
     */
    public void showErrorMessage(boolean showError) {
        if (showError) {
            mErrorTextView.setVisibility(View.VISIBLE);
            mTextViewContainer.setVisibility(View.VISIBLE);
        } else {
            mMessageTextView.setVisibility(GONE);
            mErrorTextView.setVisibility(GONE);
            mTextViewContainer.setVisibility(GONE);
        }
    }

    public DeviceSelectView showSelectAllButton(boolean show) {
        // Overrides the visibility chosen in initialize; a click listener is attached only when
        // the selection type was nonzero.
        mSelectAllButton.setVisibility(show ? VISIBLE : GONE);
        return this;
    }

    public DeviceSelectView setUnreachableDeviceSelectable(boolean unreachableDeviceSelectable) {
        mAdapter.setUnreachableSelectable(unreachableDeviceSelectable);
        return this;
    }

    public void hideAccessoryType(Accessory.TYPE type) {
        mAdapter.filterOutType(type);
    }

    public RealmList<Accessory> getSelectedDevices() {
        return mAdapter.getSelectedDevices();
    }

    public void setSelectedItem(int index) {
        mAdapter.setSelectedDevice(index);
    }

    public Accessory getFirstSelectedDevice() {
        // Realm's first() throws when the list is empty, so this needs at least one selected
        // device.
        return mAdapter.getSelectedDevices().first();
    }


    public void refresh() {
        // Rebinds every row without changing the adapter's data.
        mAdapter.notifyDataSetChanged();
    }
}
