/*
 * Shows a dismissible, horizontally paging carousel of explore cards, with a title and a row of
 * position dots under it. setItems fills the one items list that both the card adapter and the dot
 * adapter read, and sets currentPosition. Swiping the carousel updates currentPosition and redraws
 * the dots, so the two stay in step. Each card's look and buttons are chosen first by its
 * ExploreItem.ItemType and then by comparing its title with string resources. Button taps call
 * back into the hosting context, which must implement ExploreHowToListener and
 * ThreadExploreListener, or they start activities, open web pages or show dialogs.
 */
package me.jalnerel.jalnerel.customui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import me.jalnerel.jalnerel.JalnerelApplication;
import me.jalnerel.jalnerel.R;
import me.jalnerel.jalnerel.activities.CircadianSettingActivity;
import me.jalnerel.jalnerel.activities.ExploreBetaActivity;
import me.jalnerel.jalnerel.dialogfragments.ProductCardFragment;
import me.jalnerel.jalnerel.models.Accessory;
import me.jalnerel.jalnerel.models.ExploreItem;
import me.jalnerel.jalnerel.models.ExploreProductItem;
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder;
import me.jalnerel.jalnerel.models.dao.HomeDAO;
import me.jalnerel.jalnerel.nanoleafclient.requestmodels.GetGeoLocationRequest;
import me.jalnerel.jalnerel.utilities.ActivityHelpersKt;
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers;
import me.jalnerel.jalnerel.utilities.dashboard.DeviceSetting;
import me.jalnerel.jalnerel.utilities.dashboard.FirmwareUpdatesActivity;

public class ExploreCardView extends ConstraintLayout {

    /**
     * Log tag used by the integration card's button handler.
     */
    private static final String TAG = "ExploreCardView";

    /**
     * configureDevices shows the all-products label, not a joined list of names, when a card's
     * device list has exactly this many entries.
     */
    private static final int DEVICE_COUNT = 7;

    /**
     * Read by buildUrlWebLink when a product manual button is tapped, to pick the region part of
     * the path. It must be set through the setter before a manual button for shapes, canvas, light
     * panels or remote is tapped.
     */
    private GetGeoLocationRequest mGeoLocationRequest;

    /**
     * The one backing list for both adapters. It is final so both adapters always see the same
     * instance, and setItems clears and refills it rather than replacing it.
     */
    private final List<ExploreItem> items = new ArrayList<>();

    private TextView titleTextView;
    /**
     * The outer card carousel. Inner methods take parameters with the same name, which is why the
     * touch listener qualifies it with ExploreCardView.this.
     */
    private RecyclerView recyclerView;

    /**
     * Index of the card drawn with a filled dot. It is written by setItems and by the carousel
     * scroll listener, and read by IndicatorViewAdapter when it binds.
     */
    private int currentPosition;

    /**
     * Assigned inside initializeView. setItems and the scroll listener call notifyDataSetChanged
     * on it so the dots follow the current card.
     */
    private IndicatorViewAdapter indicatorAdapter;

    /**
     * Both listeners are taken from the context in the constructor and are never null once
     * construction succeeds.
     */
    private final ExploreHowToListener listener;
    private final ThreadExploreListener threadExploreListener;

    public void setGeoLocationRequest(GetGeoLocationRequest geoLocationRequest) {
        mGeoLocationRequest = geoLocationRequest;
    }

    public GetGeoLocationRequest getGeoLocationRequest() { return mGeoLocationRequest;}

    /**
     * Copies the caller's entries into the view's own list, so later changes to the caller's list
     * show only after another call. Both adapters are notified before the scroll so the layout
     * manager knows the new count. For example, three items with position 1 land on the second
     * card with the second dot filled. The title text is replaced on every call.
     */
    public void setItems(List<ExploreItem> items, int position, String title) {
        this.items.clear();
        this.items.addAll(items);

        // Notified before scrolling, because scrollToPosition on a stale adapter could target a
        // position the old count does not contain.
        recyclerView.getAdapter().notifyDataSetChanged();
        recyclerView.getLayoutManager().scrollToPosition(position);
        // Set before the dot refresh below, so the dots bind with the new index and not the one
        // left over from the previous list.
        currentPosition = position;
        indicatorAdapter.notifyDataSetChanged();

        titleTextView.setText(title);
    }

    /**
     * Delegates to the two-argument form with no attributes.
     */
    public ExploreCardView(Context context) {
        this(context, null);
    }

    /**
     * Delegates to the three-argument form with a default style attribute of 0.
     */
    public ExploreCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The instanceof checks are made on the context object itself. The view therefore has to be
     * built with a context that implements both interfaces, and a wrapper around such an activity
     * fails with a ClassCastException. The interface checked first raises its error first.
     */
    public ExploreCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (getContext() instanceof ExploreHowToListener) {
            listener = (ExploreHowToListener) getContext();
        } else {
            throw new ClassCastException(getContext().toString() + " must implement ExploreHowToListener");
        }

        if (getContext() instanceof ThreadExploreListener) {
            threadExploreListener = (ThreadExploreListener) getContext();
        } else {
            throw new ClassCastException(getContext().toString() + " must implement EnableThreadListener");
        }

