/*
 * Shows a product card dialog for one accessory type. onCreateView reads the type, an onboarding
 * flag and a width/height pair from the arguments, inflates the card and finds its views, then
 * picks an initializer by type. That initializer fills the title, series name, time, image and
 * specs and appends to the shared "inside" and "tools" lists. Both ProductListsAdapter instances
 * hold those same list objects, so each initializer ends by notifying them. onResume sizes the
 * dialog window from the stored dimensions. The primary button reports the type to the listener
 * and dismisses; most types also wire the setup guide button to an assembly activity with request
 * code 52.
 */
package me.jalnerel.jalnerel.dialogfragments

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.BulletSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.A19AssemblyActivity
import me.jalnerel.jalnerel.activities.CanvasAssemblyActivity
import me.jalnerel.jalnerel.activities.ElementsAssemblyActivity
import me.jalnerel.jalnerel.activities.HexagonAssemblyActivity
import me.jalnerel.jalnerel.activities.LightStripAssemblyActivity
import me.jalnerel.jalnerel.activities.LinesAssemblyActivity
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.ExploreProductItem

class ProductCardFragment : DialogFragment() {

    /**
     * The listener is only read when the primary button is tapped, so it can be set any time
     * before that; without one the tap still dismisses the card.
     */
    fun setListener(listener: ProductCardListener) {
        this.listener = listener
    }

    // region Variables

    private var listener: ProductCardListener? = null
    private var isOnboarding: Boolean = false

    // endregion

    // region Lists Adapters

    private var insideStrings = mutableListOf<String>()
    /**
     * Parallel to insideStrings: index i of both lists describes the same cell, and the adapter
     * indexes both at the same position, so they must be appended in matching order and length.
     */
    private var insideImageIds = mutableListOf<Int>()
    /**
     * Paired with toolsImageIds the same way as the inside lists; of the initializers here, only
     * the canvas and ivy ones fill this pair.
     */
    private var toolsStrings = mutableListOf<String>()
    private var toolsImageIds = mutableListOf<Int>()
    /**
     * Positions in the inside list whose cell shows its divider view; the adapter checks this list
     * with contains, and only the essentials initializer adds to it.
     */
    private var seperatorIndex = mutableListOf<Int>()

    // endregion

    // region View Bindings

    private lateinit var productName: TextView
    private lateinit var productTime: TextView
    private lateinit var productImage: ImageView
    private lateinit var productSpecs: TextView
    private lateinit var setupGuideButton: TextView
    private lateinit var seriesName: TextView
    private lateinit var backButton: ImageView

    /**
     * Created in onCreateView before the type dispatch, because every initializer calls
     * notifyDataSetChanged on both adapters.
     */
    private lateinit var toolsAdapter: ProductListsAdapter
    private lateinit var insideAdapter: ProductListsAdapter

    // endregion

    // region Initializers

    private var product: Accessory.TYPE? = null

    // endregion

    // region Overridden fragment lifecycle

