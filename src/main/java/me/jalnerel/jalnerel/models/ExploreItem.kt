/*
 * Builds lists of ExploreItem cards from the app's string, string-array and drawable resources,
 * each tagged with an ItemType. Each loader in the companion object starts a fresh ArrayList, adds
 * cards in a fixed order and returns it, so calls share no state. The beta and what's-new loaders
 * also read the current home: they check the motion sensor preference, accessory characteristics
 * and firmware strings, and they compare versions through Helpers. CompareVersions turns that
 * comparison into an ordering, which lets lowestEssentialsFirmware sort the Essentials firmware
 * versions and take the first one.
 */
package me.jalnerel.jalnerel.models

import android.content.Context
import android.text.Html
import android.text.Spanned
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.models.dao.HomeDAO
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers

/**
 * Holds one card: an image resource, a title, an optional date and description, a devices list and
 * a type. ExploreProductItem results are added to ExploreItem lists below, so it is used as a
 * subtype, which is why the class is open.
 */
open class ExploreItem(var imageResID: Int, var title: String,
                  var date: String?, var description: String?, devices: Array<String>,
                  var type: ItemType) {
    /**
     * Stays null unless a loader sets it; in the shown loaders only the touch gestures card gets
     * one, parsed from an HTML string resource.
     */
    var htmlDescription: Spanned? = null

    /**
     * Spreads the constructor array into a new mutable ArrayList, so editing this list never
     * writes back to the resource array passed in; a one-element array gives a one-element list.
     */
    var devices: ArrayList<String> = ArrayList(listOf(*devices))

    /**
     * Each constant carries a distinct Int value from 0 to 8, which the companion map uses for
     * reverse lookup.
     */
    enum class ItemType(val value: Int) {
        TUTORIAL(0),
        FEATURE(1),
        PRODUCT(2),
        INTEGRATION(3),
        BETA(4),
        THREAD_UPDATE(5),
        THREAD_UPDATE_DETAILS(6),
        ENABLE_THREAD_DISABLE_REMOTE(7),
        SMARTER_PARTNER(8);

        companion object {
            /**
             * Filled once when the companion is initialised; because the values are distinct, no
             * entry overwrites another.
             */
            private val map: HashMap<Int, ItemType> = HashMap()

            init {
                for (type in values()) {
                    map[type.value] = type
                }
            }

            /**
             * Takes an Int, so it does not clash with the enum's name-based valueOf; an unknown
             * number such as 9 gives null, while 8 gives SMARTER_PARTNER.
             */
            fun valueOf(type: Int): ItemType? {
                return map[type]
            }
        }
    }

    companion object {
        /**
         * Always returns the same eight FEATURE cards in insertion order, none with a date; it
         * reads nothing but resources.
         */
        fun loadFeatureCards(context: Context): ArrayList<ExploreItem> {
            val results = ArrayList<ExploreItem>()

            /* thread card */
            val threadTitle = context.getString(R.string.thread)
            val threadDescription = context.getString(R.string.thread_description)
            val threadFeatures = context.resources.getStringArray(R.array.threadFeatures)
            val threadItem = ExploreItem(R.drawable.thread_setting_explore, threadTitle, null, threadDescription, threadFeatures, ItemType.FEATURE)
            results.add(threadItem)


            /* color scenes  card */
            val colorScenesTitle = context.getString(R.string.colorScenes)
            val colorScenesDescription = context.getString(R.string.color_scenes_description)
            val colorScenesFeatures = context.resources.getStringArray(R.array.colorScenesFeatures)
            val colorScenesItem = ExploreItem(R.drawable.color_scene_explore, colorScenesTitle, null, colorScenesDescription, colorScenesFeatures, ItemType.FEATURE)
            results.add(colorScenesItem)

            /* circadian lighting card */
            val circadianTitle = context.getString(R.string.circadian_lighting)
            val circadianDescription = context.getString(R.string.circadian_lighting_description)
            val circadianFeatures = context.resources.getStringArray(R.array.circadianLightingFeatures)
            val circadianItem = ExploreItem(R.drawable.circadian_lighting_explore, circadianTitle, null, circadianDescription, circadianFeatures, ItemType.FEATURE)
            results.add(circadianItem)

            /* google seamless setup card */
            val googleSeamlessSetupTitle = context.getString(R.string.google_seamless_setup)
            val googleSeamlessSetupDescription = context.getString(R.string.google_seamless_setup_message)
            val googleSeamlessSetupFeatures = context.resources.getStringArray(R.array.googleSeamlessSetupIntegrations)
            val googleSeamlessSetupItem = ExploreItem(R.drawable.google_seamless_setup_explore, googleSeamlessSetupTitle, null, googleSeamlessSetupDescription, googleSeamlessSetupFeatures, ItemType.FEATURE)
            results.add(googleSeamlessSetupItem)

            // The remaining cards are built inline the same way: title, null date, description,
            // devices array and FEATURE type.
            results.add(ExploreItem(R.drawable.layered_scene_image, context.getString(R.string.layeredSceneTitleFeatures), null, context.getString(R.string.layeredSceneDescriptionFeatures), context.resources.getStringArray(R.array.layeredSceneDevicesFeatures), ItemType.FEATURE))
            results.add(ExploreItem(R.drawable.ambient_brightness, context.getString(R.string.ambientTitleFeatures), null, context.getString(R.string.ambientDescriptionFeatures), context.resources.getStringArray(R.array.ambientDevicesFeatures), ItemType.FEATURE))
            results.add(ExploreItem(R.drawable.touch_gestures, context.getString(R.string.touchGestrues), null, context.getString(R.string.buttonDescriptionFeatures), context.resources.getStringArray(R.array.touchGestureFeatures), ItemType.FEATURE))
            // results.size - 1 points at the card added on the line above. Only that card gets an
            // htmlDescription, from a separate HTML resource, while its plain description field
            // keeps the string passed to the constructor.
            results[results.size - 1].htmlDescription = Html.fromHtml(context.resources.getString(R.string.touchGesturesDescription))

            results.add(ExploreItem(R.drawable.touch_buttons, context.getString(R.string.buttonTitleFeatures), null, context.getString(R.string.buttonDescriptionFeatures), context.resources.getStringArray(R.array.buttonDevicesFeatures), ItemType.FEATURE))

            return results
        }

        /**
         * Builds one product card per listed Accessory.TYPE, eight in all, through
         * ExploreProductItem.createFromType.
         */
        fun loadProductCards(context: Context): ArrayList<ExploreItem> {
            val results = ArrayList<ExploreItem>()

            // The !! on each call means a null from createFromType ends this method with a
            // NullPointerException rather than skipping that product.
            val lines = ExploreProductItem.createFromType(Accessory.TYPE.LINES, context)!!
            results.add(lines)

            val essentials = ExploreProductItem.createFromType(Accessory.TYPE.ESSENTIALS, context)!!
            results.add(essentials)

            val elements = ExploreProductItem.createFromType(Accessory.TYPE.ELEMENTS, context)!!
            results.add(elements)

            val ulp = ExploreProductItem.createFromType(Accessory.TYPE.ULP, context)!!
            results.add(ulp)

            val canvas = ExploreProductItem.createFromType(Accessory.TYPE.CANVAS, context)!!
            results.add(canvas)

            val aurora = ExploreProductItem.createFromType(Accessory.TYPE.AURORA, context)!!
            results.add(aurora)

            val remote = ExploreProductItem.createFromType(Accessory.TYPE.REMOTE, context)!!
            results.add(remote)

            val rhythm = ExploreProductItem.createFromType(Accessory.TYPE.RHYTHM, context)!!
            results.add(rhythm)

            return results
        }

        /**
         * Returns a list with exactly one SMARTER_PARTNER card.
         */
        fun loadSmarterPartnerCards(context: Context): ArrayList<ExploreItem> {
            val results = ArrayList<ExploreItem>()

            val secretlabsTitle = context.getString(R.string.secretlab)
            val secretlabsDescription = context.getString(R.string.secretlabs_explore_description)
            val secretlabsProducts = context.resources.getStringArray(R.array.secretlabsProducts)
            val secretlabsItem = ExploreItem(R.drawable.secretlabs_explore_image, secretlabsTitle, null, secretlabsDescription, secretlabsProducts, ItemType.SMARTER_PARTNER)
            results.add(secretlabsItem)

            return results
        }

        /**
         * Returns three INTEGRATION cards, all with a null date.
         */
        fun loadIntegrationsCards(context: Context): ArrayList<ExploreItem> {
            val results = ArrayList<ExploreItem>()

            results.add(ExploreItem(R.drawable.google_integration, context.getString(R.string.googleTitleIntegrations), null, context.getString(R.string.googleDescriptionIntegrations), context.resources.getStringArray(R.array.googleDevicesIntegrations), ItemType.INTEGRATION))
            results.add(ExploreItem(R.drawable.alexa_integration, context.getString(R.string.amazonTitleIntegrations), null, context.getString(R.string.amazonDescriptionIntegrations), context.resources.getStringArray(R.array.amazonDevicesIntegrations), ItemType.INTEGRATION))
            results.add(ExploreItem(R.drawable.ifttt_integration, context.getString(R.string.iftttTitleIntegrations), null, context.getString(R.string.iftttDescriptionIntegrations), context.resources.getStringArray(R.array.iftttDevicesIntegrations), ItemType.INTEGRATION))

            return results
        }

        /**
         * Returns one or two BETA cards: the motion sensor card only when both the preference and
         * a home check pass, and the join card in every case, always last.
         */
        fun loadBetaCards(context: Context): ArrayList<ExploreItem> {
            val results = ArrayList<ExploreItem>()
            // With this preference off, the home is not queried at all and only the join card is
            // returned.
            if (SharedPreferenceHelpers.getIsMotionSensorAllowed(context)) {
                val aurorasAndRhythms = HomeDAO.aurorasForCurrentHome()

                /* motion sensor beta card is shown once any rhythm in the home has new enough firmware and is enrolled */
                val beta = aurorasAndRhythms.any {
                    // Accessories without hasRhythm are skipped, so a home with none of them never
                    // shows the motion card.
                    if (!it.hasRhythm()) return@any false
                    val firmwareCharacteristic = it.getCharacteristic("3E", "52")
                    // Keeps at most the first ten characters of the characteristic string, so a
                    // twelve-character value is cut to ten and a shorter one is kept whole. A
                    // missing value becomes "N/A", which then goes through the same version check.
                    val firmware = if (firmwareCharacteristic?.stringValue != null) {
                        firmwareCharacteristic.stringValue!!.substring(0, Math.min(10, firmwareCharacteristic.stringValue!!.length))
                    } else "N/A"
                    // Stays false unless isMotionSensorActive is true; only then is the
                    // characteristic read, and a longValue of 3 sets it to true.
                    var betaTester = false
                    if (it.isMotionSensorActive()) {
                        betaTester = it.getCharacteristic("85", "A18EA902-CFA1-4D37-A10F-0071CEEEEEBD")!!.longValue.toInt() == 3
                    }
                    // The threshold depends on isAurora: Aurora accessories use the Aurora
                    // minimum, and all others use the Canvas minimum.
                    val requiredFirmware = if (it.isAurora) Constants.MIN_MOTION_SENSOR_AURORA_FIRMWARE_VERSION else Constants.MIN_MOTION_SENSOR_CANVAS_FIRMWARE_VERSION
                    // Both conditions must hold: firmware at or above the threshold and betaTester
                    // true. New enough firmware on its own does not qualify.
                    Helpers.versionGreaterThanOrEqualTo(firmware, requiredFirmware) && betaTester
                }

                if (beta) {
                    val IndexCardOneTitle = context.getString(R.string.motionSensor)
                    // This is the only card in the shown loaders that gets a non-null date.
                    val motionDate = context.getString(R.string.motionDateBeta)
                    val IndexCardOneDescription = context.getString(R.string.motionDescriptionBeta)
                    val IndexCardOneDevices = context.resources.getStringArray(R.array.motionDevicesBeta)
                    val indexCardOne = ExploreItem(R.drawable.beta_program_explore, IndexCardOneTitle, motionDate, IndexCardOneDescription, IndexCardOneDevices, ItemType.BETA)
                    results.add(indexCardOne)
                }
            }

            // The join card is added whatever the preference or home state is.
            val indexCardTwoTitle = context.getString(R.string.joinTitleBeta)
            val indexCardTwoDescription = context.getString(R.string.joinDescriptionBeta)
            val IndexCardTwoDevices = context.resources.getStringArray(R.array.joinDevicesBeta)
            val indexCardTwo = ExploreItem(R.drawable.beta_program_explore, indexCardTwoTitle, null, indexCardTwoDescription, IndexCardTwoDevices, ItemType.BETA)
            results.add(indexCardTwo)

            return results
        }

        /**
         * Returns one or three cards. Circadian lighting and seamless setup come first only when
         * the lowest Essentials firmware is below the circadian minimum, and the color scenes card
         * is always added last.
         */
        fun loadWhatsNewCards(context: Context): ArrayList<ExploreItem> {
            val results = ArrayList<ExploreItem>()

            val firmwareVersion = lowestEssentialsFirmware()
            // The negation means the two cards show for homes below the minimum. For example, if
            // the lowest firmware compares below MIN_CIRCADIAN_LIGHTING_ESSENTIALS_VERSION, the
            // list has three cards; otherwise it has only color scenes.
            if (!Helpers.versionGreaterThanOrEqualTo(firmwareVersion, Constants.MIN_CIRCADIAN_LIGHTING_ESSENTIALS_VERSION)) {
                val circadianTitle = context.getString(R.string.circadian_lighting)
                val circadianDescription = context.getString(R.string.circadian_lighting_description)
                val circadianFeatures = context.resources.getStringArray(R.array.circadianLightingFeatures)
                val circadianItem = ExploreItem(R.drawable.circadian_lighting_explore, circadianTitle, null, circadianDescription, circadianFeatures, ItemType.FEATURE)
                results.add(circadianItem)

                val googleSeamlessSetupTitle = context.getString(R.string.google_seamless_setup)
                val googleSeamlessSetupDescription = context.getString(R.string.google_seamless_setup_message)
                val googleSeamlessSetupFeatures = context.resources.getStringArray(R.array.googleSeamlessSetupIntegrations)
                // This seamless setup card is typed INTEGRATION here, while loadFeatureCards
                // builds the same content with FEATURE.
                val googleSeamlessSetupItem = ExploreItem(R.drawable.google_seamless_setup_explore, googleSeamlessSetupTitle, null, googleSeamlessSetupDescription, googleSeamlessSetupFeatures, ItemType.INTEGRATION)
                results.add(googleSeamlessSetupItem)
            }

            val colorScenesTitle = context.getString(R.string.colorScenes)
            val colorScenesDescription = context.getString(R.string.color_scenes_description)
            val colorScenesFeatures = context.resources.getStringArray(R.array.colorScenesFeatures)
            val colorScenesItem = ExploreItem(R.drawable.color_scene_explore, colorScenesTitle, null, colorScenesDescription, colorScenesFeatures, ItemType.FEATURE)
            results.add(colorScenesItem)

            return results
        }

        /**
         * Returns two cards, THREAD_UPDATE then THREAD_UPDATE_DETAILS, each with a single-element
         * devices list.
         */
        fun loadThreadUpdatedCards(context: Context): ArrayList<ExploreItem> {
            val results = ArrayList<ExploreItem>()

            val threadDesignTitle = context.getString(R.string.thread_udpate_title)
            val threadDesignDescription = context.getString(R.string.thread_udpate_message)
            val threadDesignFeatures = arrayOf("")
            val threadDesignItem = ExploreItem(R.drawable.ic_thread, threadDesignTitle, null, threadDesignDescription, threadDesignFeatures, ItemType.THREAD_UPDATE)
            results.add(threadDesignItem)

            val threadDetailsTitle = context.getString(R.string.thread_update_detail_title)
            // The details card carries an empty description, so only its title and image come from
            // resources.
            val threadDetailsDescription = ""
            val threadDetailsFeatures = arrayOf("")
            val threadDetailsItem = ExploreItem(R.drawable.google_seamless_setup_explore, threadDetailsTitle, null, threadDetailsDescription, threadDetailsFeatures, ItemType.THREAD_UPDATE_DETAILS)
            results.add(threadDetailsItem)

            return results
        }

        /**
         * Returns a list with one ENABLE_THREAD_DISABLE_REMOTE card whose devices list has one
         * element.
         */
        fun loadEnableThreadDisableRemoteCard(context: Context): ArrayList<ExploreItem> {
            val results = ArrayList<ExploreItem>()

            val enableThreadDisableRemoteTitle = context.getString(R.string.thread_update_enable_thread_disable_remote_title)
            val enableThreadDisableRemoteMessage = context.getString(R.string.thread_update_enable_thread_disable_remote_description)
            val enableThreadDisableRemoteFeatures = arrayOf("")
            val enableThreadDisableRemoteItem = ExploreItem(R.drawable.remote, enableThreadDisableRemoteTitle, null, enableThreadDisableRemoteMessage, enableThreadDisableRemoteFeatures, ItemType.ENABLE_THREAD_DISABLE_REMOTE)
            results.add(enableThreadDisableRemoteItem)

            return results
        }


        /**
         * Returns the lowest firmware among the Essentials accessories in the current home. With
         * none, the list is empty and "N/A" is returned instead.
         */
        private fun lowestEssentialsFirmware(): String {
            // Filters to isEssentials, maps each accessory to its firmware string and sorts
            // ascending with CompareVersions, so firstOrNull is the lowest version. The "N/A"
            // fallback is then judged by Helpers.versionGreaterThanOrEqualTo in loadWhatsNewCards.
            return AccessoryRealmFinder.findAllCopyInCurrentHome().filter { acc: Accessory -> acc.isEssentials }
                .map { it.getFirmwareVersion() }.sortedWith(CompareVersions()).firstOrNull() ?: "N/A"
        }

        /**
         * Derives a three-way comparison from two calls to the one-sided
         * versionGreaterThanOrEqualTo.
         */
        class CompareVersions : Comparator<String?> {
            override fun compare(firmwareVersion1: String?, firmwareVersion2: String?): Int {
                val firstAtLeastSecond = Helpers.versionGreaterThanOrEqualTo(firmwareVersion1, firmwareVersion2)
                val secondAtLeastFirst = Helpers.versionGreaterThanOrEqualTo(firmwareVersion2, firmwareVersion1)
                // If each version is at least the other, they are treated as equal and 0 is
                // returned. If only the first is at least the second, 1 is returned and the first
                // sorts after the second. Otherwise -1 is returned and the first sorts before the
                // second, which keeps ascending order.
                return if (firstAtLeastSecond && secondAtLeastFirst) 0
                else if (firstAtLeastSecond) 1
                else -1
            }
        }
    }
}