        // Runs after both final listener fields are assigned, so cards bound later can call back
        // into them.
        initializeView();
    }

    private void initializeView() {
        // Inflates with attachToRoot true, so the layout's children become children of this view
        // and the findViewById calls below find them.
        LayoutInflater.from(getContext()).inflate(R.layout.component_explore_cards, this, true);

        View closeX = findViewById(R.id.closeX);

        // Looked up before any card is bound, so it finds the header title and not a card's own
        // view that uses the same id.
        titleTextView = findViewById(R.id.title);

        // Only hides this view. The items list and currentPosition are kept as they are.
        closeX.setOnClickListener(view -> setVisibility(GONE));

        ExploreCardViewAdapter exploreCardViewAdapter = new ExploreCardViewAdapter();

        recyclerView = findViewById(R.id.gallery);
        recyclerView.setAdapter(exploreCardViewAdapter);
        // A horizontal list with a PagerSnapHelper makes each fling settle on exactly one card,
        // like a pager.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        SnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // findFirstCompletelyVisibleItemPosition returns -1 (RecyclerView.NO_POSITION)
                // while a swipe leaves no card fully on screen. The previous index is then kept,
                // so the filled dot does not flicker. For example, halfway between cards 2 and 3
                // it stays at 2 until card 3 is fully shown.
                int visiblePosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                currentPosition = visiblePosition < 0 ? currentPosition : visiblePosition;
                // Redraws every dot on each scroll callback. That is cheap because there is one
                // dot per card.
                indicatorAdapter.notifyDataSetChanged();
            }
        });

        RecyclerView indicatorLayout = findViewById(R.id.indicatorLayout);
        // The adapter is stored in the field in the same statement, so setItems and the scroll
        // listener can notify it later.
        indicatorLayout.setAdapter(indicatorAdapter = new IndicatorViewAdapter());
        indicatorLayout.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
    }

    /**
     * Sets up to handle specific touch interactions on recycler view items that we want to have
     * scrolling in the recycler view behavior. This allows it to be scrollable in the main
     * Explore cards recyclerview while being scrollable internally.
     */
    public void setUpListenersForScroll(RecyclerView recyclerView) {
        // The touch listener goes on the inner list passed in, but it acts on the outer carousel.
        // On ACTION_DOWN the carousel is told not to intercept, so a horizontal drag moves the
        // inner list and does not page the cards. On ACTION_UP interception is allowed again.
        // Other actions leave the setting unchanged. Each call replaces any touch listener already
        // on the inner list.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Allowing for the items to scroll within itself
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Refers to the carousel field and not to the parameter, which has the
                        // same name.
                        ExploreCardView.this.recyclerView.requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        ExploreCardView.this.recyclerView.requestDisallowInterceptTouchEvent(false);
                        break;
                }
                // Returns false so the inner RecyclerView still gets and handles the event itself.
                return false;
            }
        });
    }

    /**
     * Opens a browser window to the Canvas webpage.
     */
    public void startCanvasWebpage() {
        if (getContext() != null) {
            Uri webpage = Uri.parse("https://vendor.example/en/consumer-led-lighting/products/smarter-series/canvas/?utm_source=android-app");
            // An ACTION_VIEW intent with a fixed web address, handed to whatever app handles web
            // links.
            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
            getContext().startActivity(intent);
        }
    }

    /**
     * If there's only a single canvas, opens the device settings for that particular canvas,
     * otherwise opens an alert dialog that prompts the user to select a canvas before opening its
     * respective device settings.
     */
    public void loadCanvasSelectorView(List<Accessory> canvases) {
        // The names array is filled in the same order as canvases, so an index into one is an
        // index into the other.
        CharSequence[] canvasNames = new CharSequence[canvases.size()];

        int i = 0;
        for (Accessory canvas : canvases) {
            canvasNames[i++] = canvas.getName();
        }

        // The counter equals the list size once the loop ends. Exactly one canvas opens its
        // settings at once. Any other count, including zero, takes the dialog branch.
        if (i == 1) {
            Accessory selectedCanvas = canvases.get(0);
            // The device settings screen gets the chosen accessory's UUID under the extra key
            // ACCESSORY_UUID_TAG, the same key the dialog branch uses.
            Intent intent = ActivityHelpersKt.intentTo(DeviceSetting.INSTANCE);
            intent.putExtra("ACCESSORY_UUID_TAG", selectedCanvas.getUuid());
            getContext().startActivity(intent);
        } else {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
            dialogBuilder.setTitle(getContext().getString(R.string.deviceSelection));
            // Row 0 starts checked and the row listener is null, so tapping a row only moves the
            // check. Nothing opens until the positive button is pressed.
            dialogBuilder.setSingleChoiceItems(canvasNames, 0, null);

            DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The dialog is dismissed first. Its list view is still reachable through the
                    // dialog object afterwards, so the checked row can be read.
                    dialog.dismiss();

                    ListView lv = ((AlertDialog) dialog).getListView();
                    // Maps the checked row back to an accessory by index. For example, with
                    // canvases A, B and C and row B checked, this returns 1 and canvases.get(1) is
                    // B.
                    int checkedItem = lv.getCheckedItemPosition();

                    Accessory selectedCanvas = canvases.get(checkedItem);
                    Intent intent = ActivityHelpersKt.intentTo(DeviceSetting.INSTANCE);
                    intent.putExtra("ACCESSORY_UUID_TAG", selectedCanvas.getUuid());
                    getContext().startActivity(intent);
                }
            };

            // Only the positive button opens settings. With no negative button set, dismissing the
            // dialog in any other way does nothing.
            dialogBuilder.setPositiveButton(R.string.configure, dialogListener);
            dialogBuilder.show();
        }
    }

    public void configureColorSceneCard(){
    }

    /**
     * Card adapter for the carousel. getItemViewType returns each item's ItemType value, and
     * onCreateViewHolder compares that value with the types it knows to pick a layout.
     */
    public class ExploreCardViewAdapter extends RecyclerView.Adapter<ExploreCardViewAdapter.ExploreCardViewHolder> {

        @NonNull
        @Override
        public ExploreCardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // PRODUCT gets the subclass holder with the extra lists. The three thread-related
            // types get their own layouts with the base holder. Every other type shares the
            // generic card layout.
            if (viewType == ExploreItem.ItemType.PRODUCT.getValue()) {
                return new ExploreProductCardViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.cell_explore_product_card, parent, false));
            } else if (viewType == ExploreItem.ItemType.THREAD_UPDATE.getValue()) {
                return new ExploreCardViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.cell_thread_update_explore_card, parent, false));
            } else if (viewType == ExploreItem.ItemType.THREAD_UPDATE_DETAILS.getValue()) {
                return new ExploreCardViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.cell_thread_update_detail_explore_card, parent, false));
            } else if (viewType == ExploreItem.ItemType.ENABLE_THREAD_DISABLE_REMOTE.getValue()) {
                return new ExploreCardViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.cell_enable_thread_disable_remote_explore_card, parent, false));
            } else {
                return new ExploreCardViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.cell_explore_card, parent, false));
            }
        }

        /**
         * Holder for product cards. Besides the base views it holds two horizontal inner lists and
         * a specs text, which are filled in onBindViewHolder.
         */
        public class ExploreProductCardViewHolder extends ExploreCardViewHolder {

            private View toolsContainer;
            private RecyclerView toolsRecyclerView;
            private RecyclerView insideRecyclerView;
            private TextView productSpecs;

            public ExploreProductCardViewHolder(View itemView) {
                super(itemView);

                toolsContainer = itemView.findViewById(R.id.toolsContainer);
                toolsRecyclerView = itemView.findViewById(R.id.toolsRecyclerView);
                insideRecyclerView = itemView.findViewById(R.id.insideRecyclerView);
                productSpecs = itemView.findViewById(R.id.productSpecs);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull ExploreCardViewHolder holder, int position) {
            // Set before any configure call, because those methods read item for titles, content
            // descriptions and click handling.
            holder.item = items.get(position);

            // Sorts calls by type. THREAD_UPDATE gets only a description and a title.
            // THREAD_UPDATE_DETAILS gets a button and a title. ENABLE_THREAD_DISABLE_REMOTE gets
            // an image, a button, a description and a title. All other types also get the devices
            // line.
            if (holder.item.getType() != ExploreItem.ItemType.THREAD_UPDATE_DETAILS && holder.item.getType() != ExploreItem.ItemType.THREAD_UPDATE) {
                holder.configureImage(holder.item.getImageResID(), holder.item.getType());
                if (holder.item.getType() != ExploreItem.ItemType.ENABLE_THREAD_DISABLE_REMOTE) {
                    holder.configureDevices(holder.item.getDevices(), holder.item.getType());
                }
            }

            // THREAD_UPDATE cards skip button setup entirely. Every other type goes through
            // configureButton.
            if (holder.item.getType() != ExploreItem.ItemType.THREAD_UPDATE) {
                holder.configureButton(holder.item.getType());
            }
            // THREAD_UPDATE_DETAILS cards skip the description. Every other type goes through
            // configureDescription.
            if (holder.item.getType() != ExploreItem.ItemType.THREAD_UPDATE_DETAILS) {
                holder.configureDescription(holder.item.getDescription(), holder.item.getHtmlDescription(), holder.item.getType());
            }

            holder.configureTitle(holder.item.getTitle(), holder.item.getType());

            // ADD or REMOVE COMPLETED CHECKMARK
            if (holder.completed != null) {
                if (items.get(position).getTitle() != null) {
                    // The checkmark shows only for TUTORIAL cards whose title is stored as viewed
                    // in shared preferences. Any other type, or an unviewed tutorial, hides it. A
                    // null title leaves the icon as it was.
                    if (items.get(position).getType() == ExploreItem.ItemType.TUTORIAL && SharedPreferenceHelpers.getViewedTutorial(getContext(), items.get(position).getTitle())) {
                        holder.completed.setVisibility(View.VISIBLE);
                    } else {
                        holder.completed.setVisibility(View.GONE);
                    }
                }
            }

            //Configure the list views if ProductCard
            if (holder instanceof ExploreProductCardViewHolder) {


                // The cast relies on the view type. A product holder is only created for PRODUCT
                // items, and those items are expected to be ExploreProductItem.
                ExploreProductItem exploreProductItem = (ExploreProductItem) holder.item;
                ExploreProductCardViewHolder productHolder = (ExploreProductCardViewHolder) holder;

                // Each bind makes a new adapter and layout manager for both inner lists. The tools
                // list passes null for the divider index and the inside list passes the item's
                // own.
                productHolder.toolsRecyclerView.setAdapter(new ProductCardFragment.ProductListsAdapter(
                        exploreProductItem.getToolsStrings(), exploreProductItem.getToolsImageIds(), null));
                productHolder.toolsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                // Lets this inner list scroll sideways without the outer carousel taking over the
                // drag.
                setUpListenersForScroll(productHolder.toolsRecyclerView);

                productHolder.insideRecyclerView.setAdapter(new ProductCardFragment.ProductListsAdapter(
                        exploreProductItem.getInsideStrings(), exploreProductItem.getInsideImageIds(), exploreProductItem.getDividerIndex()));
                productHolder.insideRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                setUpListenersForScroll(productHolder.insideRecyclerView);

                productHolder.productSpecs.setText(((ExploreProductItem) holder.item).getProductSpecs());
            }
        }

        @Override
        public int getItemCount() {
            // Both adapters return the size of the same list, so there is always one dot per card.
            return items.size();
        }

        /**
         * Base holder. Views that a layout lacks come back null from findViewById, and
         * onBindViewHolder only calls the configure methods that the item's type needs.
         */
        public class ExploreCardViewHolder extends RecyclerView.ViewHolder {

            private ExploreItem item;
            private ImageView image, completed;
            private TextView devices, title, description, blackButton, greenButton;

            public ExploreCardViewHolder(View itemView) {
                super(itemView);

                // Clips the card's content to its outline, so images follow the shape of the card
                // background.
                itemView.setClipToOutline(true);

                image = itemView.findViewById(R.id.image);
                devices = itemView.findViewById(R.id.devices);
                title = itemView.findViewById(R.id.title);
                description = itemView.findViewById(R.id.description);
                blackButton = itemView.findViewById(R.id.blackButton);
                greenButton = itemView.findViewById(R.id.greenButton);
                completed = itemView.findViewById(R.id.completedIcon);
            }

            /**
             * A resource id of 0 means no image and hides the view. Any other id is loaded through
             * Glide with center cropping, which fills the frame and trims the overflow.
             */
            public void configureImage(int resId, ExploreItem.ItemType type) {
                if (resId == 0) {
                    image.setVisibility(GONE);
                } else {
                    image.setVisibility(VISIBLE);
                    Glide.with(getContext()).load(resId).centerCrop().into(image);
                }
            }

            /**
             * PRODUCT cards leave the devices view untouched. For other types, a list of exactly
             * DEVICE_COUNT entries shows the all-products string. One entry shows that name
             * followed by " Only", and any other size joins the names with ", ". For example,
             * ["A","B","C"] gives "A, B, C" and ["A"] gives "A Only". Sizes other than
             * DEVICE_COUNT need at least one entry because of get(0).
             */
            public void configureDevices(List<String> deviceList, ExploreItem.ItemType type) {
                String devicesString;
                if (type != ExploreItem.ItemType.PRODUCT) {
                    devices.setVisibility(VISIBLE);
                    if (deviceList.size() == DEVICE_COUNT) {
                        devices.setText(getContext().getString(R.string.allProducts));
                        devices.setContentDescription(item.getTitle());
                    } else {
                        devicesString = deviceList.get(0);
                        if (deviceList.size() == 1) {
                            // A single name returns early, so it is not joined again below.
                            devicesString = devicesString.concat(" Only");
                            devices.setText(devicesString);

                            devices.setContentDescription(item.getTitle());
                            return;
                        }
                        // Starts at index 1 because entry 0 already seeds the string.
                        for (int i = 1; i < deviceList.size(); i++) {
                            devicesString = devicesString.concat(", " + deviceList.get(i));
                        }


                        devices.setText(devicesString);
                        // Whatever the label text, the card title becomes the content description
                        // for accessibility.
                        devices.setContentDescription(item.getTitle());
                    }
                }

            }

            public void configureTitle(String titleString, ExploreItem.ItemType type) {

                // A null title hides the view, and any non-null title, even an empty one, is
                // shown.
                if (titleString == null) {
                    title.setVisibility(GONE);
                } else {
                    title.setVisibility(VISIBLE);
                    title.setText(titleString);
                }
            }

            /**
             * A plain description wins over the HTML one. Both null hides the view. Only HTML
             * shows the styled text. A plain description is hidden on PRODUCT cards and shown on
             * every other type.
             */
            public void configureDescription(String descriptionString, Spanned htmlDescription, ExploreItem.ItemType type) {
                if (descriptionString == null) {
                    if (htmlDescription == null) {
                        description.setVisibility(View.GONE);
                        description.setMovementMethod(new ScrollingMovementMethod());
                    } else {
                        description.setVisibility(View.VISIBLE);
                        description.setText(htmlDescription);
                    }
                } else if (type == ExploreItem.ItemType.PRODUCT) {
                    description.setVisibility(GONE);

                } else {
                    description.setVisibility(VISIBLE);
                    description.setText(descriptionString);

                }
            }

            public void configureButton(ExploreItem.ItemType type) {
                // Holders of the shared generic layout are reused across types. Each branch
                // therefore sets both buttons' visibility again, so a recycled card does not keep
                // buttons from its last item.
                switch (type) {
                    case TUTORIAL:
                        configureButtonTutorial();
                        break;
                    case FEATURE:
                        configureButtonFeature();
                        break;
                    case PRODUCT:
                        configureButtonProduct();
                        break;
                    case INTEGRATION:
                        configureButtonIntegration();
                        break;
                    case BETA:
                        configureButtonBeta();
                        break;
                    case THREAD_UPDATE_DETAILS:
                        configureButtonThreadUpdateDetails();
                        break;
                    case ENABLE_THREAD_DISABLE_REMOTE:
                        configureButtonEnableThreadDisableRemote();
                        break;
                    case SMARTER_PARTNER:
                        configureButtonSmarterPartner();
                        break;
                    // Types with no case of their own show only the black button labelled
                    // continue.
                    default:
                        greenButton.setVisibility(GONE);
                        blackButton.setVisibility(VISIBLE);
                        blackButton.setText(R.string.continueButton);
                        blackButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        });
                        break;
                }
            }

            /**
             * The green yes button calls enableThread on the host. The black learn-more button
             * gets dark grey text. Both buttons end up visible.
             */
            private void configureButtonEnableThreadDisableRemote() {
                greenButton.setText(R.string.yes);
                greenButton.setContentDescription(item.getTitle());
                blackButton.setText(R.string.learnMore);
                blackButton.setTextColor(getResources().getColor(R.color.jalnerelDarkGrey));
                blackButton.setContentDescription(item.getTitle());

                blackButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {


                    }
                });

                greenButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        threadExploreListener.enableThread();
                    }
                });

                blackButton.setVisibility(VISIBLE);
                greenButton.setVisibility(VISIBLE);
            }

            /**
             * The green button is relabelled settings, given a dark grey background, and calls
             * launchSettings on the host. The black learn-more button opens a fixed web page
             * through ACTION_VIEW.
             */
            private void configureButtonThreadUpdateDetails() {
                greenButton.setText(R.string.settings);
                greenButton.setContentDescription(item.getTitle());
                greenButton.setBackgroundResource(R.drawable.rounded_dark_grey_background);
                greenButton.setOnClickListener(view -> threadExploreListener.launchSettings());

                blackButton.setText(R.string.learnMore);
                blackButton.setTextColor(getResources().getColor(R.color.jalnerelDarkGrey));
                blackButton.setContentDescription(item.getTitle());
                blackButton.setOnClickListener(view -> getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/en-CA/integration-hub/thread/"))));

                blackButton.setVisibility(VISIBLE);
                greenButton.setVisibility(VISIBLE);
            }

            /**
             * Only the green start button shows. On a tap, the title is matched against four
             * string resources to log a matching analytics event. Any title, matched or not, is
             * then passed to startTutorial on the host.
             */
            private void configureButtonTutorial() {
                blackButton.setVisibility(GONE);
                greenButton.setVisibility(VISIBLE);
                greenButton.setText(R.string.auroraTutorialStartButtonText);
                greenButton.setContentDescription(item.getTitle());
                greenButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Titles are compared when the button is tapped, using the current
                        // locale's strings, so they must match the resource text exactly.
                        if (item.getTitle().equals(getContext().getString(R.string.dashboardTitleHowTo))) {
                            JalnerelApplication.mLoggingInstance.sendFirebaseEvent("TUTORIAL", "navigate_your_dashboard_started");
                        } else if (item.getTitle().equals(getContext().getString(R.string.scenesTitleHowTo))) {
                            JalnerelApplication.mLoggingInstance.sendFirebaseEvent("TUTORIAL", "create_scenes_started");
                        } else if (item.getTitle().equals(getContext().getString(R.string.basicDescriptionHowTo))) {
                            JalnerelApplication.mLoggingInstance.sendFirebaseEvent("TUTORIAL", "basic_lighting_started");
                        } else if (item.getTitle().equals(getContext().getString(R.string.paletteTitleHowTo))) {
                            JalnerelApplication.mLoggingInstance.sendFirebaseEvent("TUTORIAL", "create_palettes_started");
                        }

                        listener.startTutorial(item.getTitle());
                    }
                });
            }

            /**
             * The canvas list is read once at bind time and kept by the click handler.
             * Touch-gesture and ambient cards with at least one canvas get a configure button that
             * opens the canvas selector. Circadian and color-scene cards get either update-now or
             * configure. Everything else gets learn more. A touch-gesture card with no canvas
             * therefore falls through to learn more and opens the canvas web page.
             */
            private void configureButtonFeature() {
                List<Accessory> canvasDevices = HomeDAO.canvasForCurrentHome();
                // Both conditions must hold. A matching title with an empty canvas list goes on to
                // the later branches.
                if ((item.getTitle().equals(getContext().getString(R.string.touchGestrues)) || item.getTitle().equals(getContext().getString(R.string.ambientTitleFeatures))) && canvasDevices.size() != 0) {
                    blackButton.setText(R.string.configure);
                    blackButton.setContentDescription(item.getTitle());
                    blackButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            if(item.getTitle().equals(getContext().getString(R.string.touchGestrues))) {
                                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("EXPLORE", "touch_gestures");
                            } else {
                                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("EXPLORE", "auto_brightness");
                            }

                            // Opens settings at once for one canvas, or a chooser for several.
                            loadCanvasSelectorView(canvasDevices);
                        }
                    });
                    blackButton.setVisibility(VISIBLE);
                    greenButton.setVisibility(GONE);
                } else if (item.getTitle().equals(getContext().getString(R.string.circadian_lighting))) {
                    // Checked at bind time. When updates are pending, only the green button, which
                    // opens the firmware updates screen, is shown in place of configure.
                    if (AccessoryRealmFinder.hasFirmwareUpdatesForEssentials()) {
                        // check for essential firmware update
                        greenButton.setText(R.string.updateNow);
                        greenButton.setContentDescription(item.getTitle());
                        greenButton.setOnClickListener(v -> {
                            Intent i = ActivityHelpersKt.intentTo(FirmwareUpdatesActivity.INSTANCE);
                            getContext().startActivity(i);
                        });
                        blackButton.setVisibility(GONE);
                        greenButton.setVisibility(VISIBLE);
                    } else {
                        blackButton.setText(R.string.configure);
                        blackButton.setContentDescription(item.getTitle());
                        blackButton.setOnClickListener(v -> {
                            // Opens the circadian settings screen with an explicit intent to that
                            // activity.
                            Intent intent = new Intent(getContext(), CircadianSettingActivity.class);
                            getContext().startActivity(intent);
                        });
                        blackButton.setVisibility(VISIBLE);
                        greenButton.setVisibility(GONE);
                    }
                } else if (item.getTitle().equals(getContext().getString(R.string.colorScenes))) {
                    // Same firmware check as the circadian card. The configure button below is
                    // shown when no update is pending.
                    if (AccessoryRealmFinder.hasFirmwareUpdatesForEssentials()) {
                        greenButton.setText(R.string.updateNow);
                        greenButton.setContentDescription(item.getTitle());
                        greenButton.setOnClickListener(v -> {
                            Intent i = ActivityHelpersKt.intentTo(FirmwareUpdatesActivity.INSTANCE);
                            getContext().startActivity(i);
                        });
                        blackButton.setVisibility(GONE);
                        greenButton.setVisibility(VISIBLE);
                    } else {
                        blackButton.setText(R.string.configure);
                        blackButton.setContentDescription(item.getTitle());
                        blackButton.setOnClickListener(v -> {
                        });
                        blackButton.setVisibility(VISIBLE);
                        greenButton.setVisibility(GONE);
                    }
                }
                else {
                    blackButton.setText(R.string.learnMore);
                    blackButton.setContentDescription(item.getTitle());
                    blackButton.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // The seamless-setup title opens its help article and returns early,
                            // so it skips the general event and the canvas page below.
                            if (item.getTitle().equals(getContext().getString(R.string.google_seamless_setup))) {
                                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("EXPLORE", "google_seamless_setup");
                                Uri webpage = Uri.parse("https://help.vendor.example/hc/en-us/articles/360055616854-How-to-connect-a-Google-Nest-device-to-your-lights-with-Seamless-Setup-");
                                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                                getContext().startActivity(intent);
                                return;
                            }

                            // Picks the analytics event by title. Any title not listed logs
                            // touch_buttons. Every path here then opens the canvas web page.
                            if (item.getTitle().equals(getContext().getString(R.string.touchGestrues))) {
                                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("EXPLORE", "touch_gestures");
                            } else if(item.getTitle().equals(getContext().getString(R.string.ambientTitleFeatures))){
                                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("EXPLORE", "auto_brightness");
                            } else if (item.getTitle().equals(getContext().getString(R.string.layeredSceneTitleFeatures))) {
                                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("EXPLORE", "layered_scenes");
                            } else {
                                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("EXPLORE", "touch_buttons");
                            }

                            startCanvasWebpage();

                        }
                    });
                    blackButton.setVisibility(VISIBLE);
                    greenButton.setVisibility(GONE);
                }
            }

            /**
             * Maps the four product title strings to the path segment used in buildUrlWebLink.
             */
            private String getJalneRelLightName(String title) {
                if (title.equals(getContext().getString(R.string.jalnerelLightPanels))) {
                    return "light-panels";
                } else if (title.equals(getContext().getString(R.string.canvasName))) {
                    return "canvas";
                } else if (title.equals(getContext().getString(R.string.jalnerel_shapes))) {
                    return "shapes";
                } else if (title.equals(getContext().getString(R.string.jalnerelRemote))) {
                    return "remote";
                }
                return "";
            }

            /**
             * Builds the manual address as a fixed base, then en- and a region, then /products/,
             * the product segment and /get-started/. CA, US, GB, EU and AU are matched without
             * regard to case, and any other country code gives HK. For example, country us and the
             * canvas title give the path en-US/products/canvas/get-started/.
             */
            private String buildUrlWebLink(String title) {
                StringBuilder builder = new StringBuilder("https://vendor.example/");
                builder.append("en-");
                // The geo request is read when the button is tapped, not at bind time, so the
                // latest value set on this view applies.
                if (mGeoLocationRequest.getCountryCode().equalsIgnoreCase("CA")) {
                    builder.append("CA");
                } else if (mGeoLocationRequest.getCountryCode().equalsIgnoreCase("US")) {
                    builder.append("US");
                } else if (mGeoLocationRequest.getCountryCode().equalsIgnoreCase("GB")) {
                    builder.append("GB");
                } else if (mGeoLocationRequest.getCountryCode().equalsIgnoreCase("EU")) {
                    builder.append("EU");
                } else if (mGeoLocationRequest.getCountryCode().equalsIgnoreCase("AU")) {
                    builder.append("AU");
                } else {
                    builder.append("HK");
                }
                builder.append("/products/");
                builder.append(getJalneRelLightName(title));
                builder.append("/");
                builder.append("get-started");
                builder.append("/");
                return builder.toString();
            }

            /**
             * The black button opens a product manual and the green button always shows shop now.
             * For a known title, an event is logged on every bind and another event with a _manual
             * suffix on each tap. An unknown title hides the black button.
             */
            private void configureButtonProduct() {
                blackButton.setVisibility(VISIBLE);
                blackButton.setText(R.string.productManual);
                blackButton.setContentDescription(item.getTitle());
                // One intent per bind, given new data on each tap before it is started.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // A one-element array, so the anonymous click handlers can assign the parsed
                // address to a variable they capture. Java requires captured locals to be
                // effectively final.
                Uri[] webpage = new Uri[1];

                if (item.getTitle().equals(getContext().getString(R.string.jalnerel_shapes))) {
                    JalnerelApplication.mLoggingInstance.sendFirebaseEvent("EXPLORE", "jalnerel_ulp");
                    blackButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            webpage[0] = Uri.parse(buildUrlWebLink(getContext().getString(R.string.jalnerel_shapes)));
                            intent.setData(webpage[0]);
                            JalnerelApplication.mLoggingInstance.sendFirebaseEvent("EXPLORE", "jalnerel_ulp_manual");
                            getContext().startActivity(intent);
                        }
                    });

                } else if (item.getTitle().equals(getContext().getString(R.string.canvasName))) {
                    JalnerelApplication.mLoggingInstance.sendFirebaseEvent("EXPLORE", "jalnerel_canvas");
                    blackButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            webpage[0] = Uri.parse(buildUrlWebLink(getContext().getString(R.string.canvasName)));
                            intent.setData(webpage[0]);
                            JalnerelApplication.mLoggingInstance.sendFirebaseEvent("EXPLORE", "jalnerel_canvas_manual");
                            getContext().startActivity(intent);
                        }
                    });
                } else if (item.getTitle().equals(getContext().getString(R.string.jalnerelLightPanels))) {
                    JalnerelApplication.mLoggingInstance.sendFirebaseEvent("EXPLORE", "jalnerel_light_panels");
                    blackButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            webpage[0] = Uri.parse(buildUrlWebLink(getContext().getString(R.string.jalnerelLightPanels)));
                            intent.setData(webpage[0]);
                            JalnerelApplication.mLoggingInstance.sendFirebaseEvent("EXPLORE", "jalnerel_light_panels_manual");
                            getContext().startActivity(intent);
                        }
                    });
                } else if (item.getTitle().equals(getContext().getString(R.string.jalnerelRemote))) {
                    JalnerelApplication.mLoggingInstance.sendFirebaseEvent("EXPLORE", "jalnerel_remote");
                    blackButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            webpage[0] = Uri.parse(buildUrlWebLink(getContext().getString(R.string.jalnerelRemote)));
                            intent.setData(webpage[0]);
                            JalnerelApplication.mLoggingInstance.sendFirebaseEvent("EXPLORE", "jalnerel_remote_manual");
                            getContext().startActivity(intent);
                        }
                    });
                } else if (item.getTitle().equals(getContext().getString(R.string.jalnerelRhythm))) {
                    JalnerelApplication.mLoggingInstance.sendFirebaseEvent("EXPLORE", "jalnerel_rhythm");
                    blackButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // These three titles open fixed addresses and do not go through
                            // buildUrlWebLink, so they ignore the geo request.
                            webpage[0] = Uri.parse("https://vendor.example/en/consumer-led-lighting/products/smarter-series/light-panels-smarter-kit/get-started/#product");
                            intent.setData(webpage[0]);
                            JalnerelApplication.mLoggingInstance.sendFirebaseEvent("EXPLORE", "jalnerel_rhythm_manual");
                            getContext().startActivity(intent);
                        }
                    });
                } else if (item.getTitle().equals(getContext().getString(R.string.elements))) {
                    JalnerelApplication.mLoggingInstance.sendFirebaseEvent("EXPLORE", "jalnerel_elements");
                    blackButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            webpage[0] = Uri.parse("https://vendor.example/en-US/products/elements/get-started/#product");
                            intent.setData(webpage[0]);
                            JalnerelApplication.mLoggingInstance.sendFirebaseEvent("EXPLORE", "jalnerel_elements_manual");
                            getContext().startActivity(intent);
                        }
                    });
                } else if (item.getTitle().equals(getContext().getString(R.string.essentials))) {
                    JalnerelApplication.mLoggingInstance.sendFirebaseEvent("EXPLORE", "jalnerel_essentials");
                    blackButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            webpage[0] = Uri.parse("https://vendor.example/en-US/products/essentials/get-started/#product");
                            intent.setData(webpage[0]);
                            JalnerelApplication.mLoggingInstance.sendFirebaseEvent("EXPLORE", "jalnerel_essentials_manual");
                            getContext().startActivity(intent);
                        }
                    });
                }else {
                    blackButton.setVisibility(GONE);
                }
                greenButton.setVisibility(VISIBLE);
                greenButton.setText(R.string.shopNow);
                greenButton.setContentDescription(item.getTitle());
                greenButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Calls the host with null for every product card, whatever its title.
                        listener.goToShopForProduct(null);
                    }
                });
            }

            /**
             * The seamless-setup card shows update-now or configure depending on pending firmware
             * updates. Every other integration card shows only configure, and its tap opens a help
             * section chosen by title. A title that matches none of them does nothing when tapped.
             */
            private void configureButtonIntegration() {
                if (item.getTitle().equals(getContext().getString(R.string.google_seamless_setup))) {
                    if (AccessoryRealmFinder.hasFirmwareUpdatesForEssentials()) {
                        greenButton.setText(R.string.updateNow);
                        greenButton.setContentDescription(item.getTitle());
                        greenButton.setOnClickListener(v -> {
                            Intent i = ActivityHelpersKt.intentTo(FirmwareUpdatesActivity.INSTANCE);
                            getContext().startActivity(i);
                        });
                        blackButton.setVisibility(GONE);
                        greenButton.setVisibility(VISIBLE);
                    } else {
                        blackButton.setText(R.string.configure);
                        blackButton.setContentDescription(item.getTitle());
                        blackButton.setOnClickListener(v -> {
                        });
                        blackButton.setVisibility(VISIBLE);
                        greenButton.setVisibility(GONE);
                    }
                } else {
                    greenButton.setVisibility(GONE);
                    blackButton.setVisibility(VISIBLE);
                    blackButton.setText(R.string.configure);
                    blackButton.setContentDescription(item.getTitle());
                    blackButton.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            if (item.getTitle().equals(getContext().getString(R.string.googleTitleIntegrations))) {
                                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("Explore", "google_assistant");
                                Log.d(TAG, "Settings: Google Assistant Policy Selected");
                                Log.w(TAG, "Google Assistant");
                                Uri uri = Uri.parse("https://help.vendor.example/hc/en-us/sections/360000882094-Google-Assistant");
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                getContext().startActivity(intent);

                            } else if (item.getTitle().equals(getContext().getString(R.string.amazonTitleIntegrations))) {
                                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("Explore", "amazon_alexa");
                                Log.d(TAG, "Settings: Alexa Button Selected");
                                Log.w(TAG, "Alexa Button");
                                Uri uri = Uri.parse("https://help.vendor.example/hc/en-us/sections/360000882074-Amazon-Alexa");
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                getContext().startActivity(intent);

                            } else if (item.getTitle().equals(getContext().getString(R.string.iftttTitleIntegrations))) {
                                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("Explore", "ifttt");
                                Log.d(TAG, "Settings: IFTTT Button Selected");
                                Log.w(TAG, "IFTTT Button");
                                Uri uri = Uri.parse("https://help.vendor.example/hc/en-us/sections/360000882114-IFTTT");
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                getContext().startActivity(intent);
                            } else if (item.getTitle().equals(getContext().getString(R.string.google_seamless_setup))) {
                                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("Explore", "google_seamless_setup");
                                Uri uri = Uri.parse("https://help.vendor.example/hc/en-us/articles/360055616854-How-to-connect-a-Google-Nest-device-to-your-lights-with-Seamless-Setup-");
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                getContext().startActivity(intent);
                            }
                        }
                    });
                }
            }

            /**
             * Only the one partner title listed gets a manual link and a logged event on its shop
             * tap. Other partner titles hide the black button, and their green shop button does
             * nothing on a tap.
             */
            private void configureButtonSmarterPartner() {
                blackButton.setVisibility(VISIBLE);
                blackButton.setText(R.string.productManual);
                blackButton.setContentDescription(item.getTitle());
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri[] webpage = new Uri[1];

                if (item.getTitle().equals(getContext().getString(R.string.magrgb))) {
                    JalnerelApplication.mLoggingInstance.sendFirebaseEvent("EXPLORE", "jalnerel_magrgb");
                    // The lambda uses the same one-element array as in configureButtonProduct, to
                    // set the address it captures.
                    blackButton.setOnClickListener(view -> {
                        webpage[0] = Uri.parse("https://secretlabchairs.ca/pages/magnus-metal-desk");
                        intent.setData(webpage[0]);
                        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("EXPLORE", "jalnerel_secretlabs_manual");
                        getContext().startActivity(intent);
                    });
                } else {
                    blackButton.setVisibility(GONE);
                }

                greenButton.setVisibility(VISIBLE);
                greenButton.setText(R.string.shopNow);
                greenButton.setContentDescription(item.getTitle());
                greenButton.setOnClickListener(view -> {
                    if (item.getTitle().equals(getContext().getString(R.string.magrgb))) {
                        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("EXPLORE", "secretlabs_magrgb_shop");
                    }
                });
            }

            /**
             * The join-beta card logs an event at bind time. Its black button opens the beta
             * signup page and its green button shows an opt-in dialog. Any other beta title hides
             * the green button, and its configure button opens ExploreBetaActivity.
             */
            private void configureButtonBeta() {
                blackButton.setVisibility(VISIBLE);
                if (item.getTitle().equals(getContext().getString(R.string.joinTitleBeta))) {
                    JalnerelApplication.mLoggingInstance.sendFirebaseEvent("Explore", "join_beta");
                    blackButton.setText(R.string.joinOurBetaProgram);
                    blackButton.setOnClickListener(view -> {
                        if (getContext() != null) {
                            Uri webpage = Uri.parse("https://vendor.example/en/consumer-led-lighting/join-beta-program/");
                            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                            getContext().startActivity(intent);
                        }
                    });
                    greenButton.setVisibility(VISIBLE);
                    greenButton.setText(R.string.androidBetaOptIn);
                    greenButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            new AlertDialog.Builder(getContext())
                                    .setTitle(R.string.betaOptIn)
                                    .setMessage(R.string.betaOptInMessage)
                                    .setPositiveButton(R.string.takeMeThere, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent in = new Intent(Intent.ACTION_VIEW);
                                            // A market: address that asks an app store app to show
                                            // this application's listing.
                                            in.setData(Uri.parse("market://details?id=me.jalnerel.jalnerel"));
                                            try {
                                                // If no installed app handles the market: address,
                                                // the ActivityNotFoundException is caught and the
                                                // tap does nothing.
                                                getContext().startActivity(in);
                                            } catch (ActivityNotFoundException e) {
                                            }
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, null)
                                    .show();
                        }
                    });
                } else {
                    greenButton.setVisibility(GONE);
                    blackButton.setText(R.string.configure);
                    blackButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getContext(), ExploreBetaActivity.class);
                            // The card title is passed as an extra, so ExploreBetaActivity knows
                            // which beta feature to show.
                            intent.putExtra(ExploreBetaActivity.BETA_NAME_EXTRA, item.getTitle());
                            getContext().startActivity(intent);
                        }
                    });
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Returns the same value onCreateViewHolder compares against, so each type gets its
            // layout. An item with a null type would throw here.
            return items.get(position).getType().getValue();
        }
    }

    /**
     * One dot per card. The dot at currentPosition is filled and the others are rings. Since every
     * change calls notifyDataSetChanged, all dots are rebound together.
     */
    public class IndicatorViewAdapter extends RecyclerView.Adapter<IndicatorViewAdapter.IndicatorViewHolder> {

        @NonNull
        @Override
        public IndicatorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new IndicatorViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.cell_indicator, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull IndicatorViewHolder holder, int position) {
            // For example, with four cards and currentPosition 2, the dots read ring, ring,
            // filled, ring.
            holder.image.setImageResource(position == currentPosition ? R.drawable.circle_white : R.drawable.ring_white);
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Jumps the carousel straight to the tapped dot's card, without a smooth
                    // scroll. position is the index captured at bind time.
                    recyclerView.scrollToPosition(position);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class IndicatorViewHolder extends RecyclerView.ViewHolder {

            private ImageView image;

            public IndicatorViewHolder(View itemView) {
                super(itemView);

                image = itemView.findViewById(R.id.image);
            }
        }
    }

    /**
     * Lets a container open the view with a list of items, a start position and a title, the same
     * three values setItems takes.
     */
    public interface ExploreCardViewContainerListener {
        void openExploreCardViewWithItems(List<ExploreItem> items, int position, String title);
    }

    /**
     * Host callbacks. The enable-thread yes button calls enableThread, and the thread-details
     * settings button calls launchSettings.
     */
    public interface ThreadExploreListener {
        void enableThread();

        void launchSettings();
    }

    /**
     * Host callbacks. A tutorial start button passes its card title to startTutorial, and a
     * product shop button calls goToShopForProduct with null.
     */
    public interface ExploreHowToListener {
        void startTutorial(String startingtutorialfor);

        void goToShopForProduct(String product);
    }

}
