/*
 * Drives a dashboard screen that pages through the view model's accessories in a ViewPager. After
 * the last accessory there is one extra page, and the screen shows power, brightness and warning
 * controls for the selected accessory. Nearly all state lives in a DashboardViewModel shared with
 * the hosting activity. onCreateView calls setupVM to build the pager adapter and observers before
 * onViewCreated restores the saved page and wires the controls. Page selection flows through
 * auroraSelectedAtIndex into the view model, and view model LiveData flows back into the switch,
 * seek bar and labels. isValueFromUserTouch separates touches from programmatic updates, so that
 * only touches are sent to the device. onDestroyView saves the current page index, and
 * onViewCreated restores it the next time.
 */
package me.jalnerel.jalnerel.fragments.dashboard

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.activities.WarningsActivity
import me.jalnerel.jalnerel.activities.dashboard.MainActivity
import me.jalnerel.jalnerel.customui.dashboard.LockableNestedScrollView
import me.jalnerel.jalnerel.dialogfragments.TextInputDialog
import me.jalnerel.jalnerel.fragments.ServiceBoundFragment
import me.jalnerel.jalnerel.listeners.MainActivityDelegate
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.BasicAnimation
import me.jalnerel.jalnerel.models.SimpleScene
import me.jalnerel.jalnerel.models.dao.AccessoryDAO
import me.jalnerel.jalnerel.models.dao.HomeDAO
import me.jalnerel.jalnerel.models.dao.PlaylistDAO
import me.jalnerel.jalnerel.models.dao.RoomsDAO
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import me.jalnerel.jalnerel.utilities.dashboard.BasicSceneCreator
import me.jalnerel.jalnerel.utilities.dashboard.PlaylistCreateActivity
import me.jalnerel.jalnerel.utilities.dashboard.RoomsActivity
import me.jalnerel.jalnerel.utilities.dashboard.SceneCreator
import me.jalnerel.jalnerel.utilities.intentTo
import me.jalnerel.jalnerel.viewmodels.dashboard.AnimationSelectorViewModel
import me.jalnerel.jalnerel.viewmodels.dashboard.DashboardViewModel

/**
 * Uses MainScope as its coroutine scope, so launched work runs on the main thread until
 * onDestroyView cancels the scope's children.
 */
