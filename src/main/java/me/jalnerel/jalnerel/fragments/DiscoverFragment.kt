/*
 * Shows two paged lists of scenes or playlists from a view model: a featured list and a main list,
 * with one tab row choosing the item type and another choosing the sort. The view model is set up,
 * adapters attached and first pages requested in onViewCreated; every LiveData change then redraws
 * a whole list, and one shared scroll listener asks for more items when a list's end comes into
 * view. Both adapters read view-model state directly: the item count is the list size plus ten
 * placeholders while loading, and the view type is the type tab's value. Cell taps come back
 * through the callback interfaces and either preview the item through DiscoverPreviewController or
 * save it and open a detail screen from a coroutine on the main scope.
 */
package me.jalnerel.jalnerel.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.discover.DiscoverPlaylistDetailActivity
import me.jalnerel.jalnerel.activities.discover.DiscoverSceneDetailActivity
import me.jalnerel.jalnerel.activities.discover.DiscoverSearchActivity
import me.jalnerel.jalnerel.customui.discover.DiscoverFeaturedPlaylistCell
import me.jalnerel.jalnerel.customui.discover.DiscoverFeaturedSceneCell
import me.jalnerel.jalnerel.customui.discover.DiscoverPlaylistCell
import me.jalnerel.jalnerel.customui.discover.DiscoverPlaylistCellCallback
import me.jalnerel.jalnerel.customui.discover.DiscoverSceneCell
import me.jalnerel.jalnerel.customui.discover.DiscoverSceneCellCallback
import me.jalnerel.jalnerel.dialogfragments.DeviceSelectDialogFragment
import me.jalnerel.jalnerel.listeners.MainActivityDelegate
import me.jalnerel.jalnerel.models.Effect
import me.jalnerel.jalnerel.models.Playlist
import me.jalnerel.jalnerel.models.dao.PlaylistDAO
import me.jalnerel.jalnerel.utilities.DiscoverPreviewController
import me.jalnerel.jalnerel.viewmodels.discover.DiscoverViewModel

/**
 * The CoroutineScope comes from mainScope, so each launch runs on the main thread and is cancelled
 * by onDestroyView.
 */
class DiscoverFragment : ServiceBoundFragment(), MainActivityDelegate, DiscoverPreviewController.DiscoverPreviewControllerListener, CoroutineScope, DiscoverSceneCellCallback, DiscoverPlaylistCellCallback {

	private lateinit var vm: DiscoverViewModel
	private val mainScope = MainScope()
	override val coroutineContext: CoroutineContext get() = mainScope.coroutineContext

	/**
	 * These stay false until the user selects a tab, and are never reset. This stops a value the
	 * tab LiveData already holds when first observed from reloading again on top of the fetch at
	 * the end of onViewCreated.
	 */
	private var typeChanged: Boolean = false
	private var sortChanged: Boolean = false
	private var deviceSelectDialogFragment: DeviceSelectDialogFragment? = null

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_discover, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// This must run before the adapters are attached, because their getItemCount and
		// getItemViewType read vm.
		setUpViewModel()

		requireView().findViewById<RecyclerView>(R.id.mainRecyclerView).adapter = MainRecyclerViewAdapter()
		requireView().findViewById<RecyclerView>(R.id.featuredRecyclerView).adapter = FeaturedRecyclerViewAdapter()
		// Both lists share one listener, which tells them apart by comparing the scrolled view
		// with each RecyclerView.
		requireView().findViewById<RecyclerView>(R.id.mainRecyclerView).addOnScrollListener(recyclerViewOnScrollListener)
		requireView().findViewById<RecyclerView>(R.id.featuredRecyclerView).addOnScrollListener(recyclerViewOnScrollListener)

		requireView().findViewById<ImageView>(R.id.searchIconImageView).setOnClickListener {
			startActivity(Intent(activity, DiscoverSearchActivity::class.java))
		}

		requireView().findViewById<TextView>(R.id.previewDeviceTextView).setOnClickListener{
			showDeviceSelectorPage(false)
		}

		requireView().findViewById<ImageView>(R.id.topButton).setOnClickListener{
			onTopPressed()
		}

