/*
 * Shows one action set as a swipeable card row in a RecyclerView and forwards taps, button presses
 * and swipe events to an ActionCellDelegate. Each event carries the position stored by the last
 * bindSelf call. bindSelf also decides whether the set is completely unpaired, and the row-tap
 * handler reads that flag to choose which delegate method to call. So bindSelf must run before a
 * click is handled, or the stale position and flag from the previous binding are used.
 */
package me.jalnerel.jalnerel.groupsceneeditor.customui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import me.jalnerel.jalnerel.Helpers;
import me.jalnerel.jalnerel.R;
import me.jalnerel.jalnerel.customui.SwipeLayout;
import me.jalnerel.jalnerel.models.ActionSet;

public class ActionCell extends RecyclerView.ViewHolder implements SwipeLayout.SwipeListener {
    private final ActionCellDelegate delegate;
    private Context context;

    private CardView cardView;
    private ConstraintLayout cellLayout;
    private SwipeLayout swipeLayout;
    private TextView numberOfDevicesTextView;
    private TextView actionNameTextView;
    private ImageView numberOfDevicesImageView;
    private View deleteButton;
    private View editButton;
    private View renameButton;
    private View cloudButton;
    private View actionSetStatusImageView;

    /**
     * Set in bindSelf to true when the set has no paired accessories; it turns a plain row tap
     * into the cloud action.
     */
    private boolean isCompletelyUnpaired;

    /**
     * Adapter position from the most recent bindSelf; every delegate call reports it, and it stays
     * 0 until the first bind.
     */
    private int position;

    public ActionCell(View v, ActionCellDelegate aDelegate, Context aContext) {
        super(v);

        delegate = aDelegate;
        context = aContext;

        cardView = v.findViewById(R.id.cardView);
        cellLayout = v.findViewById(R.id.cellLayout);
        // The swipe layout and delete button ids come from this module's R class, while the other
        // views use the app-wide me.jalnerel.jalnerel.R ids.
        swipeLayout = v.findViewById(me.jalnerel.jalnerel.groupsceneeditor.R.id.swipeLayout);
        numberOfDevicesTextView = v.findViewById(R.id.numberOfDevicesTextView);
        actionNameTextView = v.findViewById(R.id.actionNameTextView);
        numberOfDevicesImageView = v.findViewById(R.id.numberOfDevicesImageView);
        deleteButton = v.findViewById(me.jalnerel.jalnerel.groupsceneeditor.R.id.deleteButton);
        editButton = v.findViewById(R.id.editButton);
        renameButton = v.findViewById(R.id.renameButton);
        cloudButton = v.findViewById(R.id.cloudButton);
        actionSetStatusImageView = v.findViewById(R.id.actionSetStatusImageView);

        // Registering this holder routes the swipe layout's open and close events to onStartOpen,
        // onOpen and onStartClose below.
        swipeLayout.setSwipeListener(this);

        // A tap on a completely unpaired set goes to the cloud action instead of actionPressed;
        // the row closes either way, even with no delegate.
        cellLayout.setOnClickListener((view) -> {
            if(this.delegate != null) {
                if (isCompletelyUnpaired) {
                    this.delegate.actionCloudButtonPressed(this.position);
                } else {
                    this.delegate.actionPressed(this.position);
                }
            }
            swipeLayout.close(true);
        });

        // Each swipe button closes the row after notifying the delegate, so the revealed buttons
        // do not stay open after an action.
        deleteButton.setOnClickListener((view) -> {
            if(this.delegate != null) {
                this.delegate.actionDeleteButtonPressed(this.position);
            }
            swipeLayout.close(true);
        });

        editButton.setOnClickListener((view) -> {
            if(this.delegate != null) {
                this.delegate.actionEditButtonPressed(this.position);
            }
            swipeLayout.close(true);
        });

        renameButton.setOnClickListener((view) -> {
            if(this.delegate != null) {
                this.delegate.actionRenameButtonPressed(this.position);
            }
            swipeLayout.close(true);
        });

        cloudButton.setOnClickListener((view) -> {
            if(this.delegate != null) {
                this.delegate.actionCloudButtonPressed(this.position);
            }
            swipeLayout.close(true);
        });

        // Long press tells the delegate a swipe began and then opens the row animated; returning
        // true consumes the event, so the click listener does not also fire.
        cellLayout.setOnLongClickListener( (l) -> {
            this.onStartOpen(swipeLayout);
            swipeLayout.open(true);
            return true;
        });
    }

    public void close(){
        swipeLayout.close(true);
    }

