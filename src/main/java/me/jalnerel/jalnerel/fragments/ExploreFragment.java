/*
 * Shows explore content as a vertical list of sections, each holding a horizontal row of cards,
 * filtered by a chip group of device names. The sections load once in onCreateView. applyFilters
 * rebuilds filteredSections from them on every chip change, and the vertical adapter reads that
 * list, so it must be rebuilt before notifyDataSetChanged. Each row binds its own horizontal
 * adapter to one section's items. Tapping a card passes the items, the position and the section
 * title to the host activity when that activity implements the card listener.
 */
package me.jalnerel.jalnerel.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import me.jalnerel.jalnerel.R;
import me.jalnerel.jalnerel.customui.ExploreCardView;
import me.jalnerel.jalnerel.listeners.MainActivityDelegate;
import me.jalnerel.jalnerel.models.ExploreItem;
import me.jalnerel.jalnerel.models.ExploreSection;
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers;

public class ExploreFragment extends ServiceBoundFragment implements MainActivityDelegate {

    public static String TAG = "ExploreFragment";

    private RecyclerView verticalRecyclerView;
    private ChipGroup filterChipGroup;
    private VerticalRecyclerViewAdapter adapter;
    private List<ExploreSection> sections;
    /**
     * Cleared and refilled in place by applyFilters, and read by the vertical adapter for both its
     * count and its rows.
     */
    private ArrayList<ExploreSection> filteredSections = new ArrayList<>();
    /**
     * Maps each chip's view id to the string resource for a device name. Only chips listed here
     * can match an item's devices, and the match uses the localized string.
     */
    private static final HashMap<Integer, Integer> FILTER_CHIP_NAME_MAP = new HashMap<Integer, Integer>() {
        {
            put(R.id.lines, R.string.lines);
            put(R.id.essentials, R.string.essentials);
            put(R.id.elements, R.string.elements);
            put(R.id.shapes, R.string.shapes);
            put(R.id.canvas, R.string.canvas);
            put(R.id.lightPanel, R.string.lightPanels);
            put(R.id.rhythm, R.string.rhythm);
            put(R.id.remote, R.string.jalnerelRemote);
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_explore, container, false);
        filterChipGroup = view.findViewById(R.id.filterGroup);
        // Every child of the group is cast to Chip, so the layout may hold only chips there. Any
        // check change refilters the list.
        for (int i = 0; i < filterChipGroup.getChildCount(); i++) {
            ((Chip)filterChipGroup.getChildAt(i))
                    .setOnCheckedChangeListener((buttonView, isChecked) -> applyFilters());
        }
        adapter = new VerticalRecyclerViewAdapter();
        verticalRecyclerView = view.findViewById(R.id.verticalRecyclerView);
        verticalRecyclerView.setAdapter(adapter);
        verticalRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // Runs after the adapter is attached so that the notify inside applyFilters reaches it.
        loadExploreSections();

        return view;
    }