    override fun onCreateView(
        inflater: LayoutInflater,
        root: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The two-argument inflate attaches the layout to root when root is non-null and returns
        // root; with a null root it returns the inflated layout itself.
        val rootView = inflater.inflate(R.layout.fragment_product_card, root) as ViewGroup

        // Without arguments the type falls back to INCOMPATIBLE_DEVICE, which matches no branch of
        // the when below, so the card keeps its layout contents.
        product = if (arguments != null) {
            requireArguments().getSerializable(PRODUCT_BUNDLE_TAG) as Accessory.TYPE
        } else {
            Accessory.TYPE.INCOMPATIBLE_DEVICE
        }

        seriesName = rootView.findViewById(R.id.seriesName)
        productName = rootView.findViewById(R.id.productName)
        productTime = rootView.findViewById(R.id.productTime)
        productImage = rootView.findViewById(R.id.productImage)
        productSpecs = rootView.findViewById(R.id.productSpecs)
        setupGuideButton = rootView.findViewById(R.id.setupGuideButton)

        backButton = rootView.findViewById(R.id.backButton)
        val richTextDescription: TextView = rootView.findViewById(R.id.description)
        // The rich description view is hidden for every product type; specs go into productSpecs
        // instead.
        richTextDescription.visibility = View.GONE
        backButton.setOnClickListener { dismiss() }

        val fragmentContainer = rootView.findViewById<View>(R.id.fragmentContainer)
        // Makes the container clip its children to its outline, so content is drawn inside the
        // container's background shape.
        fragmentContainer?.clipToOutline = true

        isOnboarding = if (arguments != null) {
            requireArguments().getBoolean(ONBOARDING_BUNDLE_TAG)
        } else {
            false
        }

        // The adapter keeps references to these list objects, so later addAll calls become visible
        // once notifyDataSetChanged is called, with no new adapter needed.
        toolsAdapter = ProductListsAdapter(toolsStrings, toolsImageIds)
        val toolsRecyclerView: RecyclerView? = rootView.findViewById(R.id.toolsRecyclerView)
        toolsRecyclerView?.let {
            it.adapter = toolsAdapter
            // Both lists scroll sideways; activity is used as the context for the layout manager.
            it.layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        }

        // Only the inside list receives seperatorIndex, so dividers can appear only in the "what's
        // in the box" row.
        insideAdapter = ProductListsAdapter(insideStrings, insideImageIds, seperatorIndex)
        val insideRecyclerView: RecyclerView? = rootView.findViewById(R.id.insideRecyclerView)
        insideRecyclerView?.let {
            it.adapter = insideAdapter
            it.layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        }

        val buttonContainer = rootView.findViewById<ImageView>(R.id.buttonContainer)
        buttonContainer?.setOnClickListener { dismiss() }

        val explorePrimaryButton = rootView.findViewById<View>(R.id.explorePrimaryButton)
        explorePrimaryButton?.setOnClickListener {
            // product is assigned on both branches above before any tap can happen, so the
            // non-null assertion holds on this path.
            listener?.primaryButtonPressed(product!!)
            dismiss()
        }

        // Exactly one initializer runs per type; INCOMPATIBLE_DEVICE and any other type fall into
        // the empty else branch and fill nothing.
        when (product) {
            Accessory.TYPE.ULP -> {
                initializeForULP()
            }
            Accessory.TYPE.LINES -> {
                initializeForLines()
            }
            Accessory.TYPE.ELEMENTS -> {
                initializeForElements()
            }
            Accessory.TYPE.CANVAS -> {
                initializeForCanvas()
            }
            Accessory.TYPE.AURORA -> {
                initializeForLightPanels()
            }
            Accessory.TYPE.REMOTE -> {
                initializeForRemote()
            }
            Accessory.TYPE.HUB -> {
                initializeForHub()
            }
            Accessory.TYPE.IVY -> {
                initializeForIvy()
            }
            Accessory.TYPE.ESSENTIALS -> {
                initializeForEssentials()
            }
            Accessory.TYPE.A19 -> {
                initializeForEssentialsA19()
            }
            Accessory.TYPE.LIGHT_STRIPS -> {
                initializeForEssentialsLS()
            }
            else -> {
            }
        }

        return rootView
    }