class DashboardFragment() : ServiceBoundFragment(),
	MainActivityDelegate,
	CoroutineScope by MainScope() {
	private var isDisplayingTutorial = false
	/**
	 * Created once per fragment instance and kept when the view is recreated; reloadAnimations and
	 * the currentAurora observer point it at a device uuid.
	 */
	private var animationSelectorFragment: AnimationSelectorFragment? = null
	private var mAuroraViewPager: ViewPager? = null
	/**
	 * Created in setupVM, so it is only usable after onCreateView; onViewCreated and onResume read
	 * its count or notify it without checking.
	 */
	internal lateinit var auroraPagerAdapter: AuroraPagerAdapter
	lateinit var floatingActionMenu: FloatingActionMenu
	lateinit var topLayout: RelativeLayout
	/**
	 * Set to true by touches on the switch and the seek bar. The view model observers reset it to
	 * false just before they set those controls in code, so that their own changes are not sent
	 * back to the device.
	 */
	private var isValueFromUserTouch: Boolean = false
	/**
	 * The accessory count the adapter was last notified for. onResume sets it to -1, which no list
	 * size can equal, so the next updateAccessoryList always notifies the adapter.
	 */
	private var deviecItemCount = 0
	/**
	 * Null until the first update, so the first updateAccessoryList always shows or hides the
	 * empty card; after that it only acts when emptiness flips.
	 */
	private var emptyDashboard: Boolean? = null
	private var showingInteractive: Boolean? = null
	private var tutorialType: MainActivity.TutorialType? = null
	/**
	 * True while the extra page after the last accessory has hidden the bottom card and menu; the
	 * next accessory page shows them again and clears it.
	 */
	private var cameFromEnd: Boolean = false
	/**
	 * Obtained from the activity's ViewModelProvider, so other fragments of the same activity that
	 * ask for it share this instance.
	 */
	internal lateinit var vm: DashboardViewModel
	private lateinit var animVM: AnimationSelectorViewModel

	/**
	 * Only the Animation overload must be implemented; the other press and swipe callbacks default
	 * to doing nothing, and checkForOneFillTutorial defaults to false.
	 */
	interface DashboardFragmentListener {
		fun onEffectPressed(animation: Animation?)

		fun onEffectPressed(basicAnimation: BasicAnimation) {}

		fun onEffectPressed(scene: SimpleScene) {}

		fun onEffectSwiped() {}

		fun checkForOneFillTutorial(): Boolean = false
	}

	private var listener: DashboardFragmentListener? = null

	override fun getPosition() = 0

	override fun setScroll(scrollValue: Int) {}

	/**
	 * Looked up on every read; requireView throws IllegalStateException before the view exists or
	 * after it is destroyed.
	 */
	val bottomLayout: NestedScrollView?
		get() = requireView().findViewById<LockableNestedScrollView>(R.id.scrollView)

	fun setListener(listener: DashboardFragmentListener) {
		this.listener = listener
	}

	override fun onDestroyView() {
		// cancelChildren stops pending launches but keeps the scope itself alive, so a recreated
		// view can launch again.
		coroutineContext.cancelChildren()

		// save the latest viewpager position
		JalnerelApplication.context.get()?.let {
			// Falls back to 0 when setupVM never ran or no index is set; a saved 3 is read back by
			// onViewCreated as the starting page.
			val current = if (::vm.isInitialized) {
				vm.currentAuroraIndex.value ?: 0
			} else {
				0
			}
			SharedPreferenceHelpers.putAuroraCardPosition(it, current)
		}

		super.onDestroyView()
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		val fragmentLayout =
				inflater.inflate(R.layout.fragment_dashboard_pager, container, false) as ViewGroup
		mAuroraViewPager = fragmentLayout.findViewById(R.id.auroraViewPager)
		// Only page selection matters here; each selected page goes through auroraSelectedAtIndex.
		mAuroraViewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
			override fun onPageScrollStateChanged(state: Int) {}

			override fun onPageScrolled(
				position: Int,
				positionOffset: Float,
				positionOffsetPixels: Int
			) {
			}

			override fun onPageSelected(position: Int) {
				auroraSelectedAtIndex(position)
			}
		})
		// Must run before the adapter assignment below, because setupVM is what creates
		// auroraPagerAdapter.
		setupVM()
		// Keeps up to four pages on each side of the current one alive instead of recreating them
		// while swiping.
		mAuroraViewPager?.offscreenPageLimit = 4
		mAuroraViewPager?.adapter = auroraPagerAdapter
		floatingActionMenu = fragmentLayout.findViewById(R.id.fab)

		launch { setUpFloatingActionMenu() }
		val tabLayout = fragmentLayout.findViewById<TabLayout>(R.id.tab_layout)

		// Tabs are built from the pager's adapter pages, so they follow notifyDataSetChanged on
		// the adapter.
		tabLayout?.setupWithViewPager(mAuroraViewPager)
		topLayout = fragmentLayout.findViewById(R.id.topLayout)

		return fragmentLayout
	}

	/**
	 * Uses requireView throughout, so it can only run once the view exists; onViewCreated calls
	 * it.
	 */
	private fun initClickListeners() {
		requireView().findViewById<ConstraintLayout>(R.id.roomsButton).setOnClickListener {
			startActivity(intentTo(RoomsActivity))
		}
		requireView().findViewById<ImageView>(R.id.warningsIcon).setOnClickListener {
			val intent = Intent(
				activity,
				WarningsActivity::class.java
			)

			startActivity(intent)
		}
		// Returning false lets the switch still handle the touch; the listener only marks the next
		// check change as made by the user.
		requireView().findViewById<SwitchCompat>(R.id.statusSwitch)
			.setOnTouchListener { _, _ ->
				isValueFromUserTouch = true
				false
			}
		// Logs the toggle, then hands the new state and the touch flag to the view model. The
		// service comes from casting the context to MainActivity, so this fragment must be hosted
		// there.
		requireView().findViewById<SwitchCompat>(R.id.statusSwitch)?.apply {
			setOnCheckedChangeListener { _, isChecked ->
				if (isChecked) {
					JalnerelApplication.mLoggingInstance.sendFirebaseEvent(
						"Dashboard", "power_toggle_on"
					)
				} else {
					JalnerelApplication.mLoggingInstance.sendFirebaseEvent(
						"Dashboard", "power_toggle_off"
					)
				}

				if (::vm.isInitialized) {
					vm.onDidChangeForAurora(
						(this@DashboardFragment.context as MainActivity).service,
						isChecked,
						isValueFromUserTouch
					)
				}
			}
		}

		// Shows the brightness label while the thumb is dragged and moves the label with the
		// finger; returning false lets the seek bar still process the event.
		requireView().findViewById<SeekBar>(R.id.seekBar)
			.setOnTouchListener { view, event ->
				when (event.action) {
					MotionEvent.ACTION_MOVE -> {
						isValueFromUserTouch = true
						val overlay = requireView().findViewById<RelativeLayout>(R.id.brightnessLabelOverlay)
						overlay.visibility = View.VISIBLE
						val seekBar = requireView().findViewById<SeekBar>(R.id.seekBar)

						// keep the brightness label within the bounds of the seek bar
						if (view.x + event.x < seekBar.left) {
							val location = IntArray(2)
							seekBar.getLocationOnScreen(location)
							overlay.x = (location[0] - overlay.width / 2).toFloat()
						} else if (view.x + event.x > seekBar.right) {
							val location = IntArray(2)
							seekBar.getLocationOnScreen(location)
							overlay.x = (location[0] + seekBar.width - overlay.width / 2).toFloat()
						} else {
							overlay.x = event.rawX - overlay.width / 2
						}
					}

					MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
						requireView().findViewById<RelativeLayout>(R.id.brightnessLabelOverlay)
							.visibility = View.INVISIBLE
					}
				}
				return@setOnTouchListener false
			}
		requireView().findViewById<SeekBar>(R.id.seekBar)?.apply {
			setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
				// Updates the label for every change, including those set by the brightness
				// observer, but only forwards a value after a touch set the flag.
				override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
					requireView().findViewById<TextView>(R.id.brightnessProgressView).text =
							 progress.toString()
					if (isValueFromUserTouch && ::vm.isInitialized) {
						vm.brightnessDidChangeAtForAurora(
							(activity as MainActivity).service,
							progress
						)
					}
				}

				override fun onStartTrackingTouch(seekBar: SeekBar) {}

				// Hides the label and logs the final value under an event name picked by device
				// type, testing isULP first and then isCanvas. It then sends the released position
				// once more.
				override fun onStopTrackingTouch(seekBar: SeekBar) {
					requireView().findViewById<RelativeLayout>(R.id.brightnessLabelOverlay)
						.visibility = View.INVISIBLE
					val params = HashMap<String, Any>(1)
					params["brightness"] = seekBar.progress
					if (vm.currentAurora.value?.isULP == true) {
						JalnerelApplication.mLoggingInstance.sendFirebaseEvent(params, "Dashboard", "brightness_changed_hexagon")
					} else if (vm.currentAurora.value?.isCanvas == true) {
						JalnerelApplication.mLoggingInstance.sendFirebaseEvent(params, "Dashboard", "brightness_changed_canvas")
					} else {
						JalnerelApplication.mLoggingInstance.sendFirebaseEvent(
							params, "Dashboard", "brightness_changed_lp")
					}

					if (isValueFromUserTouch && ::vm.isInitialized) {
						vm.brightnessDidChangeAtForAurora(
							(activity as MainActivity).service,
							seekBar.progress
						)
					}
				}
			})
		}

	}

	override fun onResume() {
		super.onResume()
		Log.e(TAG, " =============== OnResume")
		// Clears the selection so that it is rebuilt from the stored index once the dashboard list
		// update completes.
		vm.currentAurora.value = null
		deviecItemCount = -1
		// The block runs as a callback; requireView inside it throws IllegalStateException if the
		// view is gone by then, which is caught and logged.
		AccessoryDAO.updateShowOnDashboard {
			try {
				vm.currentRoomName.value =
					if (HomeDAO.isCurrentHomeDisplayAllDevices())
						context?.resources?.getString(R.string.allRooms)
					else RoomsDAO.currentDefaultRoomName()
				// only re-select when the accessory list is not known to be empty
				if (vm.accessories.value?.isEmpty() != true) {
					// A stored index of 2 re-selects page 2, restoring currentAurora, the header
					// and the warnings for that accessory.
					val startingIndex = vm.currentAuroraIndex.value ?: 0
					auroraSelectedAtIndex(startingIndex)
				}
				// Calls the observer directly so that the empty card and adapter refresh even when
				// the accessory LiveData did not emit a new value.
				accessoryObserver.onChanged(vm.accessories.value)
			} catch (e: IllegalStateException) {
				JalnerelLog.d(TAG, "Error calling update", e)
			}
		}
		// The view model exists only after onCreateView, so the check guards against resuming
		// before setupVM has run.
		if (::vm.isInitialized) {
			reconnectDevices()
		}
		auroraPagerAdapter.notifyDataSetChanged()
		// The playlist button stays hidden in both cases; it keeps its layout space only when the
		// selected accessory has playlists enabled.
		requireView().findViewById<FloatingActionButton>(R.id.fab_create_playlist).visibility =
				if (currentAurora?.playlistEnabled == true) View.INVISIBLE else View.GONE
	}

	/**
	 * Does nothing when the selector fragment has not been created yet.
	 */
	fun reloadAnimations(deviceUuid: String) {
		JalnerelLog.d(TAG, "relaoding animations$deviceUuid")
		animationSelectorFragment?.setupWithDevice(deviceUuid)
	}

	/**
	 * Asks the bound service to retry every valid, unreachable accessory that has a pairing id.
	 * Nothing happens when the activity is not a ServiceBoundActivity or has no service.
	 */
	private fun reconnectDevices() {
		val conn = (activity as? ServiceBoundActivity)?.service
		vm.accessories.value.orEmpty().forEach {
			if (conn != null && it.isValid && !it.isReachable) {
				it.accessoryPairingId?.let { pairingId ->
					conn.retryConnection(pairingId)
				}
			}
		}
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		if (animationSelectorFragment == null) {
			animationSelectorFragment = AnimationSelectorFragment.newInstance(
				enableEdit = true,
				enableBasic = true,
				multiSelect = false,
				showPlaylist = true,
				showFromPlaylist = true
			)
		}
		// Runs on each view creation so that the retained selector is placed into the new
		// animationSelector container.
		fragmentManager?.beginTransaction()
			?.replace(
				R.id.animationSelector,
				animationSelectorFragment!!
			)
			?.commit()

		initClickListeners()

		// With 4 accessories the adapter has 5 pages. A saved 4 or 7 becomes 3, so an accessory is
		// shown instead of the extra page. Clamping then keeps any other saved value between 0 and
		// count - 1.
		context?.let { ctx ->
			mAuroraViewPager?.let { pager ->
				var lastCardPosition = SharedPreferenceHelpers.getAuroraCardPosition(ctx)
				// don't restore onto the last page while there are accessories
				if (lastCardPosition >= auroraPagerAdapter.count - 1 && vm.getAccessoriesSize() != 0) {
					lastCardPosition = auroraPagerAdapter.count - 2
				}

				pager.currentItem = Helpers.clamp(lastCardPosition, 0, auroraPagerAdapter.count - 1)
			}
		}
		// Sets the initial room label; the currentRoomName observer overwrites it when the view
		// model publishes a name.
		if(HomeDAO.currentHomeCopy().showAllDevices){
			requireView().findViewById<TextView>(R.id.dashboardRoomName).text = getString(R.string.allRooms)
		}
		else{
			requireView().findViewById<TextView>(R.id.dashboardRoomName).text = getString(R.string.unassignedDevices)
		}

		launch { setUpFloatingActionButtons() }
	}

	private fun setupVM() {
		// Both view models are scoped to the activity, which lets this fragment and the animation
		// selector see the same instances.
		vm = ViewModelProvider(requireActivity()).get(DashboardViewModel::class.java)
		animVM = ViewModelProvider(requireActivity()).get(
			AnimationSelectorViewModel::class.java)

		auroraPagerAdapter = AuroraPagerAdapter(vm, parentFragmentManager)
		// Observers use viewLifecycleOwner, so they stop when the view is destroyed and are
		// registered again on the next onCreateView.
		vm.accessories.observe(viewLifecycleOwner, accessoryObserver)

		// Mirrors the adapter's animation into the selector's view model and reloads its list so
		// that the selection shown matches.
		vm.currentAdapterAnimation.observe(viewLifecycleOwner, Observer {
			animVM.currentAdapterAnimation.value = it
			animVM.refreshAnimationList()
		})

		// Any change of the current accessory, including to null, reloads the selector for that
		// accessory's uuid.
		vm.currentAurora.observe(viewLifecycleOwner, Observer {
			animationSelectorFragment?.setupWithDevice(currentAurora?.uuid)
		})

		vm.goToCurrentScene.observe(viewLifecycleOwner, Observer { })

		vm.currentRoomName.observe(viewLifecycleOwner, Observer {
			it?.let {
				requireView().findViewById<TextView>(R.id.dashboardRoomName).text = it
			}
		})

		// Clearing the flag first makes the check change caused by setting isChecked count as not
		// made by the user.
		vm.currentAuroraIsON.observe(viewLifecycleOwner, Observer {
			it?.let {
				isValueFromUserTouch = false
				requireView().findViewById<SwitchCompat>(R.id.statusSwitch).isChecked = it
			}
		})

		vm.nestedScrollViewEnabled.observe(viewLifecycleOwner, Observer {
			requireView().findViewById<LockableNestedScrollView>(R.id.scrollView).isNestedScrollingEnabled =
					it == true
			bottomLayout?.isNestedScrollingEnabled = it == true
		})
		// Same pattern as the power switch: the programmatic progress change reaches
		// onProgressChanged with the flag false, so it is not sent back.
		vm.currentAuroraBrightness.observe(viewLifecycleOwner, Observer {
			it?.let {
				isValueFromUserTouch = false
				requireView().findViewById<SeekBar>(R.id.seekBar).progress = it
				Log.e(TAG, "check brightness warning $it")
			}
		})

		vm.warnings.observe(viewLifecycleOwner, Observer {
			requireView().findViewById<ImageView>(R.id.warningsIcon).visibility = if (it == true) View.VISIBLE else View.GONE
		})

		// When the deleted index is the current page, the pager jumps without animation to the
		// previous page, or to page 1 when page 0 was deleted. For example, deleting 3 while on 3
		// moves to 2. An IllegalStateException from requireView after the view is gone is
		// swallowed.
		vm.deviceDeleted.observe(viewLifecycleOwner, Observer {
			it?.let {
				JalnerelLog.d(
					"DashboardViewModel",
					"ic_delete at $it with current tab ${vm.currentAuroraIndex.value}"
				)
				try {
					if (vm.currentAuroraIndex.value == it) {
						val newIndex = if (it > 0) it - 1 else 1
						requireView().findViewById<ViewPager>(R.id.auroraViewPager).setCurrentItem(newIndex, false)
					}
					auroraPagerAdapter.notifyDataSetChanged()
				} catch (ex: java.lang.IllegalStateException) {
				}
			}
		})
	}

	/**
	 * Reads vm.accessories.value rather than its argument, and acts only when both are non-null;
	 * onResume also calls it directly.
	 */
	private val accessoryObserver = object : Observer<List<Accessory>> {
		override fun onChanged(accessories: List<Accessory>?) {
			accessories?.let {
				Log.e(TAG, " SetupVM observer")
				vm.accessories.value?.let {
					updateAccessoryList(it)
				}
			}
		}
	}
	/**
	 * Splits the work in two: the filtered room list drives the empty card, while the full list's
	 * size drives the adapter refresh.
	 */
	private fun updateAccessoryList(accessories: List<Accessory>) {
		var currentRoomAccessories = emptyList<Accessory>()
		val isShowAllDevices = HomeDAO.isCurrentHomeDisplayAllDevices()
		// When the home does not show all devices, only accessories in the current room are kept,
		// unless isCurrentHomeDisplayAllDevices is true; otherwise the whole list is used.
		currentRoomAccessories = if (!HomeDAO.currentHomeCopy().showAllDevices) {
			accessories.filter {
					it.room?.isCurrentRoom == true || isShowAllDevices
			}
		}
		else {
			accessories
		}
		Log.e(TAG," =============== update Accessory list on ${currentRoomAccessories.size}")

		if (emptyDashboard != currentRoomAccessories.isEmpty()) {
			if (currentRoomAccessories.isEmpty()) {
				// An empty room in a home that still has accessories shows the first home
				// accessory's name and keeps the rooms button visible, so that another room can be
				// picked.
				if (vm.getHasAccessories()) {
					val currentHomeAccessories =
						 HomeDAO.accessoriesForCurrentHome()
					if (currentHomeAccessories.isNotEmpty()) {
						requireView().findViewById<TextView>(R.id.toolbar_header).text =
								 currentHomeAccessories[0].name
						requireView().findViewById<ConstraintLayout>(R.id.roomsButton).visibility =
								 View.VISIBLE
					}
				}
				showEmptyCard()
			} else {
				hideEmptyCard()
			}
			emptyDashboard = currentRoomAccessories.isEmpty()
		}
		Log.e(TAG,"Device Count $deviecItemCount accessories.size ${accessories.size}")
		// Compares the full list size, so switching rooms with the same total count does not
		// notify the adapter.
		if (deviecItemCount != accessories.size) {
			deviecItemCount = accessories.size
			if (::auroraPagerAdapter.isInitialized) {
				Log.e(TAG,"Notificying data set change")
				auroraPagerAdapter.notifyDataSetChanged()
			} else {
				Log.e(TAG, " =============== NOT INITIALIZED")
			}
		}
	}

	/**
	 * Hides the controls, resets the header to the dashboard title and puts a new
	 * DashboardEmptyDeviceFragment into the emptyCard container each time.
	 */
	private fun showEmptyCard() {

		requireView().findViewById<LockableNestedScrollView>(R.id.scrollView)?.visibility = View.GONE
		requireView().findViewById<ImageView>(R.id.warningsIcon)?.visibility = View.GONE
		requireView().findViewById<FloatingActionMenu>(R.id.fab)?.visibility = View.GONE

		if (::topLayout.isInitialized) {
			topLayout.visibility = View.GONE
		}

		requireView().findViewById<TextView>(R.id.toolbar_header).setText(R.string.dashboard)

		fragmentManager?.beginTransaction()?.replace(
			R.id.emptyCard,
			DashboardEmptyDeviceFragment()
		)?.commit()

		requireView().findViewById<FrameLayout>(R.id.emptyCard)?.visibility = View.VISIBLE
	}

	/**
	 * The warnings icon is not restored here; the warnings observer sets its visibility.
	 */
	private fun hideEmptyCard() {
		requireView().findViewById<LockableNestedScrollView>(R.id.scrollView)?.visibility = View.VISIBLE
		requireView().findViewById<FloatingActionMenu>(R.id.fab)?.visibility = View.VISIBLE

		if (::topLayout.isInitialized) {
			topLayout.visibility = View.VISIBLE
		}

		requireView().findViewById<FrameLayout>(R.id.emptyCard)?.visibility = View.GONE
	}

	/**
	 * Null until setupVM has created the view model, which lets the create actions run safely
	 * before then and show the unavailable toast.
	 */
	private val currentAurora: Accessory?
		get() = if (::vm.isInitialized) vm.currentAurora.value else null

	/**
	 * Shows the wifi-unavailable toast when no accessory is selected or it cannot be connected;
	 * otherwise opens the basic scene creator for its uuid.
	 */
	fun createBasicScene() {
		val aurora = currentAurora
		if (aurora?.canBeConnected() != true) {
			Helpers.sendWifiUnavailableToast()
		} else {
			val intentCreateBasicEffect =
					intentTo(BasicSceneCreator)
			intentCreateBasicEffect.putExtra("IS_CREATING_BASIC_SCENE", true)
			intentCreateBasicEffect.putExtra("ACCESSORY_UUID_TAG", aurora.uuid)
			JalnerelApplication.mLoggingInstance.sendFirebaseEvent(
				"DASHBOARD", "new_basic_scene"
			)
			activity!!.startActivity(intentCreateBasicEffect)
		}
	}

	/**
	 * The palette flag is set only for the PALETTE tutorial and the scene creator flag only for
	 * SCENE_CREATOR. The activity starts the creator, so the result arrives there under
	 * SCENE_EDIT_CREATE_RESULT.
	 */
	private fun createPaintScene(isTutorialMode: Boolean, tutorialType: MainActivity.TutorialType?) {
		val aurora = currentAurora
		if (aurora?.canBeConnected() != true) {
			Helpers.sendWifiUnavailableToast()
		} else {
			JalnerelApplication.mLoggingInstance.sendFirebaseEvent(
				"DashBoard",
				"new paint scene"
			)

			val intent =
					intentTo(SceneCreator)
			intent.putExtra("IS_CREATING_NEW_EFFECT", true)
			intent.putExtra(
				"IS_STARTING_PALETTE_TUTORIAL",
				isTutorialMode && tutorialType == MainActivity.TutorialType.PALETTE
			)
			intent.putExtra(
				"IS_STARTING_SCENE_CREATOR_TUTORIAL",
				isTutorialMode && tutorialType == MainActivity.TutorialType.SCENE_CREATOR
			)
			intent.putExtra("IS_CREATING_PAINT_EFFECT", true)
			intent.putExtra(
				"ANIMATION_NAME_EXTRA",
				vm.currentAnimation.value?.name
			)
			intent.putExtra(
				"AURORA_UUID_EXTRA",
				aurora.uuid
			)
			activity?.startActivityForResult(intent, MainActivity.SCENE_EDIT_CREATE_RESULT)
		}
	}

	/**
	 * Unlike the paint flow, the palette tutorial flag is isTutorialMode itself and the
	 * paint-effect flag is false.
	 */
	private fun createDynamicScene(isTutorialMode: Boolean) {
		val aurora = currentAurora
		if (aurora?.canBeConnected() != true) {
			Helpers.sendWifiUnavailableToast()
		} else {
			JalnerelApplication.mLoggingInstance.sendFirebaseEvent(
				"DashBoard",
				"new dynamic scene"
			)

			val intent =
					intentTo(SceneCreator)
			intent.putExtra("IS_CREATING_NEW_EFFECT", true)
			intent.putExtra("IS_CREATING_PAINT_EFFECT", false)
			intent.putExtra(
				"IS_STARTING_PALETTE_TUTORIAL",
				isTutorialMode
			)
			intent.putExtra(
				"ANIMATION_NAME_EXTRA",
				vm.currentAnimation.value?.name
			)
			intent.putExtra(
				"AURORA_UUID_EXTRA",
				aurora.uuid
			)
			activity?.startActivityForResult(intent, MainActivity.SCENE_EDIT_CREATE_RESULT)
		}
	}

	private fun createPlayList() {
		val ctx = context ?: return
		val title = ctx.getString(R.string.createPlaylist)
		val listener = object : TextInputDialog.OnCompletionListener {
			override fun onComplete(text: String): Boolean {
				// Trims whitespace and control characters, which all sort at or below the space
				// character.
				val playlistName = text.trim { it <= ' ' }
				if (!PlaylistDAO.isNameUnique(playlistName)) {
					Helpers.sendCustomToast(R.string.anotherObjectByThatNameExists)
					return false
				}

				JalnerelLog.d(TAG, "Current Aurora uuid: ${vm.currentAurora.value?.uuid}")

				// Returns true without starting anything when no accessory is selected; a
				// duplicate name returns false above after the toast.
				val deviceUUID = vm.currentAurora.value?.uuid ?: return true

				JalnerelApplication.mLoggingInstance.sendFirebaseEvent("DASHBOARD","new_playlist")
				startActivity(
						intentTo(PlaylistCreateActivity).apply {
						putExtra("DEVICE_UUID", deviceUUID)
						putExtra("PLAYLIST_NAME", playlistName)
						putExtra("PLAYLIST_CREATE", true)
					}
				)
				return true
			}

			override fun onCancel() {
			}
		}
		val dialog = TextInputDialog(title, "", listener)
		dialog.show(ctx.supportFragmentManager, TAG)
	}

	/**
	 * Closes the menu with animation first, then dispatches on the tapped item's id; ids not
	 * listed do nothing.
	 */
	val onClickListener: View.OnClickListener = View.OnClickListener {

		val floatingActionMenu: FloatingActionMenu =
                this@DashboardFragment.floatingActionMenu
		floatingActionMenu.close(true)
		when (it.id) {
			R.id.basic_scene -> {
				createBasicScene()
			}
			R.id.dynamic_scene -> {
				// The dynamic scene counts as tutorial only for PALETTE, while the paint scene
				// also accepts SCENE_CREATOR and passes the type on.
				createDynamicScene(isTutorialMode = vm.isInTutorial && vm.tutorialType === MainActivity.TutorialType.PALETTE)
			}
			R.id.paint_scene -> {
				createPaintScene(
					isTutorialMode = vm.isInTutorial && (vm.tutorialType === MainActivity.TutorialType.PALETTE || vm.tutorialType === MainActivity.TutorialType.SCENE_CREATOR),
					vm.tutorialType
				)
			}
			R.id.playlist -> {
				createPlayList()
			}
		}
	}

	/**
	 * Pages 0 to size - 1 are accessories and page size is the extra page. With 3 accessories,
	 * page 3 hides the bottom card and menu and sets cameFromEnd. Picking page 1 afterwards
	 * restores them and selects accessory 1. Positions past size change nothing.
	 */
	private fun auroraSelectedAtIndex(position: Int) {
		if (!::vm.isInitialized) {
			return
		}
		Log.e(TAG,"aurora selected at $position")
		if (position < vm.getAccessoriesSize()) {
			if (cameFromEnd) {
				floatingActionMenu.visibility = View.VISIBLE
				requireView().findViewById<CardView>(R.id.bottomContainer).visibility = View.VISIBLE
				cameFromEnd = false
			}

			vm.currentAuroraIndex.value = position
			// Index and accessory are set together so that observers of currentAurora see an
			// accessory that matches currentAuroraIndex.
			vm.currentAurora.value = vm.accessories.value!![position]
			vm.currentAuroraBrightness.value?.let { vm.checkBrightnessSensor(it) }
			vm.checkWarnings()
			requireView().findViewById<TextView>(R.id.toolbar_header).text = vm.currentAurora.value?.name
			requireView().findViewById<ConstraintLayout>(R.id.roomsButton).visibility = if(this.currentAurora != null) View.VISIBLE else View.GONE
			Log.e(TAG,"aurora selected finished at $position")
		} else if (position == vm.getAccessoriesSize()) {
			requireView().findViewById<CardView>(R.id.bottomContainer).setVisibility(View.GONE)
			floatingActionMenu.setVisibility(View.GONE)
			vm.currentAuroraIndex.value = position
			cameFromEnd = true
		}
	}

	/**
	 * The cell identifiers run consecutively from 0 to 15 and must stay distinct, since each value
	 * names one kind of cell.
	 */
	companion object {
		const val TAG = "DashboardFragment"
		const val SHOW_SEIZURE_WARNING = "SHOW_SEIZURE_WARNING"

		const val FIREBASE_EVENT_LABEL = "dashboard"

		// Cell identifiers
		const val BASIC_EFFECT_CELL = 0
		const val EFFECT_CELL = 1
		const val ACTION_CELL = 2
		const val EMPTY_BASIC_CELL = 3
		const val EMPTY_COLOUR_CELL = 4
		const val EMPTY_MUSIC_CELL = 5
		const val EMPTY_ACTION_CELL = 6
		const val NO_AURORA_CELL = 7
		const val NO_JALNEREL_DEVICES_CELL = 8
		const val UPGRADE_AURORA_CELL = 9
		const val EMPTY_INTERACTIVE_CELL = 10
		const val CLOUD_SYNC_FAILED_CELL = 11
		const val PLAYLIST_CELL = 12
		const val EMPTY_PLAYLIST_CELL = 13
		const val EMPTY_FAV_CELL = 14
		const val EMPTY_SEARCH_CELL = 15

		const val PREVIOUS_SCENE_TYPE_TAG = "PREVIOUS_SCENE_TYPE_TAG"
	}
}