    /**
     * With no chip checked, every section keeps all its items. Otherwise an item stays only if one
     * of its device names equals the name of a checked chip, and items with null devices are
     * dropped. For example, with only the lines chip checked, an item listing
     * getString(R.string.lines) is kept. Sections left empty are omitted.
     */
    private void applyFilters() {
        filteredSections.clear();
        List<Integer> filterChipIds = filterChipGroup.getCheckedChipIds();
        boolean allFilters = filterChipIds.isEmpty();
        List<String> filterChipNames = FILTER_CHIP_NAME_MAP.entrySet().stream()
                .filter(map -> filterChipIds.contains(map.getKey()))
                .map(map -> getString(map.getValue()))
                .collect(Collectors.toList());

        for (ExploreSection section : sections) {
            // The copy receives the kept items below; only copies with at least one item reach
            // filteredSections.
            ExploreSection newSection = new ExploreSection(section);
            if (allFilters) {
                newSection.getItems().addAll(section.getItems());
            } else {
                List<ExploreItem> filteredExploreItems = section.getItems().stream()
                        .filter(item -> item.getDevices() != null &&
                                item.getDevices().stream().anyMatch(filterChipNames::contains))
                        .collect(Collectors.toList());
                newSection.getItems().addAll(filteredExploreItems);
            }
            if (newSection.getItems().size() > 0) {
                filteredSections.add(newSection);
            }
        }

        // The null checks cover a call made before the list view or its adapter has been set up.
        if (verticalRecyclerView != null && verticalRecyclerView.getAdapter() != null) {
            verticalRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    public class VerticalRecyclerViewAdapter extends RecyclerView.Adapter<VerticalRecyclerViewAdapter.VerticalViewHolder> {

        public VerticalViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new VerticalViewHolder(View.inflate(getContext(), R.layout.cell_explore_side_scroll, null));
        }

        public void onBindViewHolder(VerticalViewHolder viewHolder, int i) {
            viewHolder.title.setText(filteredSections.get(i).getTitle());
            viewHolder.description.setText(filteredSections.get(i).getDescription());
            // The inner adapter is given this section's items and title, then set again on the
            // row's list, which makes it reload the new items.
            viewHolder.adapter.setItems(filteredSections.get(i).getItems(), filteredSections.get(i).getTitle());
            viewHolder.horizontalRecyclerView.setAdapter(viewHolder.adapter);
            viewHolder.horizontalRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        }

        @Override
        public int getItemCount() {
            return filteredSections.size();
        }

        public class VerticalViewHolder extends RecyclerView.ViewHolder {

            private TextView title;
            private TextView description;
            private RecyclerView horizontalRecyclerView;
            private HorizontalRecyclerViewAdapter adapter;

            public VerticalViewHolder(View view) {
                super(view);

                title = view.findViewById(R.id.title);
                description = view.findViewById(R.id.description);
                // The inner horizontal list uses the verticalRecyclerView id inside the cell
                // layout, separate from the fragment's outer list.
                horizontalRecyclerView = view.findViewById(R.id.verticalRecyclerView);
                adapter = new HorizontalRecyclerViewAdapter();
            }
        }
    }

    public class HorizontalRecyclerViewAdapter extends RecyclerView.Adapter<HorizontalRecyclerViewAdapter.HorizontalViewHolder> {

        private List<ExploreItem> items;
        private String section;

        /**
         * Does not notify by itself; the outer onBindViewHolder sets the adapter again right
         * after, and that reload shows the items.
         */
        public void setItems(List<ExploreItem> items, String section) {
            this.items = items;
            this.section = section;
        }

        @Override
        public HorizontalViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

            return new HorizontalViewHolder(View.inflate(getContext(), R.layout.cell_explore_card_small, null), i);
        }

        /**
         * Returning the position as the view type gives each position its own type.
         * onCreateViewHolder then receives the position as i, so a holder is reused only at the
         * same position.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public void onBindViewHolder(HorizontalViewHolder viewHolder, int position) {
            viewHolder.text.setText(items.get(position).getTitle());

            Glide.with(getActivity())
                    .load(items.get(position).getImageResID())
                    .centerCrop()
                    .into(viewHolder.image);
            viewHolder.image.setContentDescription(items.get(position).getTitle());

            // The date is shown only in the section titled with the betaTitle string, and only for
            // items that have a date.
            if (section.equals(getString(R.string.betaTitle)) && items.get(position).getDate() != null) {
                viewHolder.date.setVisibility(View.VISIBLE);
                viewHolder.date.setText(items.get(position).getDate());
            }

            // handle viewed state
            if (getContext() != null && items.get(position).getTitle() != null) {
                // The completed icon is shown only for tutorials that SharedPreferenceHelpers
                // records as viewed under the item's title.
                if (items.get(position).getType() == ExploreItem.ItemType.TUTORIAL
                        && SharedPreferenceHelpers.getViewedTutorial(getContext(), items.get(position).getTitle())) {
                    viewHolder.completed.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.completed.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class HorizontalViewHolder extends RecyclerView.ViewHolder {

            private ImageView image;
            private TextView text;
            private TextView date;
            private ImageView completed;

            /**
             * position equals the adapter position because of getItemViewType. The click listener
             * captures it at creation but reads items and section at click time.
             */
            public HorizontalViewHolder(View view, int position) {
                super(view);

                image = view.findViewById(R.id.image);
                image.setClipToOutline(true);
                // Opens the Explore card for this item
                image.setOnClickListener(view1 -> {
                    if (getActivity() instanceof ExploreCardView.ExploreCardViewContainerListener) {
                        ExploreCardView.ExploreCardViewContainerListener listener = (ExploreCardView.ExploreCardViewContainerListener)getActivity();
                        listener.openExploreCardViewWithItems(items, position, section);
                    }
                });
                text = view.findViewById(R.id.text);
                date = view.findViewById(R.id.date);
                completed = view.findViewById(R.id.completedIcon);
            }
        }
    }


    /**
     * Loads the sections and filters them at once. On OutOfMemoryError the method calls itself
     * again to retry the load.
     */
    private void loadExploreSections() {
        try {
            this.sections = ExploreSection.loadExploreSections(requireContext());
            applyFilters();
        } catch (OutOfMemoryError e){
            loadExploreSections();
        }
    }

    @Override
    public void setScroll(int scroll) {
        // This is implemented as part of MainActivityDelegate but not needed in this class
    }

    @Override
    public int getPosition() {
        // Returns the fixed value 2 required by MainActivityDelegate.
        return 2;
    }
}
