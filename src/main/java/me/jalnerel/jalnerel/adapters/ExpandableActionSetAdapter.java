/*
 * Backs a four-tab effect picker (simple, colour, rhythm and interactive) in which mCurrentTab
 * decides the row count, the view type of each row and what gets bound. The animation lists come
 * either from AnimationDAO, loaded through setAccessories, or are passed in directly through
 * updateData. Cells call back effectSelected, which stores the pick as a (tab, position) pair
 * along with brightness, ramp time and random mode. It then forwards the pick to the
 * ExpandableListDelegate and redraws, so only the matching cell shows as selected. Changing the
 * tab, the selection or the data each calls notifyDataSetChanged, but showInfoFooter does not.
 */
package me.jalnerel.jalnerel.adapters;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.jalnerel.jalnerel.Constants;
import me.jalnerel.jalnerel.JalnerelApplication;
import me.jalnerel.jalnerel.R;
import me.jalnerel.jalnerel.customui.EmptyViewHolder;
import me.jalnerel.jalnerel.customui.ExpandableEffectCell;
import me.jalnerel.jalnerel.customui.ExpandableSimpleEffectCell;
import me.jalnerel.jalnerel.models.Accessory;
import me.jalnerel.jalnerel.models.Animation;
import me.jalnerel.jalnerel.models.dao.AnimationDAO;

public class ExpandableActionSetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ExpandableEffectCell.ExpandableCellDelegate {
    /**
     * Tab indices compared against mCurrentTab; getItemCount returns 0 for any other value, so
     * setCurrentTab must receive one of these for rows to appear.
     */
    private static final int SIMPLE_EFFECTS_TAB = 0;
    private static final int COLOUR_EFFECTS_TAB = 1;
    private static final int RHYTHM_EFFECTS_TAB = 2;
    private static final int INTERACTIVE_EFFECTS_TAB = 3;
    
    /**
     * View type ids produced by getItemViewType and turned into holders by onCreateViewHolder.
     */
    private static final int EFFECT_CELL = 1;
    private static final int EMPTY_COLOUR_CELL = 2;
    private static final int EMPTY_MUSIC_CELL = 3;
    private static final int SIMPLE_EFFECT_CELL = 4;
    private static final int FOOTER_CELL = 5;
    
    private ExpandableListDelegate mDelegate;
    private List<Animation> mColourAnimations;
    private List<Animation> mRhythmAnimations;
    private List<Animation> mInteractiveAnimations;
    private Accessory mAccessory;
    private List<Accessory> mAccessories;
    private int mCurrentTab;
    /**
     * Last values reported by effectSelected, passed into every bound cell, so all cells show the
     * brightness and ramp time of the most recent pick; mRandomMode holds -1 until the first pick.
     */
    private int mRandomMode = -1;
    private int mBrightness = 100;
    private int mRampTime = 0;
    /**
     * Key is the tab index and value is the row position, so the same row number on a different
     * tab is not treated as selected.
     */
    private AbstractMap.SimpleEntry<Integer, Integer> mSelectedEffect = null;
    private boolean mShowFooter;
    
    /**
     * Recomputed by setAccessories: each is true only if every accessory passes isCanvas or isULP
     * respectively; an empty list leaves both true.
     */
    private boolean mIsAllCanvasDevices;
    private boolean mIsAllULPDevices;
    
    public ExpandableActionSetAdapter(ExpandableListDelegate delegate) {
        mDelegate = delegate;
    }
    
    /**
     * mInteractiveAnimations is not set here; it is filled later by the three-list updateData or
     * by setAccessories.
     */
    public ExpandableActionSetAdapter(Accessory accessory, List<Animation> colourAnimations, List<Animation> rhythmAnimations, ExpandableListDelegate delegate) {
        this.mDelegate = delegate;
        this.mAccessory = accessory;
        this.mColourAnimations = colourAnimations;
        this.mRhythmAnimations = rhythmAnimations;
    }
    