    /**
     * Example: 2 paired and 3 unpaired accessories show "5" and count as not completely unpaired,
     * so isPaired then picks the rename or the cloud styling.
     */
    public void bindSelf(int aPosition, ActionSet anActionSet) {
        this.position = aPosition;

        actionNameTextView.setText(anActionSet.getName());
        int numberOfPairedAccessories = anActionSet.getAccessories().size();
        int numberOfUnpairedAccessories = anActionSet.getUnpairedAccessories().size();
        numberOfDevicesTextView.setText(String.valueOf(numberOfUnpairedAccessories + numberOfPairedAccessories));

        // With 0 paired and 4 unpaired accessories, the row shows the cloud button, light grey
        // text and 1dp elevation instead of 3dp.
        isCompletelyUnpaired = (numberOfPairedAccessories <= 0);

        if(isCompletelyUnpaired){
            cloudButton.setVisibility(View.VISIBLE);
            renameButton.setVisibility(View.GONE);
            actionSetStatusImageView.setVisibility(View.GONE);
            // The layout may lack a card view, so elevation is set only when one was found.
            if (this.cardView != null){
                this.cardView.setElevation(Helpers.INSTANCE.dpToPx(1));
            }
            actionNameTextView.setTextColor(context.getResources().getColor(R.color.jalnerelMediumGrey));
            numberOfDevicesTextView.setTextColor(context.getResources().getColor(R.color.jalnerelLightGrey));
            numberOfDevicesImageView.setColorFilter(context.getResources().getColor(R.color.jalnerelLightGrey));
        } else {
            // A paired set offers rename and hides the status icon; a set that is not paired shows
            // the cloud button and status icon with the same dark colours.
            if(anActionSet.isPaired()){
                cloudButton.setVisibility(View.GONE);
                renameButton.setVisibility(View.VISIBLE);
                actionSetStatusImageView.setVisibility(View.GONE);
                if (this.cardView != null){
                    this.cardView.setElevation(Helpers.INSTANCE.dpToPx(3));
                }
                actionNameTextView.setTextColor(context.getResources().getColor(R.color.textColorDarkGrey));
                numberOfDevicesTextView.setTextColor(context.getResources().getColor(R.color.iconGroupSceneGrey));
                numberOfDevicesImageView.setColorFilter(context.getResources().getColor(R.color.iconGroupSceneGrey));
            } else {
                cloudButton.setVisibility(View.VISIBLE);
                renameButton.setVisibility(View.GONE);
                actionSetStatusImageView.setVisibility(View.VISIBLE);
                if (this.cardView != null){
                    this.cardView.setElevation(Helpers.INSTANCE.dpToPx(3));
                }
                actionNameTextView.setTextColor(context.getResources().getColor(R.color.textColorDarkGrey));
                numberOfDevicesTextView.setTextColor(context.getResources().getColor(R.color.iconGroupSceneGrey));
                numberOfDevicesImageView.setColorFilter(context.getResources().getColor(R.color.iconGroupSceneGrey));
            }
        }

        // Default action sets cannot be dragged open, so their buttons stay hidden; both branches
        // are set because recycled holders would otherwise keep a previous row's lock.
        if(anActionSet.isDefaultActionSet()) {
            this.swipeLayout.setLockDrag(true);
        }else{
            this.swipeLayout.setLockDrag(false);
        }
    }

    /**
     * Opening the row reports actionBeganSwipe at the start and actionFinishSwipe once fully open.
     */
    @Override
    public void onStartOpen(SwipeLayout layout) {
        if(this.delegate != null) {
            this.delegate.actionBeganSwipe(this.position);
        }
    }

    @Override
    public void onOpen(SwipeLayout layout) {
        if(this.delegate != null) {
            this.delegate.actionFinishSwipe(this.position);
        }
    }

    /**
     * actionFinishClose fires when closing starts, not when it ends; onClose and onSlide do
     * nothing.
     */
    @Override
    public void onStartClose(SwipeLayout layout) {
        if(this.delegate != null) {
            this.delegate.actionFinishClose(this.position);
        }
    }

    @Override
    public void onClose(SwipeLayout layout) {
    }

    @Override
    public void onSlide(SwipeLayout view, float slideOffset) {

    }

    /**
     * Receives every row event, each with the position from the holder's latest bindSelf call.
     */
    public interface ActionCellDelegate {
        void actionBeganSwipe(int position);
        void actionFinishSwipe(int position);
        void actionFinishClose(int position);
        void actionPressed(int position);
        void actionDeleteButtonPressed(int position);
        void actionEditButtonPressed(int position);
        void actionRenameButtonPressed(int position);
        void actionCloudButtonPressed(int position);
    }
}
