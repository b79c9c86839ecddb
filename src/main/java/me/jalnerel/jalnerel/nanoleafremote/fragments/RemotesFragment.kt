/*
 * Shows the current home's remotes as swipeable pages, with a list of the selected remote's sides
 * below them and a final page for adding a device. When there are no remotes, an empty-state card
 * replaces all of this. The RemoteViewModel's remotesArray feeds both adapters: the pager has one
 * page per remote plus the end page, and the list reads the pager's current item to choose between
 * side rows and a single info row. Page changes go through remoteSelectedAtIndex, which sets the
 * shared remote field, saves the index and refreshes the list. reloadRemoteData restores that
 * saved index and runs on resume and after remote add or remove events. setupVM must run before
 * the adapters are attached, because every adapter method reads vm.
 */
package me.jalnerel.jalnerel.nanoleafremote.fragments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.tabs.TabLayout

import java.lang.ref.WeakReference

import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.R as AppR
import me.jalnerel.jalnerel.customui.EmptyViewHolder
import me.jalnerel.jalnerel.customui.remote.RemoteDeviceTypeDialog
import me.jalnerel.jalnerel.fragments.ServiceBoundFragment
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnection
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Remote
import me.jalnerel.jalnerel.models.RemoteSideAction
import me.jalnerel.jalnerel.models.dao.HomeDAO
import me.jalnerel.jalnerel.models.dao.RemoteDAO
import me.jalnerel.jalnerel.nanoleafremote.R
import me.jalnerel.jalnerel.nanoleafremote.activities.RemoteSideActivity
import me.jalnerel.jalnerel.nanoleafremote.customui.RemoteView
import me.jalnerel.jalnerel.nanoleafremote.viewmodels.RemoteViewModel
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers

class RemotesFragment : ServiceBoundFragment(), HubConnectionService.ConnectionsListener, RemoteView.RemoteViewDelegate, RemoteSettingsFragment.RemoteSettingsFragmentListener {
    /**
     * Index of the selected remote page. reloadRemoteData loads it from shared preferences, and
     * remoteSelectedAtIndex writes it back.
     */
    private var selectedIndex = 0
    /**
     * Main-looper handler that runs the add and remove reloads and the locate timeout on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Assigned in setupVM from onViewCreated. Reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var vm: RemoteViewModel

    /**
     * Callbacks the host activity must implement; onAttach enforces this.
     */
    interface RemotesFragmentListener {
        fun changeActionBarElevation(elevation: Int)
        fun remotesUpdated()
        fun remotesAddRemoteCardViewIsVisible(isAddRemoteCardViewVisible:Boolean)
        fun onShopPressed()
    }

    /**
     * Held weakly, so each call site checks both the reference and get() before calling into the
     * host.
     */
    var listener:WeakReference<RemotesFragmentListener>? = null
    /**
     * The remote on the selected page. RemoteCell reads it for its rows and clicks, and the
     * settings, locate and unpair actions act on it.
     */
    var remote: Remote? = null

    override fun fetchControllerDataComplete(uuid: String) {
        // The qualified super call runs the default body from ConnectionsListener rather than any
        // other supertype's.
        super<HubConnectionService.ConnectionsListener>.fetchControllerDataComplete(uuid)
    }

    override fun gotConnection(connection: AccessoryConnection) {
        Log.d(TAG, "Got connection")
    }

    override fun startConnecting(connection: AccessoryConnection) {
        Log.d(TAG, "Start connecting")
    }

    override fun unreachableConnection(connection: AccessoryConnection) {
        Log.d(TAG, "Connection Unreachable")
    }

    override fun remoteAdded(remote: Remote) {
        Log.d(TAG, "Remote Added")
        // Posted to the main-looper handler so the reload touches views on the UI thread. It is
        // skipped while the fragment is hidden, and onResume reloads again when the fragment
        // returns.
        handler.post(Runnable {
            if (this.isVisible) {
                reloadRemoteData()
            }
        })

    }

    override fun remoteUpdated(remote: Remote) {
        Log.d(TAG, "Remote Updated")
    }

