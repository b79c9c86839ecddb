/*
 * Supplies a header and one card per schedule set to a sectioned RecyclerView adapter, using the
 * item and header layouts set in the constructor. The list is kept as passed, so its size and
 * order at each call decide the cards. Binding fills the texts, sets the switch without firing a
 * listener, then attaches a new toggle listener and click handlers that hand the bound set to the
 * delegate. With a null delegate, taps and delete presses do nothing.
 */
package me.jalnerel.jalnerel.customui;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;
import me.jalnerel.jalnerel.R;
import me.jalnerel.jalnerel.models.ScheduleSet;

/**
 * One titled group of schedule cards (hourly, daily, weekly or one-time). A tap on a card edits
 * it; its switch enables it and its delete button removes it, all through the delegate.
 */
public class ScheduleListSection extends Section {

    public interface ScheduleCellDelegate {
        void scheduleEnableToggled(ScheduleSet scheduleSet, boolean enabled);
        void scheduleDeletePressed(ScheduleSet scheduleSet);
        void scheduleEditPressed(ScheduleSet scheduleSet);
    }

    private final String mTitle;
    private final List<ScheduleSet> mScheduleSets;
    /**
     * May be null; the edit and delete handlers check it before each call.
     */
    final ScheduleCellDelegate mCellDelegate;

    public ScheduleListSection(String title, List<ScheduleSet> scheduleSets, ScheduleCellDelegate cellDelegate) {
        super(SectionParameters.builder()
                .itemResourceId(R.layout.cell_schedule_set)
                .headerResourceId(R.layout.cell_schedule_section_header)
                .build());
        mTitle = title;
        mScheduleSets = scheduleSets;
        mCellDelegate = cellDelegate;
    }

    @Override
    public int getContentItemsTotal() {
        // The list is not copied, so its size at the moment of each call decides the card count.
        return mScheduleSets.size();
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new ScheduleSetViewHolder(view);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ScheduleSetViewHolder holder = (ScheduleSetViewHolder) viewHolder;
        ScheduleSet scheduleSet = mScheduleSets.get(position);
        // The holder keeps the set it currently shows, replaced on every bind.
        holder.mScheduleSet = scheduleSet;
        holder.nameTextView.setText(scheduleSet.getName());
        holder.timeTextView.setText(scheduleSet.getTime());
        // Two labels joined with a comma: labels "A" and "B" give "A, B".
        holder.descriptionText.setText(scheduleSet.getRepeatLabel() + ", " + scheduleSet.getDeviceCountLabel());
        holder.effectNameTextView.setText(scheduleSet.getEffectsName());
        // The listener is dropped while the bound state is set, so binding does not count as a toggle.
        holder.enabledSwitch.setOnCheckedChangeListener(null);
        holder.enabledSwitch.setChecked(scheduleSet.getEnabled());
        holder.enabledSwitch.setOnCheckedChangeListener(new ScheduleSetToggleListener(this, holder));
        // Each bind replaces the handlers, and the lambdas capture this bind's set, so a recycled
        // holder reports the set it now shows.
        holder.itemView.setOnClickListener(v -> {
            if (mCellDelegate != null) mCellDelegate.scheduleEditPressed(scheduleSet);
        });
        holder.deleteButton.setOnClickListener(v -> {
            if (mCellDelegate != null) mCellDelegate.scheduleDeletePressed(scheduleSet);
        });
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        // The header keeps no fields; onBindHeaderViewHolder looks up the title view on each bind.
        return new RecyclerView.ViewHolder(view) { };
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        ((TextView) holder.itemView.findViewById(R.id.titleText)).setText(mTitle);
    }

    public static class ScheduleSetViewHolder extends RecyclerView.ViewHolder {
        ScheduleSet mScheduleSet;
        final TextView nameTextView;
        final TextView timeTextView;
        final TextView descriptionText;
        final TextView effectNameTextView;
        final CompoundButton enabledSwitch;
        final View deleteButton;

        /**
         * Views are looked up once per holder, so each bind only sets values.
         */
        ScheduleSetViewHolder(View itemView) {
            super(itemView);
            nameTextView = itemView.findViewById(R.id.nameTextView);
            timeTextView = itemView.findViewById(R.id.timeTextView);
            descriptionText = itemView.findViewById(R.id.descriptionText);
            effectNameTextView = itemView.findViewById(R.id.effectNameTextView);
            enabledSwitch = itemView.findViewById(R.id.statusSwitch);
            deleteButton = itemView.findViewById(R.id.deleteButton);
        }
    }
}
