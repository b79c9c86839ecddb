/*
 * Lets the user pick a product to add. A CustomTabStrip of categories decides which category the
 * ProductSelectRecyclerViewAdapter shows, and the fragment receives the rows' button taps as their
 * ProductCardListener. Primary taps open a PreSetupFragment dialog. Secondary taps are routed by
 * product type to a ProductCardFragment dialog, a Bluetooth-limit alert, an ACTION_VIEW intent or
 * HubsAndLightsActivity.addRemote. The onboarding flag arrives through the newInstance arguments
 * and is read in onCreate, before onCreateView uses it.
 */
package me.jalnerel.jalnerel.fragments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import kotlin.jvm.JvmStatic

import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.HubsAndLightsActivity
import me.jalnerel.jalnerel.customui.CustomTabStrip
import me.jalnerel.jalnerel.dialogfragments.PreSetupFragment
import me.jalnerel.jalnerel.dialogfragments.ProductCardFragment
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.viewmodels.onboarding.OnboardingViewModel

class ProductSelectFragment : ServiceBoundFragment(), CustomTabStrip.CustomTabStripDelegate,
    ProductCardFragment.ProductCardListener {

    /**
     * Only the initializers of tabNames and tabTypes read this flag. They run once at construction
     * while it is false, so both take their three-entry branch, and changing the var later does
     * not rebuild them.
     */
    private var secretLabsBuild = false

    /**
     * tabNames and tabTypes are parallel: tab index i selects tabTypes[i], so both must keep the
     * same order and length. For example, index 2 gives ACCESSORIES in the three-tab case.
     */
    val tabNames = if (secretLabsBuild) {       intArrayOf(R.string.decor, R.string.essentials, R.string.smarterPartners, R.string.accessories)

    } else              intArrayOf(R.string.decor, R.string.essentials, R.string.accessories)

    private val tabTypes: List<ProductSelectRecyclerViewAdapter.Category> = if (secretLabsBuild) {listOf(ProductSelectRecyclerViewAdapter.Category.DECOR,
        ProductSelectRecyclerViewAdapter.Category.ESSENTIALS,
        ProductSelectRecyclerViewAdapter.Category.SMARTER_PARTNERS,
        ProductSelectRecyclerViewAdapter.Category.ACCESSORIES) }
    else {listOf(ProductSelectRecyclerViewAdapter.Category.DECOR,
        ProductSelectRecyclerViewAdapter.Category.ESSENTIALS,
        ProductSelectRecyclerViewAdapter.Category.ACCESSORIES)
    }

    private lateinit var productSelectRecyclerViewAdapter: ProductSelectRecyclerViewAdapter
    private var isOnboarding : Boolean = false
    private lateinit var vm: OnboardingViewModel

    /**
     * The view model is scoped to the hosting activity, so its page marker and accessoryUUID are
     * shared with that activity's other fragments. onActivityResult relies on vm having been set
     * here.
     */
    override fun onAttach(context: Context) {
        vm = ViewModelProvider(this.requireActivity()).get(OnboardingViewModel::class.java)
        vm.currentPage.value = "choose_product"
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If the arguments or the key are missing, isOnboarding stays false. onCreate runs before
        // onCreateView, so the padding check there sees this value.
        isOnboarding = arguments?.getBoolean(IS_ONBOARDING_TAG, false)?:false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val mActivity = requireActivity() as AppCompatActivity
        mActivity.supportActionBar?.setTitle(getString(R.string.addDevice))

        // Passing this fragment as the delegate is what routes tab changes to tabSelectedAtIndex.
        requireView().findViewById<CustomTabStrip>(R.id.productSelectPagerTabStrip).setTabs(
            tabNames,
            "PRODUCT_PAIRING_CATEGORY",
            this,
            true)
        requireView().findViewById<CustomTabStrip>(R.id.productSelectPagerTabStrip).visibility = View.VISIBLE

        productSelectRecyclerViewAdapter = ProductSelectRecyclerViewAdapter()
        productSelectRecyclerViewAdapter.setListener(this)
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.productSelectRecyclerView)
        recyclerView.adapter = productSelectRecyclerViewAdapter

        val tabStrip = requireView().findViewById<CustomTabStrip>(R.id.productSelectPagerTabStrip)
        // The first category comes from the strip's current tab rather than always index 0, so
        // that index must be valid in tabTypes.
        productSelectRecyclerViewAdapter.updateCategory(tabTypes[tabStrip.currentTab])
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_product_select, container, false) as ViewGroup

        // Outside onboarding, the layout's padding is cleared to zero on every side.
        if (!isOnboarding)
            view.findViewById<ConstraintLayout>(R.id.productSelectConstraintLayout)?.setPadding(0, 0, 0, 0)

        return view
    }

    private fun openCard(deviceType: Accessory.TYPE) {

        // if we try to pair a bluetooth device while bluetooth is not enabled
        if (Accessory.IsBluetoothAccessoryType(deviceType) && !Helpers.bluetoothEnabled()){
            context?.let { Helpers.showNoBluetoothMessage(it) }
        }
        else {
            // If activity is null, the metrics stay zeroed, but in that case the show call below
            // is skipped anyway.
            val displayRectangle = DisplayMetrics()
            activity?.windowManager?.defaultDisplay?.getMetrics(displayRectangle)

            val fragment: ProductCardFragment =
                ProductCardFragment.newInstance(
                    deviceType,
                    displayRectangle.widthPixels,
                    displayRectangle.heightPixels,
                    isOnboarding
                )
            fragment.setListener(this)

            if (activity != null) {
                fragment.show(requireActivity().supportFragmentManager, "${deviceType}card")
            }
        }
    }

    override fun primaryButtonPressed(product: Accessory.TYPE) {
        val displayRectangle = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(displayRectangle)

        val fragment: PreSetupFragment =
            PreSetupFragment.newInstance(
                product,
                displayRectangle.widthPixels - 200,
                displayRectangle.heightPixels - 200,
                true
            )

        if (activity != null) {
            fragment.show(requireActivity().supportFragmentManager, product.name)
        }
    }

    override fun secondaryButtonPressed(accessory: Accessory.TYPE) {
        // Every type the branches don't name falls into the empty else, so its secondary button
        // does nothing.
        when (accessory) {
            Accessory.TYPE.A19, Accessory.TYPE.LIGHT_STRIPS -> {
                // Bluetooth types are checked against the hub service's accessory limit before
                // anything is opened; at the limit, only the alert appears.
                if (HubConnectionService.hasReachedBluetoothAccessoriesLimit()) {
                    showMaxBluetoothError()
                } else {
                    openCard(accessory)
                }
            }
            Accessory.TYPE.SECRETLABS_LIGHT_STRIPS -> {
                if (HubConnectionService.hasReachedBluetoothAccessoriesLimit()) {
                    showMaxBluetoothError()
                } else {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("https://partner-store.example/pages/desk")
                    startActivity(intent)
                }
            }
            Accessory.TYPE.REMOTE -> {
                // While onboarding, a remote gets a product card like the other types; otherwise
                // addRemote requires the fragment to be attached, since context!! throws when it
                // is not.
                if (isOnboarding){
                    openCard(accessory)
                }
                else{
                    HubsAndLightsActivity.addRemote(context!!)
                }
            }
            Accessory.TYPE.ULP,
            Accessory.TYPE.ELEMENTS,
            Accessory.TYPE.CANVAS,
            Accessory.TYPE.AURORA,
            Accessory.TYPE.LINES -> {
                openCard(accessory)
            }
            else -> {}
        }
    }

    /**
     * The OK button has a null listener, so it only dismisses the alert.
     */
    private fun showMaxBluetoothError() {
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.maxBluetoothDevicesError)
            .setPositiveButton(R.string.ok, null)
            .show()
    }

    /**
     * Only request code 52 is handled; every other result goes to super and nothing else.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The extra is read with a "" default. If data or its extras are null, the UUID is set to
        // the empty string.
        if (requestCode == 52) {
            vm.accessoryUUID = data?.extras?.getString("ACCESSORY_UUID_TAG", "") ?: ""
        }
    }

    /**
     * The strip reports the selected index, which maps straight into tabTypes to switch the
     * adapter's category.
     */
    override fun tabSelectedAtIndex(index: Int) {
        productSelectRecyclerViewAdapter.updateCategory(
            tabTypes[index]
        )
    }

    companion object {
        const val TAG = "ProductSelectFragment"
        private const val IS_ONBOARDING_TAG = "IS_ONBOARDING_TAG"

        /**
         * The onboarding flag is stored in the arguments Bundle rather than a field, so it is
         * still present when the framework recreates the fragment.
         */
        @JvmStatic
        fun newInstance(isOnboarding: Boolean) =
            ProductSelectFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(IS_ONBOARDING_TAG, isOnboarding)
                }
            }
    }
}