    @Override
    public void effectSelected(int position, int brightness, int delay, int randomMode) {
        mSelectedEffect = new AbstractMap.SimpleEntry<>(mCurrentTab, position);
        mRandomMode = randomMode;
        mBrightness = brightness;
        mRampTime = delay;
        
        if (mDelegate != null) {
            // Each animation branch requires its list to be non-empty; otherwise, and on the
            // simple tab, position is used as an ordinal into SCHEDULE_LIGHT_PANEL_SIMPLE_OPTION,
            // so position 0 means its first constant.
            if (mCurrentTab == COLOUR_EFFECTS_TAB && mColourAnimations.size() > 0) {
                mDelegate.effectPressed(mAccessory, mColourAnimations.get(position), brightness, delay);
            } else if (mCurrentTab == RHYTHM_EFFECTS_TAB && mRhythmAnimations.size() > 0) {
                mDelegate.effectPressed(mAccessory, mRhythmAnimations.get(position), brightness, delay);
            } else if (mCurrentTab == INTERACTIVE_EFFECTS_TAB && mInteractiveAnimations.size() > 0) {
                mDelegate.effectPressed(mAccessory, mInteractiveAnimations.get(position), brightness, delay);
            } else {
                mDelegate.simpleEffectPressed(mAccessory, Constants.SCHEDULE_LIGHT_PANEL_SIMPLE_OPTION.values()[position], brightness, delay, mRandomMode);
            }
        }
        
        // Redraws every row so the previously selected cell loses its highlight and the new one
        // gains it.
        notifyDataSetChanged();
    }
    
    /**
     * Wraps the single accessory in a list so it goes through the same flag computation and data
     * loading as a group, with common scenes off.
     */
    public void setAccessory(@NonNull Accessory accessory) {
        setAccessories(Collections.singletonList(accessory));
    }
    
    public void setAccessories(@NonNull List<Accessory> accessories) {
        setAccessories(accessories, false);
    }
    
    /**
     * The first accessory becomes mAccessory, which drives per-device loading and is passed to
     * delegate callbacks; an empty list keeps the previous mAccessory. No redraw happens here.
     */
    public void setAccessories(@NonNull List<Accessory> accessories, boolean showCommonScenes) {
        mAccessories = accessories;
        if (mAccessories.size() > 0) {
            mAccessory = mAccessories.get(0);
        }
        
        mIsAllCanvasDevices = true;
        mIsAllULPDevices = true;
        for (Accessory accessory : mAccessories) {
            if (!accessory.isCanvas()) {
                mIsAllCanvasDevices = false;
            }
            if (!accessory.isULP()) {
                mIsAllULPDevices = false;
            }
        }
        
        updateData(showCommonScenes);
    }
    