    override fun remoteRemoved(remote: Remote) {
        Log.d(TAG, "Remote Removed")
        // Uses the same posting and visibility check as remoteAdded.
        handler.post(Runnable {
            if (this.isVisible) {
                reloadRemoteData()
            }
        })
    }

    override fun checkedRemoteForUpdates() {
        Log.d(TAG, "Checked remote for updates")
    }

    /**
     * Has one RemoteView per remote plus a trailing add-device page. For example, 3 remotes give a
     * count of 4, and page 3 is the end view.
     */
    private inner class RemotePagerAdapter : PagerAdapter() {
        override fun instantiateItem(collection: ViewGroup, position: Int): Any {
            //Setup add device view
            if (vm.remotesArray.value != null && position == vm.remotesArray.value!!.size) {
                val inflater = LayoutInflater.from(context)
                val layout = inflater.inflate(R.layout.component_remotes_end_view, null)

                val addDeviceImageView = layout.findViewById<View>(R.id.remoteAddDevice)
                // Tapping the add icon goes through the same Rhythm check as the other add paths.
                addDeviceImageView.setOnClickListener { addLightPanelButtonPressed() }

                collection.addView(layout)

                return layout
            } else {
                val remoteView = RemoteView(context!!)
                vm.remotesArray.value?.get(position)?.let { remoteView.setRemote(it) }
                remoteView.setDelegate(this@RemotesFragment)
                collection.addView(remoteView)
                // If the page being built is the current one, selection runs now, because the page
                // change listener may not fire for the initial page.
                if (position == requireView().findViewById<ViewPager>(R.id.remoteViewPager).currentItem) {
                    remoteSelectedAtIndex(position)
                }
                return remoteView
            }
        }

        override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
            collection.removeView(view as View)
        }

        override fun getCount(): Int {
            // The extra 1 is the trailing add-device page.
            return if(vm.remotesArray.value != null) {
                vm.remotesArray.value!!.size + 1
            } else {
                1
            }
        }

        override fun isViewFromObject(view: View, `o`: Any): Boolean {
            return view === `o`
        }

        /**
         * POSITION_NONE makes ViewPager destroy and re-create every page on notifyDataSetChanged.
         * Each reload therefore rebuilds all RemoteViews and re-runs the current-page selection in
         * instantiateItem.
         */
        override fun getItemPosition(`object`: Any): Int {
            return PagerAdapter.POSITION_NONE
        }