    /**
     * Runs on every resume, so the transparent background and size are reapplied each time the
     * card comes back to the foreground.
     */
    override fun onResume() {
        super.onResume()
        if (dialog != null && dialog!!.window != null) {
            // A transparent window background lets the layout's own background and clipped outline
            // show instead of the default dialog frame.
            dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Width comes from index 0 and height from index 1, matching the intArrayOf(width,
            // height) order written by newInstance.
            dialog!!.window!!.setLayout(
                arguments?.getIntArray(DIMENSIONS_BUNDLE_TAG)!![0],
                arguments?.getIntArray(
                    DIMENSIONS_BUNDLE_TAG
                )!![1]
            )
        }
    }

    // endregion

    // region Private Functions

    private fun initializeForLines() {
        // createFromType needs a Context; when the fragment has none, item is null and the title,
        // inside list and specs stay unset while the series, time and image below are still
        // applied.
        val item = context?.let { ExploreProductItem.createFromType(Accessory.TYPE.LINES, it) }
        item?.let {
            productName.text = it.title
            insideStrings.addAll(it.insideStrings)
            insideImageIds.addAll(it.insideImageIds)
            productSpecs.text = it.productSpecs
        }

        setupGuideButton.setOnClickListener {
            val intent = Intent(requireActivity(), LinesAssemblyActivity::class.java)
            // The host activity starts the guide, so the result for request code 52 is delivered
            // to that activity rather than to this fragment.
            activity?.startActivityForResult(intent, 52)
        }

        seriesName.text = String.format(getString(R.string.lines))
        productTime.text = String.format("%s", getString(R.string.assemblyTime))
        productImage.setImageResource(R.drawable.lines_installation)

        // The tools list stays empty for this type, so that notify leaves the tools row with no
        // cells.
        toolsAdapter.notifyDataSetChanged()
        insideAdapter.notifyDataSetChanged()
    }

    /**
     * Follows the same steps as the lines initializer, with the shapes series name, the hexagon
     * image and HexagonAssemblyActivity.
     */
    private fun initializeForULP() {
        val item = context?.let { ExploreProductItem.createFromType(Accessory.TYPE.ULP, it) }
        item?.let {
            productName.text = it.title
            insideStrings.addAll(it.insideStrings)
            insideImageIds.addAll(it.insideImageIds)
            productSpecs.text = it.productSpecs
        }

        setupGuideButton.setOnClickListener {
            val intent = Intent(requireActivity(), HexagonAssemblyActivity::class.java)
            activity?.startActivityForResult(intent, 52)
        }

        seriesName.text = String.format(getString(R.string.shapes))
        productTime.text = String.format("%s", getString(R.string.assemblyTime))
        productImage.setImageResource(R.drawable.hexagon_installation)

        toolsAdapter.notifyDataSetChanged()
        insideAdapter.notifyDataSetChanged()
    }

    /**
     * Like the lines initializer, except that productName is hidden after being set, so only the
     * elements series name shows as a heading.
     */
    private fun initializeForElements() {
        val item = context?.let { ExploreProductItem.createFromType(Accessory.TYPE.ELEMENTS, it) }
        item?.let {
            productName.text = it.title
            insideStrings.addAll(it.insideStrings)
            insideImageIds.addAll(it.insideImageIds)
            productSpecs.text = it.productSpecs
        }

        setupGuideButton.setOnClickListener {
            val intent = Intent(requireActivity(), ElementsAssemblyActivity::class.java)
            activity?.startActivityForResult(intent, 52)
        }

        productName.visibility = View.GONE
        seriesName.text = String.format(getString(R.string.elements))
        productTime.text = String.format("%s", getString(R.string.assemblyTime))
        productImage.setImageResource(R.drawable.elements_installation)

        toolsAdapter.notifyDataSetChanged()
        insideAdapter.notifyDataSetChanged()
    }

    /**
     * Puts the item's title into seriesName instead of productName; among the initializers backed
     * by ExploreProductItem, only this one also fills the tools lists.
     */
    private fun initializeForCanvas() {
        val item = context?.let { ExploreProductItem.createFromType(Accessory.TYPE.CANVAS, it) }
        item?.let {
            seriesName.text = it.title
            insideStrings.addAll(it.insideStrings)
            toolsStrings.addAll(it.toolsStrings)
            toolsImageIds.addAll(it.toolsImageIds)
            insideImageIds.addAll(it.insideImageIds)
            productSpecs.text = it.productSpecs
        }

        setupGuideButton.setOnClickListener {
            val intent = Intent(requireActivity(), CanvasAssemblyActivity::class.java)
            activity?.startActivityForResult(intent, 52)
        }

        productName.visibility = View.GONE
        productTime.text = String.format("%s", getString(R.string.assemblyTime))
        productImage.setImageResource(R.drawable.canvas_installation)

        toolsAdapter.notifyDataSetChanged()
        insideAdapter.notifyDataSetChanged()
    }

    /**
     * The image comes from the item's imageResID instead of a fixed drawable. No click listener is
     * set on setupGuideButton for this type.
     */
    private fun initializeForLightPanels() {
        val item = context?.let { ExploreProductItem.createFromType(Accessory.TYPE.AURORA, it) }
        item?.let {
            seriesName.text = it.title
            insideStrings.addAll(it.insideStrings)
            insideImageIds.addAll(it.insideImageIds)
            productSpecs.text = it.productSpecs
            productImage.setImageResource(it.imageResID)
        }

        productName.visibility = View.GONE
        productTime.text = String.format("%s", getString(R.string.assemblyTime))

        toolsAdapter.notifyDataSetChanged()
        insideAdapter.notifyDataSetChanged()
    }

    /**
     * Specs come from a string resource instead of the item, and the image is loaded through Glide
     * with center crop only while an activity is attached.
     */
    private fun initializeForRemote() {
        val item = context?.let { ExploreProductItem.createFromType(Accessory.TYPE.REMOTE, it) }
        item?.let {
            seriesName.text = it.title
            insideStrings.addAll(it.insideStrings)
            insideImageIds.addAll(it.insideImageIds)
        }

        productName.visibility = View.GONE
        productTime.text = String.format("%s", getString(R.string.remoteTime))
        if(activity != null){
            Glide.with(activity!!).load(R.drawable.remote_installation).centerCrop().into(productImage)
        }

        // Each spec line becomes a bulleted line
        var richTextSpecs: CharSequence = ""
        // The gap is passed to BulletSpan in pixels, as the space between the bullet and the text.
        val bulletGap = 40
        val delimiter = "\n"
        // Example: "A\nB\n" splits into ["A", "B", ""]; dropLastWhile removes only trailing empty
        // entries, leaving ["A", "B"], while an empty line in the middle would remain and get a
        // zero-length span.
        val textArray = getString(R.string.remoteSpecs).split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (text in textArray) {
            val bulletText: Spannable = SpannableString(text)
            bulletText.setSpan(BulletSpan(bulletGap), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // TextUtils.concat keeps each part's spans, so the result is "A\nB\n" with one bullet
            // per line and a trailing newline after the last one.
            richTextSpecs = TextUtils.concat(richTextSpecs, bulletText, delimiter)
        }
        productSpecs.text = richTextSpecs

        toolsAdapter.notifyDataSetChanged()
        insideAdapter.notifyDataSetChanged()
    }

    /**
     * Uses no ExploreProductItem; the name, time and image are fixed resources, and the empty
     * inside list is hidden together with its label and divider.
     */
    private fun initializeForHub() {
        productName.text = getString(R.string.hubName)
        productTime.text = String.format("%s", getString(R.string.assemblyTime))
        productImage.setImageResource(R.drawable.onboard_welcome_bg)
        // Called from onCreateView, so the fragment's view is not set yet
        val rootView = productName.rootView
        // Safe calls skip any of these views that the layout does not contain instead of throwing.
        rootView.findViewById<TextView>(R.id.labelWhatsInTheBox)?.visibility = View.GONE
        rootView.findViewById<RecyclerView>(R.id.insideRecyclerView)?.visibility = View.GONE
        rootView.findViewById<View>(R.id.dividerWhatsInTheBox)?.visibility = View.GONE

        // Each spec line becomes a bulleted line
        var richTextSpecs: CharSequence = ""
        val bulletGap = 40
        val delimiter = "\n"
        val textArray = getString(R.string.hubSpecs).split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (text in textArray) {
            val bulletText: Spannable = SpannableString(text)
            bulletText.setSpan(BulletSpan(bulletGap), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            richTextSpecs = TextUtils.concat(richTextSpecs, bulletText, delimiter)
        }
        productSpecs.text = richTextSpecs

        toolsAdapter.notifyDataSetChanged()
        insideAdapter.notifyDataSetChanged()
    }

    /**
     * Builds both lists from fixed resources: five inside items matched by five images and three
     * tools matched by three images, in the same order, because the adapter pairs them by
     * position.
     */
    private fun initializeForIvy() {
        productName.text = getString(R.string.ivyName)
        productTime.text = String.format("%s", getString(R.string.assemblyTime))
        productImage.setImageResource(R.drawable.onboard_welcome_bg)

        insideStrings.addAll(
            arrayOf(
                getString(R.string.powerSupply),
                getString(R.string.controller),
                getString(R.string.linkers),
                getString(R.string.squarePanels),
                getString(R.string.adhesiveTape)
            )
        )
        insideImageIds.addAll(
            arrayOf(
                R.drawable.ic_power_supply,
                R.drawable.ic_canvas_controller,
                R.drawable.ic_canvas_linkers,
                R.drawable.ic_canvas_panels,
                R.drawable.ic_tape
            )
        )

        toolsStrings.addAll(
            arrayOf(
                getString(R.string.mountingKit),
                getString(R.string.pencil),
                getString(R.string.powerDrill)
            )
        )
        toolsImageIds.addAll(
            arrayOf(
                R.drawable.mounting_frame_gray_fill,
                R.drawable.pencil_gray_fill,
                R.drawable.power_drill_fill
            )
        )

        // Each spec line becomes a bulleted line
        var richTextSpecs: CharSequence = ""
        val bulletGap = 40
        val delimiter = "\n"
        val textArray = getString(R.string.ivySpecs).split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (text in textArray) {
            val bulletText: Spannable = SpannableString(text)
            bulletText.setSpan(BulletSpan(bulletGap), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            richTextSpecs = TextUtils.concat(richTextSpecs, bulletText, delimiter)
        }
        productSpecs.text = richTextSpecs

        toolsAdapter.notifyDataSetChanged()
        insideAdapter.notifyDataSetChanged()
    }

    /**
     * Uses the same assembly activity as the A19 initializer, but differs in filling the item from
     * the ESSENTIALS type and marking a divider in the inside list.
     */
    private fun initializeForEssentials() {
        val item = context?.let { ExploreProductItem.createFromType(Accessory.TYPE.ESSENTIALS, it) }
        item?.let {
            productName.text = it.title
            insideStrings.addAll(it.insideStrings)
            insideImageIds.addAll(it.insideImageIds)
            productSpecs.text = it.productSpecs
        }

        setupGuideButton.setOnClickListener {
            val intent = Intent(requireActivity(), A19AssemblyActivity::class.java)
            activity?.startActivityForResult(intent, 52)
        }

        seriesName.text = String.format(getString(R.string.essentials))
        productTime.text = String.format("%s", getString(R.string.assemblyTime_1))
        productImage.setImageResource(R.drawable.a19_installation)
        // The adapter shows the divider view on the cell at index 1, the second item of the inside
        // list.
        seperatorIndex.add(1)

        toolsAdapter.notifyDataSetChanged()
        insideAdapter.notifyDataSetChanged()
    }

    private fun initializeForEssentialsA19() {
        val item = context?.let { ExploreProductItem.createFromType(Accessory.TYPE.A19, it) }
        item?.let {
            productName.text = it.title
            insideStrings.addAll(it.insideStrings)
            insideImageIds.addAll(it.insideImageIds)
            productSpecs.text = it.productSpecs
        }

        setupGuideButton.setOnClickListener {
            val intent = Intent(requireActivity(), A19AssemblyActivity::class.java)
            activity?.startActivityForResult(intent, 52)
        }

        seriesName.text = String.format(getString(R.string.essentials))
        productTime.text = String.format("%s", getString(R.string.assemblyTime_1))
        productImage.setImageResource(R.drawable.a19_installation)

        toolsAdapter.notifyDataSetChanged()
        insideAdapter.notifyDataSetChanged()
    }

    /**
     * Same flow as the other essentials initializers, with the light strip image, its own time
     * string and LightStripAssemblyActivity.
     */
    private fun initializeForEssentialsLS() {
        val item = context?.let { ExploreProductItem.createFromType(Accessory.TYPE.LIGHT_STRIPS, it) }
        item?.let {
            productName.text = it.title
            insideStrings.addAll(it.insideStrings)
            insideImageIds.addAll(it.insideImageIds)
            productSpecs.text = it.productSpecs
        }

        setupGuideButton.setOnClickListener {
            val intent = Intent(requireActivity(), LightStripAssemblyActivity::class.java)
            activity?.startActivityForResult(intent, 52)
        }

        seriesName.text = String.format(getString(R.string.essentials))
        productTime.text = String.format("%s", getString(R.string.assemblyTime_15))
        productImage.setImageResource(R.drawable.light_strip_installation)

        toolsAdapter.notifyDataSetChanged()
        insideAdapter.notifyDataSetChanged()
    }
    // endregion

    // region Companion

    interface ProductCardListener {
        /**
         * Called with the card's product when the primary button is tapped, just before the dialog
         * dismisses.
         */
        fun primaryButtonPressed(product: Accessory.TYPE)
        fun secondaryButtonPressed(product: Accessory.TYPE)
    }

    companion object {
        private const val PRODUCT_BUNDLE_TAG = "PRODUCT_BUNDLE_TAG"
        private const val ONBOARDING_BUNDLE_TAG = "ONBOARDING_BUNDLE_TAG"
        private const val DIMENSIONS_BUNDLE_TAG = "DIMENSIONS_BUNDLE_TAG"

        /**
         * Exposed as a static method to Java callers. It stores the type, the [width, height] pair
         * read by onResume, and the onboarding flag under the keys that onCreateView reads.
         */
        @JvmStatic
        fun newInstance(
            product: Accessory.TYPE,
            width: Int,
            height: Int,
            isOnboarding: Boolean
        ): ProductCardFragment {
            val fragment = ProductCardFragment()
            val bundle = Bundle()
            bundle.putSerializable(PRODUCT_BUNDLE_TAG, product)
            bundle.putIntArray(DIMENSIONS_BUNDLE_TAG, intArrayOf(width, height))
            bundle.putBoolean(ONBOARDING_BUNDLE_TAG, isOnboarding)
            fragment.arguments = bundle
            return fragment
        }
    }

    // endregion

    // region Inner classes

    class ProductListsAdapter(
        private val strings: List<String>,
        private val imageIds: List<Int>,
        val divider: List<Int>? = null
    ) : RecyclerView.Adapter<ProductListsAdapter.ItemHolder>() {
        /**
         * Inflated with attachToRoot false because the RecyclerView attaches the cell itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : ItemHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.cell_product_card_item, parent, false)
            return ItemHolder(view)
        }

         /**
          * Binds nothing when there are no images; otherwise it reads strings and imageIds at the
          * same position, so imageIds must be at least as long as strings.
          */
         override fun onBindViewHolder(holder: ItemHolder, position: Int) {
            if (imageIds.isEmpty()) {
                return
            }
            // Visibility is set on every bind, both on and off, because a recycled holder may
            // still show a divider from an earlier position.
            holder.itemView.findViewById<View>(R.id.divider).visibility =
            if (divider != null && divider.contains(position)) {View.VISIBLE} else {View.GONE}
            holder.itemText.text = strings[position]
            holder.itemImage.setImageResource(imageIds[position])
            // Only the elements_linker image gets the DST_ATOP tint mode; every other image gets
            // the holder's captured default back, so a recycled cell does not keep the linker's
            // mode.
            if (imageIds[position] == R.drawable.elements_linker) {
                holder.itemImage.imageTintMode = PorterDuff.Mode.DST_ATOP
            } else {
                holder.itemImage.imageTintMode = holder.defaultTintMode
            }
        }

        /**
         * The count comes from strings alone, so an empty strings list shows no cells whatever
         * imageIds holds.
         */
        override fun getItemCount() = strings.size

        inner class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {
            val itemImage: ImageView = view.findViewById(R.id.itemImage)
            /**
             * Captured when the holder is created, before any bind changes it, so onBindViewHolder
             * can restore the layout's original tint mode.
             */
            val defaultTintMode: PorterDuff.Mode? = itemImage.imageTintMode
            val itemText: TextView = view.findViewById(R.id.itemText)
        }
    }

    // endregion

}