    /**
     * With common scenes on, the lists are queried across all accessories, and interactive ones
     * are loaded only when the group is uniformly isCanvas or uniformly isULP, otherwise left
     * empty. Without common scenes, copies for mAccessory alone are loaded by plugin type, or
     * empty lists are used when there is no accessory. The current selection is left untouched.
     */
    private void updateData(boolean showCommonScenes) {
        if (showCommonScenes) {
            mColourAnimations = AnimationDAO.getAnimationsForAccessories(mAccessories, "color");
            mRhythmAnimations = AnimationDAO.getAnimationsForAccessories(mAccessories, "rhythm");
            
            if (mIsAllCanvasDevices || mIsAllULPDevices) {
                mInteractiveAnimations = AnimationDAO.getInteractiveAnimationsForAccessories(mAccessories);
            } else {
                mInteractiveAnimations = new ArrayList<>();
            }
        } else {
            if (mAccessory != null) {
                mColourAnimations = AnimationDAO.getAnimationsCopyForDevice(mAccessory, Animation.PluginType.COLOR);
                mRhythmAnimations = AnimationDAO.getAnimationsCopyForDevice(mAccessory, Animation.PluginType.RHYTHM);
                mInteractiveAnimations = AnimationDAO.getAnimationsCopyForDevice(mAccessory, Animation.PluginType.INTERACTIVE);
            } else {
                mColourAnimations = new ArrayList<>();
                mRhythmAnimations = new ArrayList<>();
                mInteractiveAnimations = new ArrayList<>();
            }
        }
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Maps each view type to its layout; the effect and simple-effect cells get this adapter
        // as their delegate so their taps reach effectSelected. An unknown type falls through to
        // null.
        switch (viewType) {
            case EFFECT_CELL:
                View effectCellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_expandable_effect, parent, false);
                return new ExpandableEffectCell(effectCellView, this);
            case EMPTY_COLOUR_CELL:
                View emptyColourCellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_colour_empty, parent, false);
                return new EmptyViewHolder(emptyColourCellView, true);
            case EMPTY_MUSIC_CELL:
                View emptyMusicCellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_music_empty, parent, false);
                // Opens the video with an ACTION_VIEW intent; FLAG_ACTIVITY_NEW_TASK is needed
                // because the activity is started from the application context rather than from an
                // activity.
                emptyMusicCellView.findViewById(R.id.watchVideoButton).setOnClickListener(v -> {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=BAghu2GuLqc"));
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    
                    JalnerelApplication.getContext().get().startActivity(browserIntent);
                });
                
                return new EmptyViewHolder(emptyMusicCellView);
            case SIMPLE_EFFECT_CELL:
                View simpleEffectCellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_expandable_simple_effect, parent, false);
                return new ExpandableSimpleEffectCell(simpleEffectCellView, this);
            case FOOTER_CELL:
                View infoCellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_footer_schedule_action, parent, false);
                return new EmptyViewHolder(infoCellView);
        }
        
        return null;
    }
    
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // The position indexes the list of the current tab directly, so it must match the counts
        // and types computed by getItemCount and getItemViewType for that tab.
        switch (mCurrentTab) {
            case SIMPLE_EFFECTS_TAB: {
                if (holder instanceof ExpandableSimpleEffectCell) {
                    // Position is an ordinal into SCHEDULE_LIGHT_PANEL_SIMPLE_OPTION; the last
                    // bindSelf argument tells the cell whether the rhythm list has any entries.
                    Constants.SCHEDULE_LIGHT_PANEL_SIMPLE_OPTION mode = Constants.SCHEDULE_LIGHT_PANEL_SIMPLE_OPTION.values()[position];
                    
                    // With no selection, false is passed directly; otherwise isSelected checks
                    // both the tab and the position.
                    if (mSelectedEffect == null) {
                        ((ExpandableSimpleEffectCell) holder).bindSelf(position, mode, mBrightness, mRampTime, false,
                                mRhythmAnimations.size() > 0);
                    } else {
                        ((ExpandableSimpleEffectCell) holder).bindSelf(position, mode, mBrightness, mRampTime, isSelected(position),
                                mRhythmAnimations.size() > 0);
                    }
                }
                break;
            }
            
            case COLOUR_EFFECTS_TAB: {
                // Only EFFECT_CELL rows hold an ExpandableEffectCell; empty-state rows get the
                // tab's empty text instead.
                if (holder instanceof ExpandableEffectCell) {
                    if (mSelectedEffect == null) {
                        ((ExpandableEffectCell) holder).bindSelf(position, mColourAnimations.get(position), mBrightness, mRampTime, false, mAccessory);
                    } else {
                        ((ExpandableEffectCell) holder).bindSelf(position, mColourAnimations.get(position), mBrightness, mRampTime, isSelected(position), mAccessory);
                    }
                } else if (holder instanceof EmptyViewHolder) {
                    ((EmptyViewHolder) holder).changeDescription(JalnerelApplication.getContext().get().getString(R.string.colorTabEmptyText));
                }
                break;
            }
            
            case RHYTHM_EFFECTS_TAB: {
                if (holder instanceof ExpandableEffectCell) {
                    if (mSelectedEffect == null) {
                        ((ExpandableEffectCell) holder).bindSelf(position, mRhythmAnimations.get(position), mBrightness, mRampTime, false, mAccessory);
                    } else {
                        ((ExpandableEffectCell) holder).bindSelf(position, mRhythmAnimations.get(position), mBrightness, mRampTime, isSelected(position), mAccessory);
                    }
                } else if (holder instanceof EmptyViewHolder) {
                    ((EmptyViewHolder) holder).changeDescription(JalnerelApplication.getContext().get().getString(R.string.rhythmTabEmptyText));
                }
                break;
            }
            
            case INTERACTIVE_EFFECTS_TAB: {
                if (holder instanceof ExpandableEffectCell) {
                    if (mSelectedEffect == null) {
                        ((ExpandableEffectCell) holder).bindSelf(position, mInteractiveAnimations.get(position), mBrightness, mRampTime, false, mAccessory);
                    } else {
                        ((ExpandableEffectCell) holder).bindSelf(position, mInteractiveAnimations.get(position), mBrightness, mRampTime, isSelected(position), mAccessory);
                    }
                }
                
                if (holder instanceof EmptyViewHolder) {
                    ((EmptyViewHolder) holder).changeDescription(JalnerelApplication.getContext().get().getString(R.string.interactiveTabEmptyText));
                    break;
                }
            }
        }
    }
    
    @Override
    public int getItemViewType(int position) {
        switch (mCurrentTab) {
            case SIMPLE_EFFECTS_TAB: {
                return SIMPLE_EFFECT_CELL;
            }
            case COLOUR_EFFECTS_TAB: {
                if (mShowFooter && (mColourAnimations.size() == 0 || position == mColourAnimations.size())) {
                    return FOOTER_CELL;
                }
                
                if (mColourAnimations != null && !(position == 0 && mColourAnimations.size() == 0)) {
                    return EFFECT_CELL;
                }
                
                return EMPTY_COLOUR_CELL;
            }
            case RHYTHM_EFFECTS_TAB: {
                if (mShowFooter && (mRhythmAnimations.size() == 0 || position == mRhythmAnimations.size())) {
                    return FOOTER_CELL;
                }
                
                if (mRhythmAnimations != null && !(position == 0 && mRhythmAnimations.size() == 0)) {
                    return EFFECT_CELL;
                }
                
                return EMPTY_MUSIC_CELL;
            }
            case INTERACTIVE_EFFECTS_TAB: {
                if (mShowFooter && (mInteractiveAnimations.size() == 0 || position == mInteractiveAnimations.size())) {
                    return FOOTER_CELL;
                }
                
                if (mInteractiveAnimations != null && !(position == 0 && mInteractiveAnimations.size() == 0)) {
                    return EFFECT_CELL;
                }
                
                return EMPTY_COLOUR_CELL;
            }
        }
        
        return EMPTY_COLOUR_CELL;
    }
    
    @Override
    public int getItemCount() {
        switch (mCurrentTab) {
            case SIMPLE_EFFECTS_TAB:
                return Constants.REMOTE_AURORA_SIMPLE_OPTION.values().length;
            case COLOUR_EFFECTS_TAB:
                if (mShowFooter) {
                    return mColourAnimations.size() + 1;
                }
                
                return Math.max(1, mColourAnimations.size());
            case RHYTHM_EFFECTS_TAB:
                if (mShowFooter) {
                    return mRhythmAnimations.size() + 1;
                }
                
                return Math.max(1, mRhythmAnimations.size());
            case INTERACTIVE_EFFECTS_TAB:
                if (mShowFooter) {
                    return mInteractiveAnimations.size() + 1;
                }
                
                return Math.max(1, mInteractiveAnimations.size());
            default:
                return 0;
        }
    }
    
    /**
     * The boxed Integer key and value are compared with int operands, so they are unboxed and
     * compared numerically.
     */
    private boolean isSelected(int position) {
        return mSelectedEffect != null &&
                mSelectedEffect.getKey() == mCurrentTab &&
                mSelectedEffect.getValue() == position;
    }
    
    /**
     * Replacing the lists clears the selection, since a stored position may now point at a
     * different animation.
     */
    public void updateData(List<Animation> colourAnimations, List<Animation> rhythmAnimations) {
        mColourAnimations = colourAnimations;
        mRhythmAnimations = rhythmAnimations;
        
        mSelectedEffect = null;
        notifyDataSetChanged();
    }
    
    /**
     * Sets the interactive list first, so the single refresh in the two-list overload covers all
     * three lists.
     */
    public void updateData(List<Animation> colourAnimations, List<Animation> rhythmAnimations, List<Animation> interactiveAnimations) {
        mInteractiveAnimations = interactiveAnimations;
        updateData(colourAnimations, rhythmAnimations);
    }
    
    public void setCurrentTab(int currentTab) {
        this.mCurrentTab = currentTab;
        this.notifyDataSetChanged();
    }
    
    /**
     * Expects the same (tab, position) shape that effectSelected stores; it redraws but does not
     * call the delegate.
     */
    public void setSelectedEffect(AbstractMap.SimpleEntry<Integer, Integer> selected) {
        mSelectedEffect = selected;
        this.notifyDataSetChanged();
    }
    
    public boolean hasSelectedItem() {
        return mSelectedEffect != null;
    }
    
    public void clearActionSelection() {
        mSelectedEffect = null;
        this.notifyDataSetChanged();
    }
    
    /**
     * Only stores the flag; counts and types change on the next refresh, such as setCurrentTab or
     * updateData.
     */
    public void showInfoFooter(boolean showFooter) {
        mShowFooter = showFooter;
    }
    
    /**
     * Receives picks: effectPressed for an animation from a non-empty tab list, and
     * simpleEffectPressed, with random mode, for every other case.
     */
    public interface ExpandableListDelegate {
        void effectPressed(Accessory accessory, Animation effect, int brightness, int rampTime);
        
        void simpleEffectPressed(Accessory accessory, Constants.SCHEDULE_LIGHT_PANEL_SIMPLE_OPTION effect, int brightness, int rampTime, int randomMode);
    }
}