		// The first fetch passes true, as a tab change does, while the scroll listener passes
		// false.
		vm.getFeaturedList(context, true)
		vm.getMainList(context, true)

	}

	override fun onResume() {
		super.onResume()
		// The listener is registered only while resumed, so the controller calls back into this
		// fragment only while it is in the foreground.
		DiscoverPreviewController.setDiscoverPreviewControllerListener(this)
	}

	override fun onPause() {
		super.onPause()
		DiscoverPreviewController.setDiscoverPreviewControllerListener(null)
	}

	private fun setUpViewModel() {
		// The view model is scoped to the fragment and outlives a recreated view. The observers
		// use viewLifecycleOwner, so they are removed with the view.
		vm = ViewModelProvider(this).get(DiscoverViewModel::class.java)

		// A change in a loading flag adds or removes ten placeholder rows, so the whole list is
		// redrawn.
		vm.isLoadingMain.observe(viewLifecycleOwner, Observer {
			requireView().findViewById<RecyclerView>(R.id.mainRecyclerView).adapter?.notifyDataSetChanged()
		})

		vm.isLoadingFeatured.observe(viewLifecycleOwner, Observer {
			requireView().findViewById<RecyclerView>(R.id.featuredRecyclerView).adapter?.notifyDataSetChanged()
		})

		// Only an explicit false does anything, and only the featured list is redrawn.
		vm.isInternetAvailable.observe(viewLifecycleOwner, Observer {
			if (it == false) {
				showFailedToGetScenesToast()
				requireView().findViewById<RecyclerView>(R.id.featuredRecyclerView).adapter?.notifyDataSetChanged()
			}
		})

		vm.mainList.observe(viewLifecycleOwner, Observer {
			requireView().findViewById<RecyclerView>(R.id.mainRecyclerView).adapter?.notifyDataSetChanged()
		})

		vm.featuredList.observe(viewLifecycleOwner, Observer {
			requireView().findViewById<RecyclerView>(R.id.featuredRecyclerView).adapter?.notifyDataSetChanged()
		})

		vm.numberOfPreviewingDevices.observe(viewLifecycleOwner, Observer {
			if (it > 0){
				requireView().findViewById<TextView>(R.id.toolbarSubText).text = context?.getString(R.string.previewing_on_devices, it)
			} else{
				requireView().findViewById<TextView>(R.id.toolbarSubText).text = ""
			}
		})

		// A type change reloads both lists, because both adapters swap their cell class with the
		// type.
		vm.typeTab.observe(viewLifecycleOwner, Observer {
			if (typeChanged) {
				vm.getFeaturedList(context, true)
				vm.getMainList(context, true)
			}
		})

		// The sort applies only to the main list, so the featured list is left alone.
		vm.sortTab.observe(viewLifecycleOwner, Observer {
			if (sortChanged) {
				vm.getMainList(context, true)
			}
		})

		// Position 0 maps to 0 and any other position maps to 1. These values become the adapters'
		// view types: 0 for scenes and 1 for playlists.
		requireView().findViewById<TabLayout>(R.id.categoryTabLayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
			override fun onTabSelected(tab: TabLayout.Tab) {
				typeChanged = true
				if (tab.position != 0) {
					vm.typeTab.value = 1
				} else {
					vm.typeTab.value = 0
				}
			}
			override fun onTabUnselected(tab: TabLayout.Tab?) {}
			override fun onTabReselected(tab: TabLayout.Tab?) {}
		})

		requireView().findViewById<TabLayout>(R.id.sortTabLayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
			override fun onTabSelected(tab: TabLayout.Tab) {
				sortChanged = true
				if (tab.position != 0) {
					vm.sortTab.value = 1
				} else {
					vm.sortTab.value = 0
				}
			}
			override fun onTabUnselected(tab: TabLayout.Tab?) {}
			override fun onTabReselected(tab: TabLayout.Tab?) {}
		})

		// Seeds the subtitle with the devices the controller already holds.
		vm.numberOfPreviewingDevices.value = DiscoverPreviewController.getNumberOfAccessories()
	}

	/**
	 * The device count is read again after the effect is handed over.
	 */
	override fun effectPressed(effect: Effect?) {
		DiscoverPreviewController.setEffect(effect, context!!)
		vm.numberOfPreviewingDevices.value = DiscoverPreviewController.getNumberOfAccessories()
	}

	/**
	 * The intent carries only the UUID. If the effect is null the coroutine returns early and
	 * nothing opens. The effect is saved before startActivity, and if the view is destroyed first
	 * the job is cancelled.
	 */
	override fun effectDetailPressed(effect: Effect?) {
		val intent = Intent(context, DiscoverSceneDetailActivity::class.java)
		intent.putExtra("EFFECT_UUID", effect?.uuid)
		JalnerelApplication.mLoggingInstance.sendFirebaseEvent("DISCOVER", "scene_detail")
		launch {
			effect ?: return@launch
			Effect.saveEffect(effect)
			startActivity(intent)
		}
	}

	override fun playlistPressed(playlist: Playlist?) {
		DiscoverPreviewController.setPlaylist(playlist, context!!)
	}

	/**
	 * Mirrors effectDetailPressed, saving through PlaylistDAO and passing the UUID under its own
	 * key.
	 */
	override fun playlistDetailPressed(playlist: Playlist?) {
		val intent = Intent(context, DiscoverPlaylistDetailActivity::class.java)
		intent.putExtra("PLAYLIST_UUID", playlist?.uuid)
		JalnerelApplication.mLoggingInstance.sendFirebaseEvent("DISCOVER", "playlist_detail")
		launch {
			playlist ?: return@launch
			PlaylistDAO.savePlaylist(playlist)
			startActivity(intent)
		}
	}

	/**
	 * Nothing is shown without an activity. With a connection, a fetch-failure toast is shown;
	 * without one, the Wi-Fi toast is shown.
	 */
	private fun showFailedToGetScenesToast() {
		var failedToGetScenesToast: Toast
		if (activity != null) {
			if (Helpers.hasInternetConnection(context)) {
				failedToGetScenesToast = Toast.makeText(activity, R.string.failedToGetScenes, Toast.LENGTH_SHORT)
				failedToGetScenesToast.show()
			} else {
				Helpers.sendWifiUnavailableToast()
			}
		}
	}

	override fun showDeviceSelectorPage(autoSelect: Boolean) {
		// A new dialog is built only when none exists or the last one is no longer visible, so
		// repeated taps don't stack dialogs. It receives the current selection and all known
		// accessories, and the chosen UUIDs go back to the controller.
		if (deviceSelectDialogFragment == null || deviceSelectDialogFragment != null && !deviceSelectDialogFragment!!.isVisible) {
			deviceSelectDialogFragment = DeviceSelectDialogFragment.newInstance(
				DiscoverPreviewController.getAccessoryUUIDS(),
				object : DeviceSelectDialogFragment.DeviceSelectDialogFragmentListener{
					override fun devicesSelected(deviceUuids: List<String>) {
						DiscoverPreviewController.setAccessoryUUIDS(deviceUuids, context!!)
						vm.numberOfPreviewingDevices.value = DiscoverPreviewController.getNumberOfAccessories()
					}
				}, true, DiscoverPreviewController.getAllAccessoryUUIDS())
			this.deviceSelectDialogFragment!!.show(activity!!.supportFragmentManager, TAG)
		}
	}

	private fun onTopPressed(){
		requireView().findViewById<RecyclerView>(R.id.mainRecyclerView)?.layoutManager?.scrollToPosition(0)
	}

	override fun onDestroyView() {
		// Only the children are cancelled, so the scope stays usable if the view is created again;
		// pending detail launches are dropped.
		mainScope.coroutineContext.cancelChildren()
		super.onDestroyView()
	}

	// Loads the next page once the end of a list has been scrolled into view
	private val recyclerViewOnScrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
		// This triggers when the last item is visible. For example, with 5 children on screen, the
		// first visible item at 15 and 20 items in total, 5 + 15 >= 20. The >= 0 check rules out
		// -1 (no visible position) on an empty list. It fires on every scroll event at the end, so
		// the view model is called again each time.
		override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
			super.onScrolled(recyclerView, dx, dy)
			// The cast throws unless both lists use a LinearLayoutManager.
			val linearLayoutManager: LinearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
			val visibleItemCount = linearLayoutManager.childCount
			val totalItemCount = linearLayoutManager.itemCount
			val pastVisiblesItems = linearLayoutManager.findFirstVisibleItemPosition()
			if (visibleItemCount + pastVisiblesItems >= totalItemCount && pastVisiblesItems >= 0) {
				if(recyclerView == requireView().findViewById<RecyclerView>(R.id.mainRecyclerView)) {
					vm.getMainList(context, false)
				}
				else if(recyclerView == requireView().findViewById<RecyclerView>(R.id.featuredRecyclerView)){
					vm.getFeaturedList(context, false)
				}
			}
		}
	}

	override fun getPosition(): Int {
		return 1
	}

	override fun setScroll(scrollValue: Int) {}

	override fun showSeizureWarningDiscover(): Boolean {
		return false
	}

	private var showSeizureWarning: Boolean = false

	/**
	 * Recomputed on every featured bind as the list's measured width minus its left and right
	 * padding. For example, 1080 - 32 - 32 = 1016 pixels is passed to the cell.
	 */
	private var featuredCellWidth: Int = 0

	private inner class FeaturedRecyclerViewAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {
		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
			return if(viewType == 0){
				val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_discover_featured_scene, parent, false)
				DiscoverFeaturedSceneCell(view, this@DiscoverFragment)
			}
			else{
				val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_discover_featured_playlist, parent, false)
				DiscoverFeaturedPlaylistCell(view, this@DiscoverFragment)
			}
		}

		/**
		 * For example, 20 loaded items while loading gives 30 rows, and a null list that isn't
		 * loading gives 0.
		 */
		override fun getItemCount(): Int {
			var count = 0
			if(vm.featuredList.value != null){
				count = vm.featuredList.value!!.size
			}
			// Extra placeholder cells while loading
			if(vm.isLoadingFeatured.value == true){
				count += 10
			}
			return count
		}

		override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
			featuredCellWidth = requireView().findViewById<RecyclerView>(R.id.featuredRecyclerView).measuredWidth - requireView().findViewById<RecyclerView>(R.id.featuredRecyclerView).paddingLeft - requireView().findViewById<RecyclerView>(R.id.featuredRecyclerView).paddingRight
			// A holder binds only when its class matches the current tab. A holder created under
			// the other type is left unbound. Positions past the list's end bind null as a
			// placeholder.
			if(holder is DiscoverFeaturedSceneCell && vm.typeTab.value != null && vm.typeTab.value == 0) {
				if(position < vm.featuredList.value!!.size){
					// The raw list element is wrapped as an Effect or a Playlist, depending on the
					// tab.
					holder.bind(Effect(vm.featuredList.value!![position]), featuredCellWidth)
				}
				else{
					holder.bind(null, featuredCellWidth)
				}
			}
			if(holder is DiscoverFeaturedPlaylistCell && vm.typeTab.value != null && vm.typeTab.value == 1) {
				if(position < vm.featuredList.value!!.size){
					holder.bind(Playlist(vm.featuredList.value!![position]), featuredCellWidth)
				}
				else{
					holder.bind(null, featuredCellWidth)
				}
			}
		}

		/**
		 * Every row shares one view type equal to the tab value, so switching tabs makes
		 * RecyclerView create holders of the other cell class.
		 */
		override fun getItemViewType(position: Int): Int {
			return vm.typeTab.value!!
		}
	}

	/**
	 * Same counting and binding scheme as the featured adapter, with no cell width.
	 */
	private inner class MainRecyclerViewAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {

		override fun onCreateViewHolder(
			parent: ViewGroup,
			viewType: Int
		): RecyclerView.ViewHolder {
			return if(viewType == 0){
				val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_discover_scene, parent, false)
				DiscoverSceneCell(view, this@DiscoverFragment)
			} else{
				val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_discover_playlist, parent, false)
				DiscoverPlaylistCell(view, this@DiscoverFragment)
			}
		}

		override fun getItemCount(): Int {
			var count = 0
			if(vm.mainList.value != null){
				count = vm.mainList.value!!.size
			}
			// Extra placeholder cells while loading
			if(vm.isLoadingMain.value == true){
				count += 10
			}
			return count
		}

		override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
			if(holder is DiscoverSceneCell && vm.typeTab.value != null && vm.typeTab.value == 0) {
				if(position < vm.mainList.value!!.size){
					holder.bind(Effect(vm.mainList.value!![position]))
				}
				else{
					holder.bind(null)
				}
			}
			if(holder is DiscoverPlaylistCell && vm.typeTab.value != null && vm.typeTab.value == 1) {
				if(position < vm.mainList.value!!.size){
					holder.bind(Playlist(vm.mainList.value!![position]))
				}
				else{
					holder.bind(null)
				}
			}
		}

		override fun getItemViewType(position: Int): Int {
			return vm.typeTab.value!!
		}
	}

	companion object {
		private const val TAG = "DiscoverFragment"
		private const val FIREBASE_EVENT_LABEL = "Discover"

		/**
		 * Returns a fragment with an empty argument bundle.
		 */
		fun newInstance(): DiscoverFragment {
			val args = Bundle()
			val fragment = DiscoverFragment()
			fragment.arguments = args
			return fragment
		}
	}
}
