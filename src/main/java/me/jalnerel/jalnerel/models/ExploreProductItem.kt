/*
 * Builds the product cards of an explore list from app resources. The companion factory maps an
 * accessory type to a title, a description, a card drawable and a device string array. It builds
 * the item through the private constructor and then calls exactly one type-specific initializer.
 * Each initializer fills the paired contents lists (text plus drawable), and the Canvas
 * initializer also fills the tools lists. Each initializer also turns a newline-separated spec
 * string resource into a bulleted CharSequence in productSpecs. The text and image lists are read
 * by position, so every add must keep them the same length and in matching order.
 */
package me.jalnerel.jalnerel.models

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.BulletSpan
import me.jalnerel.jalnerel.R

/**
 * The constructor is private, so code outside this class gets instances only from createFromType,
 * which always runs the matching initializer right after construction. The third argument to
 * ExploreItem is always null here, and every branch of the factory passes ItemType.PRODUCT.
 */
class ExploreProductItem private constructor(imageResID: Int, title: String,
                             description: String, requiresArray: Array<String>, type: ExploreItem.ItemType)
    : ExploreItem(imageResID, title, null, description, requiresArray, type){

    /**
     * Null only until an initializer runs. Each initializer first resets it to an empty string, so
     * every item returned by createFromType has a non-null value that ends with a newline when the
     * spec resource has any lines.
     */
    var productSpecs : CharSequence? = null
    /**
     * Paired with insideImageIds by index: entry i of this list is the caption for drawable i.
     * Adding to one list without the other shifts every later pair.
     */
    var insideStrings : ArrayList<String> = ArrayList()  // String texts
    var insideImageIds : ArrayList<Int> = ArrayList()  // Image IDs
    /**
     * Paired by index with toolsImageIds, like the inside lists. Only initializeForCanvas fills
     * these, so every other product has two empty tools lists.
     */
    var toolsStrings : ArrayList<String> = ArrayList()  // String texts
    var toolsImageIds : ArrayList<Int> = ArrayList()  // Image IDs
    /**
     * Positions refer to indices in insideStrings and insideImageIds. Only initializeForEssentials
     * adds a value, so this list is empty for every other product.
     */
    var dividerIndex : ArrayList<Int> = ArrayList()    // Divider positions in the contents list

    companion object {

        /**
         * Create a new ExploreProductItem based on the accessory type.
         */
        fun createFromType(type: Accessory.TYPE, context: Context) : ExploreProductItem?{
            // Every listed branch follows the same steps: read the strings and the device array,
            // construct the item, run its initializer, and yield it as the value of the when. Any
            // TYPE without a branch falls to else and yields null, so callers must handle a null
            // result.
            return when(type){
                Accessory.TYPE.ULP -> {
                    // The Resources object is used only for getStringArray. The title and
                    // description come from context.getString.
                    val resItemHexagons = context.resources
                    val title = context.getString(R.string.jalnerel_shapes)
                    val des = context.getString(R.string.shapesDescription)
                    // The device names are read here as a whole array and handed to the superclass
                    // unchanged. Their order is the order in the array resource.
                    val devicesProducts = resItemHexagons.getStringArray(R.array.shapesDevicesProducts)
                    val itemHexagons = ExploreProductItem(R.drawable.hexagon_installation, title,
                            des, devicesProducts, ExploreItem.ItemType.PRODUCT)
                    // Must run after construction and only once, because the initializers append
                    // to the lists rather than replace them. A second call would duplicate every
                    // contents entry.
                    itemHexagons.initializeForHexagons(context)
                    itemHexagons
                }
                Accessory.TYPE.LINES -> {
                    val resItemLines = context.resources
                    val title = context.getString(R.string.lines)
                    val des = context.getString(R.string.linesDescription)
                    val devicesProducts = resItemLines.getStringArray(R.array.linesDevicesProducts)
                    val itemLines = ExploreProductItem(R.drawable.lines_installation, title,
                            des, devicesProducts, ExploreItem.ItemType.PRODUCT)
                    itemLines.initializeForLines(context)
                    itemLines
                }
                Accessory.TYPE.ELEMENTS -> {
                    val resItemElements = context.resources
                    val title = context.getString(R.string.jalnerel_elements)
                    val des = context.getString(R.string.elementsDescription)
                    val devicesProducts = resItemElements.getStringArray(R.array.elementDevicesProducts)
                    val itemElements = ExploreProductItem(R.drawable.elements_installation, title,
                            des, devicesProducts, ExploreItem.ItemType.PRODUCT)
                    itemElements.initializeForElements(context)
                    itemElements
                }
                // Canvas is the only branch whose initializer also fills the tools lists.
                Accessory.TYPE.CANVAS -> {
                    val resItemCanvas = context.resources
                    val title = context.getString(R.string.exploreCanvasName)
                    val des = context.getString(R.string.canvasDescription)
                    val devicesProducts = resItemCanvas.getStringArray(R.array.canvasDevicesProducts)
                    val itemCanvas = ExploreProductItem(R.drawable.product_card_canvas, title,
                            des, devicesProducts, ExploreItem.ItemType.PRODUCT)
                    itemCanvas.initializeForCanvas(context)
                    itemCanvas
                }
                Accessory.TYPE.AURORA -> {
                    val resItemAurora = context.resources
                    val title = context.getString(R.string.jalnerelLightPanels)
                    val des = context.getString(R.string.lightPanelDescription)
                    val devicesProducts = resItemAurora.getStringArray(R.array.lightPanelDevicesProducts)
                    val itemAurora = ExploreProductItem(R.drawable.product_card_aurora, title,
                            des, devicesProducts, ExploreItem.ItemType.PRODUCT)
                    itemAurora.initializeForLightPanels(context)
                    itemAurora
                }
                Accessory.TYPE.RHYTHM -> {
                    val resItemRhythm = context.resources
                    val title = context.getString(R.string.exploreJalnerelRhythm)
                    val des = context.getString(R.string.rhythmDescriptionProducts)
                    val devicesProducts = resItemRhythm.getStringArray(R.array.rhythmDevicesProducts)
                    val itemRhythm = ExploreProductItem(R.drawable.product_card_rhythm, title,
                            des, devicesProducts, ExploreItem.ItemType.PRODUCT)
                    itemRhythm.initializeForRhythm(context)
                    itemRhythm
                }
                Accessory.TYPE.REMOTE -> {
                    val resItemRemote = context.resources
                    val title = context.getString(R.string.jalnerelRemote)
                    val des = context.getString(R.string.remoteDescriptionProducts)
                    val devicesProducts = resItemRemote.getStringArray(R.array.remoteDevicesProducts)
                    val itemRemote = ExploreProductItem(R.drawable.product_card_remote, title,
                            des, devicesProducts, ExploreItem.ItemType.PRODUCT)
                    itemRemote.initializeForRemote(context)
                    itemRemote
                }
                // The essentials item combines the A19 and light strip contents in one list, so
                // its initializer also records a divider position.
                Accessory.TYPE.ESSENTIALS -> {
                    val resItemEssentials = context.resources
                    val title = context.getString(R.string.jalnerel_essentials)
                    val des = context.getString(R.string.essentialsDescription)
                    val devices = resItemEssentials.getStringArray(R.array.essentialsDevicesProducts)
                    val itemEssentials = ExploreProductItem(R.drawable.essentials_installation,
                            title, des, devices, ExploreItem.ItemType.PRODUCT)
                    itemEssentials.initializeForEssentials(context)
                    itemEssentials
                }
                Accessory.TYPE.A19 -> {
                    val resItemA19 = context.resources
                    // For A19, the description is a fixed literal instead of a string resource, so
                    // it reads the same in every locale. The title still comes from resources.
                    val des = "Essentials description"
                    val title = context.getString(R.string.A19)
                    val devices = resItemA19.getStringArray(R.array.a19DevicesProducts)
                    val itemA19 = ExploreProductItem(R.drawable.a19_installation, title,
                            des, devices, ExploreItem.ItemType.PRODUCT)
                    itemA19.initializeForA19(context)
                    itemA19
                }
                Accessory.TYPE.LIGHT_STRIPS -> {
                    val resItemLightStrips = context.resources
                    // Light strips take the same fixed literal description as the A19 branch.
                    val des = "Essentials description"
                    val title = context.getString(R.string.light_strip)
                    val devices = resItemLightStrips.getStringArray(R.array.lightStripDevicesProducts)
                    val itemLightStrips = ExploreProductItem(R.drawable.light_strip_installation, title,
                            des, devices, ExploreItem.ItemType.PRODUCT)
                    itemLightStrips.initializeForLightStrips(context)
                    itemLightStrips
                }
                else -> {
                    // Unhandled types produce no item at all, rather than an empty card.
                    null
                }
            }
        }
    }

    /**
     * Initialize the productSpecs for hexagons from the string file.
     */
    private fun initializeForHexagons(context: Context) {
        //Add the contents to the hexagon list
        insideStrings.add(context.getString(R.string.lightPanels))
        // The order of these add pairs is the order of the contents entries. Panels come first at
        // index 0, and the power supply is last at index 4.
        insideImageIds.add(R.drawable.ic_shapes)
        insideStrings.add(context.getString(R.string.controller))
        insideImageIds.add(R.drawable.ic_controller)
        insideStrings.add(context.getString(R.string.linkers))
        insideImageIds.add(R.drawable.ic_linker)
        insideStrings.add(context.getString(R.string.adhesiveTape))
        insideImageIds.add(R.drawable.ic_mounting_tape)
        insideStrings.add(context.getString(R.string.powerSupply))
        insideImageIds.add(R.drawable.ic_power_supply2)
        //Set the description from the strings file
        productSpecs = ""

        val stringHexagonSpecs = context.getString(R.string.hexagonSpecs)
        // Splitting on the newline regex and then dropping trailing empty pieces stops a trailing
        // newline in the resource from becoming an empty bullet. For example, "A\nB\n" splits into
        // ["A","B",""], which becomes ["A","B"]. Empty lines in the middle are kept and get a
        // zero-length span.
        val result = stringHexagonSpecs.split("\n".toRegex())
                .dropLastWhile { it.isEmpty() }.toTypedArray()

        for(specLine in result){
            var bulletedLine = SpannableString(specLine)
            // BulletSpan(40) draws a bullet with a 40 pixel gap before the text. The span covers
            // the whole line, and SPAN_EXCLUSIVE_EXCLUSIVE keeps text added at either edge outside
            // it.
            bulletedLine.setSpan(BulletSpan(40), 0, specLine.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // TextUtils.concat keeps the spans of its arguments. The newline after each line puts
            // every spec line in its own paragraph, so each line gets its own bullet. For
            // ["A","B"], the result is "A\nB\n" with a bullet on A and on B.
            productSpecs = TextUtils.concat(productSpecs, bulletedLine, "\n")
        }
    }

    /**
     * Initialize the productSpecs for lines from the string file.
     */
    private fun initializeForLines(context: Context) {
        //Add the contents to the line list
        insideStrings.add(context.getString(R.string.lightLines))
        // The Lines contents list has seven pairs, and its power supply entry shares the
        // ic_power_supply2 drawable with the hexagon list.
        insideImageIds.add(R.drawable.ic_lines_light_line)
        insideStrings.add(context.getString(R.string.controllerCap))
        insideImageIds.add(R.drawable.ic_lines_controller_cap)
        insideStrings.add(context.getString(R.string.processorPower))
        insideImageIds.add(R.drawable.ic_lines_processor_power)
        insideStrings.add(context.getString(R.string.connectorCap))
        insideImageIds.add(R.drawable.ic_lines_connector_cap)
        insideStrings.add(context.getString(R.string.mountingConnectors))
        insideImageIds.add(R.drawable.ic_lines_mounting_connector)
        insideStrings.add(context.getString(R.string.platesAndTapes))
        insideImageIds.add(R.drawable.ic_lines_mounting_plate_and_tape)
        insideStrings.add(context.getString(R.string.powerSupply))
        insideImageIds.add(R.drawable.ic_power_supply2)
        //Set the description from the strings file
        productSpecs = ""
        // This builds the spec text the same way as the hexagon initializer: reset, split, drop
        // trailing empties, bullet, append.
        val stringLinesSpecs = context.getString(R.string.linesSpecs)
        val result = stringLinesSpecs.split("\n".toRegex())
                .dropLastWhile { it.isEmpty() }.toTypedArray()

        for(specLine in result){
            var bulletedLine = SpannableString(specLine)
            bulletedLine.setSpan(BulletSpan(40), 0, specLine.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            productSpecs = TextUtils.concat(productSpecs, bulletedLine, "\n")
        }
    }

    /**
     * Initialize the productSpecs for elements from the string file.
     */
    private fun initializeForElements(context: Context) {
        //Add the contents to the element list
        insideStrings.add(context.getString(R.string.lightPanels))
        // The Elements contents reuse the controller and power supply drawables of the hexagon
        // list but use their own panel and linker drawables. There is no adhesive tape entry.
        insideImageIds.add(R.drawable.ic_elements)
        insideStrings.add(context.getString(R.string.controller))
        insideImageIds.add(R.drawable.ic_controller)
        insideStrings.add(context.getString(R.string.linkers))
        insideImageIds.add(R.drawable.elements_linker)
        insideStrings.add(context.getString(R.string.powerSupply))
        insideImageIds.add(R.drawable.ic_power_supply2)
        //Set the description from the strings file
        productSpecs = ""
        // Same bulleting steps as the other initializers, applied to the Elements spec resource.
        val stringElementsSpecs = context.getString(R.string.elementsSpecs)
        val result = stringElementsSpecs.split("\n".toRegex())
                .dropLastWhile { it.isEmpty() }.toTypedArray()

        for(specLine in result){
            var bulletedLine = SpannableString(specLine)
            bulletedLine.setSpan(BulletSpan(40), 0, specLine.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            productSpecs = TextUtils.concat(productSpecs, bulletedLine, "\n")
        }
    }

    /**
     * Add the A19 bulb to the contents list.
     */
    private fun addA19Data(context: Context){
        // The image id is added before the text here, while other methods add the text first.
        // Order within one call does not matter, because both lists still grow by one entry each.
        insideImageIds.add(R.drawable.ic_a19)
        insideStrings.add(context.getString(R.string.A19_Bulb))
    }

    /**
     * Initialize the productSpecs for essentials from the string file.
     */
    private fun initializeForEssentials(context: Context) {
        //Add the contents to the essentials list
        addA19Data(context)
        // Runs after addA19Data, so the A19 entry sits at index 0 and the three light strip
        // entries sit at indices 1 to 3. Calling these in the other order would change which entry
        // index 1 points at.
        addLSData(context)
        // Index 1 is the first light strip entry, the boundary between the single A19 entry and
        // the light strip group. It must change if the entry count of addA19Data changes.
        dividerIndex.add(1)

        //Set the description from the strings file
        productSpecs = ""
        // Builds the essentials spec bullets from their own resource, not by joining the A19 and
        // light strip spec strings.
        val stringEssentialsSpecs = context.getString(R.string.essentialsSpecs)
        val result = stringEssentialsSpecs.split("\n".toRegex())
                .dropLastWhile { it.isEmpty() }.toTypedArray()

        for(specLine in result){
            var bulletedLine = SpannableString(specLine)
            bulletedLine.setSpan(BulletSpan(40), 0, specLine.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            productSpecs = TextUtils.concat(productSpecs, bulletedLine, "\n")
        }
    }

    /**
     * Has the same contents as the first part of the essentials list, one A19 entry, but records
     * no divider, so dividerIndex stays empty.
     */
    private fun initializeForA19(context: Context) {
        addA19Data(context)

        //Set the description from the strings file
        productSpecs = ""
        // The local name mentions essentials, but the text read is the A19 spec resource.
        val stringEssentialsSpecs = context.getString(R.string.a19Specs)
        val result = stringEssentialsSpecs.split("\n".toRegex())
                .dropLastWhile { it.isEmpty() }.toTypedArray()

        for(specLine in result){
            var bulletedLine = SpannableString(specLine)
            bulletedLine.setSpan(BulletSpan(40), 0, specLine.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            productSpecs = TextUtils.concat(productSpecs, bulletedLine, "\n")
        }
    }

    /**
     * Has the same three contents entries as the light strip part of essentials, now at indices 0
     * to 2, and records no divider.
     */
    private fun initializeForLightStrips(context: Context) {
        addLSData(context)

        //Set the description from the strings file
        productSpecs = ""
        // The local name mentions essentials, but the text read is the light strip spec resource.
        val stringEssentialsSpecs = context.getString(R.string.lightStripSpecs)
        val result = stringEssentialsSpecs.split("\n".toRegex())
                .dropLastWhile { it.isEmpty() }.toTypedArray()

        for(specLine in result){
            var bulletedLine = SpannableString(specLine)
            bulletedLine.setSpan(BulletSpan(40), 0, specLine.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            productSpecs = TextUtils.concat(productSpecs, bulletedLine, "\n")
        }
    }

    /**
     * Adds three strings and then three image ids in matching order: strip, power supply,
     * controller. Pairing holds only once the method returns, and it breaks if either block is
     * reordered on its own.
     */
    private fun addLSData(context: Context){
        insideStrings.add(context.getString(R.string.lightstrip_info))
        insideStrings.add(context.getString(R.string.powerSupply))
        insideStrings.add(context.getString(R.string.controller))

        insideImageIds.add(R.drawable.ic_light_strip)
        insideImageIds.add(R.drawable.ic_lightstrips_power_supply)
        insideImageIds.add(R.drawable.ic_lightstrip_controller)
    }

    /**
     * Initialize the productSpecs for Canvas from the string file.
     */
    private fun initializeForCanvas(context: Context) {
        //Add the contents to the canvas list
        insideStrings.add(context.getString(R.string.controlSquare))
        // The Canvas list starts with the control square at index 0, ahead of the square panels.
        // Its drawables are Canvas-specific except the linker name.
        insideImageIds.add(R.drawable.ic_control_square)
        insideStrings.add(context.getString(R.string.squarePanels))
        insideImageIds.add(R.drawable.ic_canvas)
        insideStrings.add(context.getString(R.string.linkers))
        insideImageIds.add(R.drawable.ic_linker_canvas_svg)
        insideStrings.add(context.getString(R.string.adhesiveTape))
        insideImageIds.add(R.drawable.ic_mounting_tape_lightpanel)
        insideStrings.add(context.getString(R.string.powerSupply))
        insideImageIds.add(R.drawable.ic_power_supply_canvas)
        // These three tool pairs go only into the tools lists and never into the contents lists,
        // so they do not shift any contents index.
        toolsStrings.add(context.getString(R.string.mountingKit))
        toolsImageIds.add(R.drawable.mounting_frame_gray_fill)
        toolsStrings.add(context.getString(R.string.pencil))
        toolsImageIds.add(R.drawable.pencil_gray_fill)
        toolsStrings.add(context.getString(R.string.powerDrill))
        toolsImageIds.add(R.drawable.power_drill_fill)
        //Set the description from the strings file
        productSpecs = ""
        // Same bulleting steps as the other initializers, applied to the Canvas spec resource.
        val stringCanvasSpecs = context.getString(R.string.canvasSpecs)
        val result = stringCanvasSpecs.split("\n".toRegex())
                .dropLastWhile { it.isEmpty() }.toTypedArray()

        for(specLine in result){
            var bulletedLine = SpannableString(specLine)
            bulletedLine.setSpan(BulletSpan(40), 0, specLine.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            productSpecs = TextUtils.concat(productSpecs, bulletedLine, "\n")
        }
    }


    /**
     * Initialize the productSpecs for Light Panels from the string file.
     */
    private fun initializeForLightPanels(context: Context) {
        //Add the contents to the light panels list
        insideStrings.add(context.getString(R.string.controller))
        // The Light Panels list has six pairs, ending with the mounting stencil at index 5. It
        // uses its own controller, linker and power supply drawables, but shares the mounting tape
        // drawable with Canvas.
        insideImageIds.add(R.drawable.ic_controller_lightpanel)
        insideStrings.add(context.getString(R.string.lightPanels))
        insideImageIds.add(R.drawable.ic_light_panels)
        insideStrings.add(context.getString(R.string.linkers))
        insideImageIds.add(R.drawable.ic_linker_lightpanel)
        insideStrings.add(context.getString(R.string.adhesiveTape))
        insideImageIds.add(R.drawable.ic_mounting_tape_lightpanel)
        insideStrings.add(context.getString(R.string.powerSupply))
        insideImageIds.add(R.drawable.ic_power_supply_lightpanel)
        insideStrings.add(context.getString(R.string.mounting_stencil))
        insideImageIds.add(R.drawable.ic_light_panel_stencil)
        //Set the description from the strings file
        productSpecs = ""
        // The local name says canvas, but the text read is the light panel spec resource.
        val stringCanvasSpecs = context.getString(R.string.lightPanelSpecs)
        val result = stringCanvasSpecs.split("\n".toRegex())
                .dropLastWhile { it.isEmpty() }.toTypedArray()

        for(specLine in result) {
            var bulletedLine = SpannableString(specLine)
            bulletedLine.setSpan(BulletSpan(40), 0, specLine.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            productSpecs = TextUtils.concat(productSpecs, bulletedLine, "\n")
        }
    }

    /**
     * Initialize the productSpecs for rhythm from the string file.
     */
    private fun initializeForRhythm(context: Context) {
        //Add the contents to the rhythm list
        insideStrings.add(context.getString(R.string.rhythm))
        // The single Rhythm entry reuses the light panels drawable rather than one of its own.
        insideImageIds.add(R.drawable.ic_light_panels)

        //Set the description from the strings file
        productSpecs = ""
        // Same bulleting steps as the other initializers, applied to the Rhythm spec resource.
        val stringCanvasSpecs = context.getString(R.string.rhythmSpecs)
        val result = stringCanvasSpecs.split("\n".toRegex())
                .dropLastWhile { it.isEmpty() }.toTypedArray()

        for(specLine in result) {
            var bulletedLine = SpannableString(specLine)
            bulletedLine.setSpan(BulletSpan(40), 0, specLine.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            productSpecs = TextUtils.concat(productSpecs, bulletedLine, "\n")
        }
    }

    /**
     * Initialize the productSpecs for remote from the string file.
     */
    private fun initializeForRemote(context: Context) {
        //Add the contents to the remote list
        insideStrings.add(context.getString(R.string.jalnerelRemote))
        // The Remote contents have two pairs: the remote at index 0 and the batteries at index 1.
        // No tools or dividers are added.
        insideImageIds.add(R.drawable.ic_remote)
        insideStrings.add(context.getString(R.string.batteries))
        insideImageIds.add(R.drawable.ic_batteries)

        //Set the description from the strings file
        productSpecs = ""
        // Same bulleting steps as the other initializers, applied to the Remote spec resource. An
        // empty resource leaves productSpecs as an empty string.
        val stringCanvasSpecs = context.getString(R.string.remoteSpecs)
        val result = stringCanvasSpecs.split("\n".toRegex())
                .dropLastWhile { it.isEmpty() }.toTypedArray()

        for(specLine in result) {
            var bulletedLine = SpannableString(specLine)
            bulletedLine.setSpan(BulletSpan(40), 0, specLine.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            productSpecs = TextUtils.concat(productSpecs, bulletedLine, "\n")
        }
    }
}