        override fun getPageTitle(position: Int): CharSequence? {
            return null
        }
    }


    /**
     * The list's shape depends on the pager's current item, so it must be notified whenever that
     * item changes. remoteSelectedAtIndex and reloadRemoteData both do this.
     */
    private inner class RemoteRecyclerViewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val holder: RecyclerView.ViewHolder
            when (viewType) {
                REMOTE_CELL -> {
                    val remoteItemView = LayoutInflater.from(parent.context)
                            .inflate(R.layout.cell_remote_item, parent, false)
                    holder = RemoteCell(
                            remoteItemView
                    )
                }
                INFO_CELL -> {
                    val remoteInfoView = LayoutInflater.from(parent.context).inflate(R.layout.cell_info_remote_item, parent, false)
                    holder = EmptyViewHolder(remoteInfoView)
                }
                else -> {holder = EmptyViewHolder(null) }
            }
            return holder
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val remoteViewPager = requireView().findViewById<ViewPager>(R.id.remoteViewPager)
            // Falls back to 0 if the pager view is not found.
            val selectedIndex = if (remoteViewPager != null) {
                remoteViewPager.currentItem
            } else {
                0
            }

            // Rows are bound only while a remote page is selected. On the end page, bind does
            // nothing.
            if (selectedIndex < (vm.remotesArray.value?.size ?: 0)) {
                when (holder) {
                    is RemoteCell -> holder.bindSelf(position)
                }
            }
        }

        override fun getItemCount(): Int {
            val remoteViewPager = requireView().findViewById<ViewPager>(R.id.remoteViewPager)
            val selectedIndex = remoteViewPager.currentItem
            // On the end page, where the current item equals the remote count, the list shows one
            // info row; otherwise it shows a fixed 12 rows. When remotesArray is null, comparing
            // with null is false, which gives 12 rows.
            return if (selectedIndex == vm.remotesArray.value?.size) {
                1
            } else {
                12
            }
        }

        override fun getItemViewType(position: Int): Int {
            val remoteViewPager = requireView().findViewById<ViewPager>(R.id.remoteViewPager)
            val selectedIndex = remoteViewPager.currentItem
            // Kept in step with getItemCount so that the single end-page row gets the info layout.
            return if (selectedIndex == vm.remotesArray.value?.size) {
                INFO_CELL
            } else {
                REMOTE_CELL
            }
        }
    }


    /**
     * A row for one side of the selected remote. The row's list position is used as the side
     * index.
     */
    inner class RemoteCell internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var indexTextView: TextView? = null
        private var remoteSideNameTextView: TextView? = null
        private var remoteSideDescriptionTextView: TextView? = null

        init {

            // Views and the click handler are set up only if remotes existed when the holder was
            // created. Otherwise the fields stay null, and bindSelf's safe calls leave the row
            // empty.
            if ((vm.remotesArray.value?.size ?: 0) > 0) {
                indexTextView = itemView.findViewById(R.id.indexTextView)
                remoteSideNameTextView = itemView.findViewById(R.id.remoteSideNameTextView)
                remoteSideDescriptionTextView = itemView.findViewById(R.id.remoteSideDescriptionTextView)

                itemView.setOnClickListener {
                    // The remote is read at click time, so the intent targets whichever remote is
                    // selected when the row is tapped. adapterPosition picks the side, and a
                    // position past the side list sends a null side extra.
                    val accessory = vm.accessoryForRemote(remote)
                    val remoteSideActivityIntent = Intent(context, RemoteSideActivity::class.java)
                    remoteSideActivityIntent.putExtra("REMOTE_UUID_EXTRA", remote?.uuid)
                    remoteSideActivityIntent.putExtra("REMOTE_SIDE_UUID_EXTRA", remote?.remoteSidesArray?.getOrNull(adapterPosition)?.uuid)

                    // The accessory extra is added only when the view model finds an accessory for
                    // the remote.
                    if (accessory != null) {
                        remoteSideActivityIntent.putExtra("REMOTE_ACCESSORY_UUID_EXTRA", accessory.uuid)
                    }

                    startActivity(remoteSideActivityIntent)
                }
            }
        }

        fun bindSelf(position: Int) {
            if ((vm.remotesArray.value?.size ?: 0) > 0) {
                // The label is 1-based, so position 0 shows "1". Name and description are cleared
                // first so a recycled row keeps no text from an earlier bind.
                indexTextView?.text = (position + 1).toString()
                remoteSideNameTextView?.text = ""
                remoteSideDescriptionTextView?.text = ""

                val rsArray = remote?.remoteSidesArray
                // Positions past the remote's side count keep only the index label.
                if (rsArray == null || position >= rsArray.size) {
                    return
                }
                // Looked up by uuid, using an empty string when the uuid is null. A null copy
                // leaves name and description blank.
                val remoteSideCopy = RemoteDAO.getRemoteSideCopyFromUUID(rsArray[position]?.uuid ?: "")
                if (remoteSideCopy != null) {
                    if (remoteSideCopy.nickname != null) {
                        remoteSideNameTextView?.text = remoteSideCopy.nickname
                    } else {
                        remoteSideNameTextView?.text = remoteSideCopy.getDefaultName(requireContext())
                    }

                    // A side with no animation name, or one flagged as unassigned, shows the
                    // unassigned string instead of any action details.
                    if (remoteSideCopy.animName == null || remoteSideCopy.isUnassigned) {
                        remoteSideDescriptionTextView?.text = getString(AppR.string.unassigned)
                    } else {
                        // count the actions with an animation; one shows its panel name, several show the count
                        val rsArray = ArrayList<RemoteSideAction>()
                        rsArray.addAll(remoteSideCopy.remoteSideActionsArray)
                        var count = 0
                        var descriptionString: String? = ""
                        for (remoteSideAction in rsArray) {
                            // Only actions with a non-empty animationName count. descriptionString
                            // ends as the auroraName of the last matching action; with no match it
                            // stays empty, so the description is blank.
                            if (remoteSideAction.animationName != null && remoteSideAction.animationName!!.isNotEmpty()) {
                                count++
                                descriptionString = remoteSideAction.auroraName
                            }
                        }

                        if(count > 1) {
                            // For example, 3 matching actions give "3 " followed by the
                            // light-panels string.
                            descriptionString = String.format("%d %s", count, getString(AppR.string.lightPanels))
                        }

                        remoteSideDescriptionTextView?.text = descriptionString
                    }
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must come first, because the adapters attached below call into vm as soon as they are
        // set.
        setupVM()

        val appBarLayout = requireView().findViewById<AppBarLayout>(R.id.appBarLayout)
        // Expanded without animation each time the view is created.
        appBarLayout?.setExpanded(true, false)

        //Set no remote view button frame
        val emptyRemotesLayout = requireView().findViewById<RelativeLayout>(R.id.emptyRemotesLayout)

        if(emptyRemotesLayout != null) {
            val vto = emptyRemotesLayout.viewTreeObserver
            // Sizes the empty-state card after layout, when the image drawable and the button row
            // have measured sizes.
            vto?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val emptyRemotesLayout = requireView().findViewById<RelativeLayout>(R.id.emptyRemotesLayout)
                    // Removed on its first call, so the sizing runs only once.
                    emptyRemotesLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    val intrinsicWidth = requireView().findViewById<ImageView>(R.id.emptyRemoteImageView).drawable.intrinsicWidth
                    val buttonsSeparation = Helpers.dpToPx(5).toFloat()

                    // Button row width is the image's intrinsic width minus 5dp on each side. For
                    // example, a 600 px image with dpToPx(5) returning 15 gives 570.
                    val emptyButtonsSize = (intrinsicWidth - (buttonsSeparation * 2)).toInt()
                    val buttonParams = requireView().findViewById<LinearLayout>(R.id.emptyButtonsLayout).layoutParams
                    buttonParams.width = emptyButtonsSize
                    val buttonsWidth = buttonParams.width
                    val cardViewParams = requireView().findViewById<CardView>(R.id.noRemotesCardView).layoutParams
                    requireView().findViewById<LinearLayout>(R.id.emptyButtonsLayout).layoutParams = buttonParams
                    // Card height is the image's intrinsic height plus the button row's laid-out
                    // height minus 20dp, and the card width matches the button row.
                    val cardViewHeight = requireView().findViewById<ImageView>(R.id.emptyRemoteImageView).drawable.intrinsicHeight + requireView().findViewById<LinearLayout>(R.id.emptyButtonsLayout).height - Helpers.dpToPx(20)

                    cardViewParams.height = cardViewHeight
                    cardViewParams.width = buttonsWidth
                    requireView().findViewById<CardView>(R.id.noRemotesCardView).layoutParams = cardViewParams
                }
            })
        }

        val learnMore = requireView().findViewById<TextView>(R.id.learnMoreTextView)
        learnMore.setOnClickListener {
            val i = Intent(Intent.ACTION_VIEW)
            // Opens an external page through ACTION_VIEW.
            i.data = Uri.parse("https://maker.example/remote")
            startActivity(i)
        }

        val shopMore = requireView().findViewById<TextView>(R.id.shopNowTextView)
        shopMore.setOnClickListener {
            // The shop action is handed to the host activity.
            listener?.get()?.onShopPressed()
        }

        val collapsingToolbarLayout = requireView().findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbarLayout)
        appBarLayout!!.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            var isShow = false
            var scrollRange = -1

            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                // The scroll range is cached from the first callback. verticalOffset runs from 0
                // when expanded to minus that range when fully collapsed, so the sum is 0 only
                // when fully collapsed.
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.totalScrollRange
                }
                if (scrollRange + verticalOffset == 0) {
                    isShow = true
                } else if (isShow) {
                    // Runs once on leaving the fully collapsed state, setting the title to a
                    // single space.
                    collapsingToolbarLayout.title = " "
                    isShow = false
                }
            }
        })

        val remoteRecyclerView = requireView().findViewById<RecyclerView>(R.id.remoteRecyclerView)
        remoteRecyclerView?.adapter = RemoteRecyclerViewAdapter()
        remoteRecyclerView?.layoutManager = LinearLayoutManager(context)
        remoteRecyclerView?.isNestedScrollingEnabled = false

        //Remote pager
        val remoteViewPager = requireView().findViewById<ViewPager>(R.id.remoteViewPager)
        remoteViewPager?.adapter = RemotePagerAdapter()

        //Setup up viewpager indicator
        val viewPagerIndicator = requireView().findViewById<TabLayout>(R.id.viewPagerIndicator)
        // Makes one tab per pager page. getPageTitle returns null, so the tabs carry no text.
        viewPagerIndicator?.setupWithViewPager(requireView().findViewById<ViewPager>(R.id.remoteViewPager))

        requireView().findViewById<ViewPager>(R.id.remoteViewPager)?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // Every swipe goes through remoteSelectedAtIndex, which keeps the list and saved
                // index in step with the pager.
                remoteSelectedAtIndex(position)
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
    }
    private fun setupVM() {
        // Scoped to this fragment, so the same view model is returned across view re-creations.
        vm = ViewModelProvider(this).get(RemoteViewModel::class.java)
        // The observer is bound to the view lifecycle, so it stops when the view is destroyed.
        // Each change rebuilds all pages via POSITION_NONE.
        vm.remotesArray.observe(viewLifecycleOwner, {
            requireView().findViewById<ViewPager>(R.id.remoteViewPager)?.adapter?.notifyDataSetChanged()
        })
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_remote, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // If the host does not implement the listener, attaching throws ClassCastException.
        if (context is RemotesFragmentListener) {
            listener = WeakReference(context as RemotesFragmentListener)
        } else {
            throw ClassCastException("$context must implement RemotesFragmentListener")
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, so the pager and list reflect the view model each time the
        // fragment comes back.
        reloadRemoteData()
    }

    /**
     * Replaces any shown settings dialog with a new one for the current remote. The new dialog is
     * shown only when remote is non-null and isValid.
     */
    fun displayRemoteSettingsFragment(){
        val ft: FragmentTransaction = context!!.supportFragmentManager.beginTransaction()
        val fragment: Fragment? = context!!.supportFragmentManager.findFragmentByTag(REMOTE_SETTINGS_FRAGMENT)

        // An earlier dialog with the same tag is removed in the same transaction, so only one is
        // shown.
        if (fragment != null) ft.remove(fragment)

        ft.addToBackStack(null)

        if (remote != null && remote!!.isValid) {
            val fragment = RemoteSettingsFragment.newInstance(remote?.uuid!!)
            fragment.show(ft, REMOTE_SETTINGS_FRAGMENT)
        }
    }

    private fun remoteSelectedAtIndex(index: Int) {
        // Indices below the remote count are remote pages, and the index equal to the count is the
        // end page. For example, with 2 remotes, index 1 selects the second remote, while index 2
        // shows the info row and reports the card as not visible.
        if (index < (vm.remotesArray.value?.size ?: 0)) {
            selectedIndex = Helpers.clamp(index, 0, vm.remotesArray.value?.size ?: 0)
            SharedPreferenceHelpers.putRemoteSelectedIndex(requireContext(), selectedIndex)
            remote = vm.remotesArray.value?.get(index)
            // Notified after remote is set, so the rows bind against the new remote.
            requireView().findViewById<RecyclerView>(R.id.remoteRecyclerView)?.adapter?.notifyDataSetChanged()
            if (listener != null && listener!!.get() != null) {
                listener!!.get()!!.remotesAddRemoteCardViewIsVisible(true)
            }
        } else {
            requireView().findViewById<RecyclerView>(R.id.remoteRecyclerView)?.adapter?.notifyDataSetChanged()
            if (listener != null && listener!!.get() != null) {
                listener!!.get()!!.remotesAddRemoteCardViewIsVisible(false)
            }
        }
    }

    fun reloadRemoteData() {
        Log.d(TAG, "Reloading remote data!")

        val remoteViewPager = requireView().findViewById<ViewPager>(R.id.remoteViewPager)
        // Does nothing at all if the pager view is missing.
        if (remoteViewPager != null) {
            selectedIndex = SharedPreferenceHelpers.getRemoteSelectedIndex(requireContext())

            // Both adapters are refreshed before currentItem is set, so the pager already has its
            // new page count. ViewPager limits the requested item to that page range.
            remoteViewPager.adapter?.notifyDataSetChanged()
            requireView().findViewById<RecyclerView>(R.id.remoteRecyclerView)!!.adapter!!.notifyDataSetChanged()
            remoteViewPager.currentItem = selectedIndex

            if ((vm.remotesArray.value?.size ?: 0) > 0) {
                // If no remote is held, or the held one is no longer in the list, the fragment
                // falls back to the first remote and page 0. For example, deleting the selected
                // remote moves the pager back to page 0.
                if (remote == null || !vm.remotesArray.value!!.contains(remote)) {
                    remote = vm.remotesArray.value!![0]
                    requireView().findViewById<ViewPager>(R.id.remoteViewPager)!!.currentItem = 0
                    selectedIndex = 0
                }
                // When remotes exist, the scroll content and app bar are shown and the host's
                // action bar elevation is set to 0.
                requireView().findViewById<RelativeLayout>(R.id.emptyRemotesLayout)?.visibility = View.GONE
                requireView().findViewById<NestedScrollView>(R.id.scrollView)?.visibility = View.VISIBLE
                requireView().findViewById<AppBarLayout>(R.id.appBarLayout)?.visibility = View.VISIBLE

                if (listener != null && listener!!.get() != null) {
                    listener!!.get()!!.changeActionBarElevation(0)
                }
            } else {
                // With no remotes, the empty-state layout replaces the content and the host's
                // action bar gets 4dp of elevation.
                requireView().findViewById<RelativeLayout>(R.id.emptyRemotesLayout)?.visibility = View.VISIBLE
                requireView().findViewById<NestedScrollView>(R.id.scrollView)?.visibility = View.GONE
                requireView().findViewById<AppBarLayout>(R.id.appBarLayout)?.visibility = View.GONE

                if (listener != null && listener!!.get() != null) {
                    listener!!.get()!!.changeActionBarElevation(Helpers.dpToPx(4))
                }
            }

            if (remote == null) {
                Log.w(TAG, "remote is null!")
            }
        }
    }

    override fun locateButtonPressed(remote: Remote, remoteButton: Button, locateSpinner: ProgressBar) {
        if (remote == null) {
            return
        }
        val lightPanel = RemoteDAO.getAccessoryCopyForRemote(remote)
        // Requires a paired accessory and a uuid. The uuid is parsed with toLong, which throws
        // NumberFormatException for non-numeric text.
        if (lightPanel != null && remote.uuid != null) {
            // If writeController is null, nothing happens, not even the spinner.
            context?.writeController?.let { writeController ->
                writeController.writeIdentifyRemote(lightPanel, remote.uuid!!.toLong(),
                        {
                            // On success, the button comes back and the spinner hides.
                            remoteButton?.visibility = View.VISIBLE
                            locateSpinner?.visibility = View.GONE
                            Log.d(TAG, "Remote Located")
                        }
                        ,
                        { reason ->
                            remoteButton?.visibility = View.VISIBLE
                            locateSpinner?.visibility = View.GONE
                            Log.d(TAG, "Identify characteristic write failed with error: $reason")
                            // The failure dialog is shown only while an activity is attached.
                            if (activity != null) {
                                AlertDialog.Builder(activity!!)
                                        .setTitle(AppR.string.locateFailed)
                                        .setMessage(
                                                String.format(getString(AppR.string.locatePrimaryLightPanelUnreachable), lightPanel.name!!))
                                        .setPositiveButton(AppR.string.ok, null)
                                        .create()
                                        .show()
                            }
                        })

                // The button stays hidden, with the spinner showing, until a callback or the
                // timeout below restores it.
                remoteButton?.visibility = View.GONE
                locateSpinner?.visibility = View.VISIBLE

                // After 6000 ms, the button is restored if neither callback has already done so.
                handler.postDelayed(
                        {
                            if (remoteButton != null) {
                                if (remoteButton.visibility == View.GONE) {
                                    remoteButton.visibility = View.VISIBLE
                                    locateSpinner?.visibility = View.GONE
                                }
                            }
                        }, 6000)
            }
        } else {
            // Shown when no accessory is found for the remote or the remote has no uuid.
            AlertDialog.Builder(activity!!)
                    .setMessage(AppR.string.noPrimaryPaired)
                    .setPositiveButton(AppR.string.ok, null)
                    .create()
                    .show()
        }
    }

    internal fun addLightPanelButtonPressed() {
        var hasRhythm = false
        val lightPanels = HomeDAO.lightPanelsForCurrentHome()
        // Stops at the first light panel in the current home that reports isRhythmConnected; only
        // then is the device-type dialog shown.
        for (accessory in lightPanels) {
            if (accessory.isRhythmConnected()) {
                hasRhythm = true
                break
            }
        }
        if (hasRhythm) {
            RemoteDeviceTypeDialog(context!!).show(activity!!.supportFragmentManager, "RemotesFragment")
        } else {
            // Cancels the previous toast and registers the new one, so the next call can cancel it
            // too.
            JalnerelApplication.cancelToast()
            val toast = Toast.makeText(context, AppR.string.remoteRhythmRequired, Toast.LENGTH_LONG)
            toast.show()
            JalnerelApplication.setCurrentToast(toast)
        }
    }

    override fun requestRemoteUnpairFromAccessory(accessory: Accessory) {
        // Returns early when no remote is selected.
        val currentRemote = remote
        if (currentRemote == null) {
            return
        }
        context?.writeController?.writeDeleteRemote(accessory, currentRemote,
                {
                    // The success callback acts on `currentRemote`, the remote the unpair was issued for.
                    val removedRemote = currentRemote
                    if (removedRemote != null) {
                        // The view model's completion reloads, and so does the call a few lines
                        // below, so a reload can run twice.
                        vm.removeRemote(accessory, removedRemote){
                          reloadRemoteData()
                        }

                        // When no pairing ids remain on the remote, it is also deleted through the
                        // service.
                        if (removedRemote.pairedAccessoryPairingIdsList.size == 0) {
                            context?.service?.deleteRemoteForRemote(removedRemote.uuid!!)
                        }
                        reloadRemoteData()

                        // Refreshes the settings dialog if it is currently shown.
                        val fragment = context?.supportFragmentManager?.findFragmentByTag(REMOTE_SETTINGS_FRAGMENT)
                        if (fragment != null) {
                            (fragment as RemoteSettingsFragment).reloadData()
                        }
                    }

                    // The host is told only on success. The failure path below only logs and shows
                    // a toast, leaving all state unchanged.
                    if (listener != null && listener!!.get() != null) {
                        listener!!.get()!!.remotesUpdated()
                    }
                },
                { reason ->
                    Log.d(TAG, "Delete Remotes characteristic write failed with error: $reason")
                    Helpers.sendCustomToast(AppR.string.remoteUnreachable)
                })
    }

    companion object {
        const val TAG = "RemotesFragment"
        val FIREBASE_EVENT_LABEL = "Remote"
        private const val PERMISSION_REQUEST_CODE = 68

        /**
         * List view types: INFO_CELL is used only on the end page, and REMOTE_CELL for side rows.
         */
        private const val INFO_CELL = 1
        private const val REMOTE_CELL = 2

        /**
         * Fragment tag used to find and replace the settings dialog.
         */
        private const val REMOTE_SETTINGS_FRAGMENT = "REMOTE_SETTINGS_FRAGMENT"
    }
}
