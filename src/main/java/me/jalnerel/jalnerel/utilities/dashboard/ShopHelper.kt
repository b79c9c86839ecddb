/*
 * Picks which online store the user shops in and opens it for a product or a collection. The saved
 * region code comes from SharedPreferenceHelpers and decides the store domain, whether the
 * store-selection screen appears, whether a confirmation dialog opens an external browser, or
 * whether the in-app ShopifyActivity starts. getVariantIds chooses one fixed list of variant IDs
 * from the product type, the panel shape and the expansion flag, and uses the global lists when
 * the domain is the global store. The shop index constants convert to and from PRODUCT_TYPE in
 * both directions.
 */
package me.jalnerel.jalnerel.utilities.dashboard

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import me.jalnerel.jalnerel.Constants.PRODUCT_TYPE
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.customui.panel.ArPanel.PanelType
import me.jalnerel.jalnerel.utilities.intentTo
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers

/**
 * Helper functions for getting to shop or shop indexes from things
 */
class ShopHelper {

    companion object {
        /**
         * No branch in getDomain matches this value, so a stored TEST region falls through to the
         * default US domain.
         */
        const val TEST = -100

        /**
         * Region codes saved as the selected store. getDomain maps each one except CHINA to a
         * domain, and CHINA falls to the US domain there. goToShopForProduct handles CHINA on its
         * own with a prompt.
         */
        const val USA = 0
        const val EUROPE = 1
        const val CANADA = 2
        const val UK = 3
        const val CHINA = 4
        const val GLOBAL = 5
        const val AUS = 6
        const val JAPAN = 7
        const val VIETNAM = 8

        /**
         * Each product line has a smarter-kit list and an expansion list, plus global versions of
         * both. getVariantIds returns one of these lists whole, so the entries and their order are
         * kept as written.
         */
        val lightPanelsCollectionVariantIds = listOf("57090310240", "41838346355", "56484134988", "56378949741", "150937010314", "56245420133", "269313245370")
        val lightPanelsSmarterKitVariantIds = listOf("32735226265696", "9881895731315", "12133650661452", "12113693704301", "27090583289956", "39625777250490")
        val lightPanelsSmarterKitGlobalVariantIds = listOf("188529737738", "188885073930", "188908044298")
        val lightPanelsExpansionVariantIds = listOf("12217712935008", "9880906072179", "12133648400460", "12113694031981", "27090581880932", "39625777348794")
        val lightPanelExpansionGlobalVariantIds = listOf("24670684167")

        val canvasCollectionVariantIds = listOf("79588753504", "65677885555", "79630729290", "79162966125", "150937043082", "283488223382", "57872875621", "269313147066")
        val canvasSmarterKitVariantIds = listOf("13589035909216", "31235133341811", "13623428546634", "29879123705965", "27090589384804", "40536700747926", "39625776824506")
        val canvasSmarterKitGlobalVariantIds = listOf("12610661646437", "31299238494260", "31299244752948", "31299249963060")
        val canvasExpansionVariantIds = listOf("32237091094624", "29203120095347", "13623429070922", "13743142404205", "40536700354710", "27090590072932", "39625775972538")
        val canvasExpansionGlobalVariantIds = listOf("12610663153765")

        val shapesCollectionVariantIds = listOf("166222889056", "163253846131", "168595128394", "214021013613", "190619418762", "283488157846", "173531267124", "269313048762")

        /**
         * Used for ULP hexagon panels whose apex flag is false. Apex hexagons use the elements
         * lists instead.
         */
        val hexagonSmarterKitVariantIds = listOf("32139092328544", "31566703132787", "31970312749130", "32289596801133", "33687869784202", "40536696914070", "39625772630202")
        val hexagonSmarterKitGlobalVariantIds = listOf("31827187761204", "31827187695668", "31827187728436", "31827187793972")
        val hexagonExpansionVariantIds = listOf("32139718557792", "31567122497651", "31970684436554", "32289874837613",  "33688406163594", "40536696619158", "39625772597434")
        val hexagonExpansionGlobalVariantIds = listOf("31827374997556")


        /**
         * Used for ULP panels whose PanelType is Triangle.
         */
        val triangleSmarterKitVariantIds = listOf("32616960917600", "31998773100659", "32533839347786", "32990141546605", "34752867238026", "40536693506198", "39625771876538")
        val triangleSmarterKitGlobalVariantIds = listOf("32902312394804", "32902313181236", "32902313279540")

        val triangleExpansionVariantIds = listOf("39270967607392", "39289113641075", "32543996280906", "33103872524397", "34763106156682", "40536696651926", "39625770926266")
        val triangleExpansionGlobalVariantIds = listOf("32907801165876")

        /**
         * Used for any ULP panel type that is neither Triangle nor Hexagon, so any new panel shape
         * also lands here.
         */
        val smallTriangleSmarterKitVariantIds = listOf("32616972812384", "31998773133427", "32533839544394", "32990141644909", "34752867303562", "40536693342358", "39625771843770")
        val smallTriangleSmarterKitGlobalVariantIds = listOf("32902312427572", "32902315343924", "32902315442228")
        val smallTriangleExpansionVariantIds = listOf("39270967836768", "39289114624115", "32543996837962", "33103873474669", "34763106844810", "40536696684694", "39625770893498")
        val smallTriangleExpansionGlobalVariantIds = listOf("32907801493556")

        /**
         * Returned for the ELEMENTS product type and also for apex hexagons under ULP, so changing
         * these lists affects both paths.
         */
        val elementsCollectionVariantIds = listOf("260639522912", "260875026547", "260874403914", "267111399533", "261275451530", "283488059542", "260722294836", "269312950458")
        val elementsSmarterKitVariantIds = listOf("39296296517728", "39335896285299", "39300543447114", "39355428241517", "39559358251146", "40536692457622", "39693174472890")
        val elementsSmarterKitGlobalVariantIds = listOf("39298287173684", "39298365358132", "39298366013492", "39298366046260")
        val elementsExpansionVariantIds = listOf("39296296550496", "39335926136947", "39300543479882", "39355428274285", "39559358283914", "40536692555926", "39693174702266")
        val elementsExpansionGlobalVariantIds = listOf("39298287206452")

        /**
         * The lines lists act as the fallback for every product type that getVariantIds does not
         * match explicitly.
         */
        val linesCollectionVariantIds = listOf("260982046816", "261609455731", "261379162186", "269483540589", "261827264650", "277021589654", "278164111533", "261099651124", "277563900090")
        val linesSmarterKitVariantIds = listOf("39360032473184", "39438192803955", "39387004567626", "39576225808493", "39870405214346", "40657130520726", "40664551162029", "40576166920378")
        val linesSmarterKitGlobalVariantIds = listOf("39368732868660", "39368732901428", "39368732934196", "39368732966964", "39368732999732", "39368733032500")
        val linesExpansionVariantIds = listOf("39360037453920", "39438201454707", "39387004862538", "39576223252589", "39870405542026", "40657131045014", "40664552603821", "40576166887610")
        val linesExpansionGlobalVariantIds = listOf("39368727101492")

        const val SHOP_FROM_LAYOUT_CREATOR = "SHOP_FROM_LAYOUT_CREATOR"
        const val LIGHT_PANELS_SEARCH = "light panels"
        const val CANVAS_SEARCH = "canvas"
        const val SHAPES_SEARCH = "shapes"
        const val REMOTE_SEARCH = "remote"
        const val RHYTHM_SEARCH = "rhythm"
        const val LINES_SEARCH = "lines"

        const val PRODUCT_COLLECTION_TYPE = "PRODUCT_COLLECTION_TYPE"

        /**
         * Request code passed to startActivityForResult when the user chooses to change store from
         * the China prompt.
         */
        const val CHANGE_STORE_RESULT = 1

        /**
         * Shop indexes 0 to 4. The two conversion methods below are inverses for these five
         * values, and both send unknown input to the lines entry.
         */
        const val ELEMENTS_INDEX = 0
        const val SHAPES_INDEX = 1
        const val CANVAS_INDEX = 2
        const val LIGHT_PANEL_INDEX = 3
        const val LINES_INDEX = 4

        /**
         * Intent extra key that goToShopCollection uses to pass the collection name to
         * ShopifyActivity.
         */
        const val COLLECTION_NAME = "COLLECTION_NAME"

        const val GO_TO_LOGIN = "GO_TO_LOGIN"

        /**
         * Reads the saved region and falls back to USA when none is stored. For example, a stored
         * 6 matches AUS and returns the Australian domain, while 4 (CHINA) or any unknown code
         * returns the US domain.
         */
        fun getDomain(context: Context): String {
            val currentLocation = SharedPreferenceHelpers.getSelectedStore(context, USA)

            return when (currentLocation) {
                CANADA -> "store-canada.example"
                UK -> "store-gb.example"
                EUROPE -> "store-emea.example"
                AUS -> "store-aus.example"
                GLOBAL -> "store-global.example"
                JAPAN -> "store-jp.example"
                VIETNAM -> "store-vn.example"
                else -> "store-usa.example"
            }
        }

        /**
         * Intent extra key that carries the requested product to SelectStore or ShopifyActivity.
         */
        const val GO_TO_PRODUCT = "GO_TO_PRODUCT"

        /**
         * Goes to shop on a specific product
         */
        fun goToShopForProduct(context: Context, product: String?) {
            // The default here is NO_STORE_SELECTED rather than USA, so a user who has never
            // chosen a store sees the selection screen instead of silently getting the US shop.
            val currentLocation = SharedPreferenceHelpers.getSelectedStore(context, SharedPreferenceHelpers.NO_STORE_SELECTED)

            // Store selection is also shown whenever Helpers.australianStorePrompt(context)
            // returns true, even if a store is saved. The product is attached under GO_TO_PRODUCT
            // in both cases.
            if (currentLocation == SharedPreferenceHelpers.NO_STORE_SELECTED || Helpers.australianStorePrompt(context)) {
                intentTo(SelectStore).also {
                    it.putExtra(GO_TO_PRODUCT, product)
                    context.startActivity(it)
                }
            } else {
                when (currentLocation) {
                    CHINA -> {
                        // China users confirm first. Continue opens the China store URL through an
                        // ACTION_VIEW intent. The other button reopens store selection with the
                        // product attached.
                        AlertDialog.Builder(context)
                                .setTitle(R.string.jalnerelShop)
                                .setMessage(R.string.chinaPromptMessage)
                                .setPositiveButton(R.string.continueButton) { _, _ -> // Go to China shop
                                    val chinaShopIntent = Intent(Intent.ACTION_VIEW)
                                    chinaShopIntent.data = Uri.parse("https://store-cn.example/")
                                    context.startActivity(chinaShopIntent)
                                }
                                .setNegativeButton(R.string.chinaPromptChange) { _, _ -> // Select another store
                                    val intent = intentTo(SelectStore)
                                    intent.putExtra(GO_TO_PRODUCT, product)
                                    (context as FragmentActivity).startActivityForResult(intent, CHANGE_STORE_RESULT)
                                }.create().show()
                    }
                    else -> {
                        // Every other saved region opens the in-app shop, which receives the
                        // product under GO_TO_PRODUCT.
                        intentTo(ShopifyActivity).also {
                            it.putExtra(GO_TO_PRODUCT, product)
                            context.startActivity(it)
                        }
                    }
                }
            }
        }

        /**
         * Starts ShopifyActivity straight away with the collection name. Unlike
         * goToShopForProduct, it does not check whether a store has been selected.
         */
        fun goToShopCollection(context: Context, collectionName: String) {
            intentTo(ShopifyActivity).also { intent ->
                intent.putExtra(COLLECTION_NAME, collectionName)
                context.startActivity(intent)
            }
        }

        /**
         * For example, CANVAS returns 2. Any product type without its own branch, including LINES,
         * returns LINES_INDEX (4).
         */
        fun getShopIndexFromProductType(productType: PRODUCT_TYPE): Int {
            return when (productType) {
                PRODUCT_TYPE.ELEMENTS -> ELEMENTS_INDEX
                PRODUCT_TYPE.ULP -> SHAPES_INDEX
                PRODUCT_TYPE.CANVAS -> CANVAS_INDEX
                PRODUCT_TYPE.LIGHT_PANELS -> LIGHT_PANEL_INDEX
                else -> LINES_INDEX
            }
        }

        /**
         * For example, 1 returns ULP. Any index outside 0 to 3, including negative ones, returns
         * LINES.
         */
        fun getProductTypeFromShopIndex(shopIndex: Int): PRODUCT_TYPE {
            return when (shopIndex) {
                ELEMENTS_INDEX -> PRODUCT_TYPE.ELEMENTS
                SHAPES_INDEX -> PRODUCT_TYPE.ULP
                CANVAS_INDEX -> PRODUCT_TYPE.CANVAS
                LIGHT_PANEL_INDEX -> PRODUCT_TYPE.LIGHT_PANELS
                else -> PRODUCT_TYPE.LINES
            }
        }

        /**
         * Chooses a list in two steps: first regular or global by domain, then by product type,
         * panel shape and expansion. For example, a US store with ULP, an apex Hexagon and
         * expansion false returns elementsSmarterKitVariantIds.
         */
        fun getVariantIds(context: Context, productType: PRODUCT_TYPE, panelType: PanelType, expansion: Boolean = false): List<String> {
            // Global domain
            if (getDomain(context) == "store-global.example") {
                return getGlobalVariantIds(productType, panelType, expansion)
            }

            return when (productType) {
                PRODUCT_TYPE.LIGHT_PANELS -> if (expansion) {
                    lightPanelsExpansionVariantIds
                } else {
                    lightPanelsSmarterKitVariantIds
                }
                PRODUCT_TYPE.CANVAS -> if (expansion) {
                    canvasExpansionVariantIds
                } else {
                    canvasSmarterKitVariantIds
                }
                // ULP is split by panel shape, with Triangle tested before Hexagon. Any other
                // shape falls to the small-triangle lists.
                PRODUCT_TYPE.ULP -> if (panelType is PanelType.Triangle) {
                    if (expansion) {
                        triangleExpansionVariantIds
                    } else {
                        triangleSmarterKitVariantIds
                    }
                } else if (panelType is PanelType.Hexagon) {
                    // The apex flag only matters for hexagons. It sends them to the elements lists
                    // rather than the hexagon lists.
                    if (panelType.apex) {
                        if (expansion) {
                            elementsExpansionVariantIds
                        } else {
                            elementsSmarterKitVariantIds
                        }
                    } else {
                        if (expansion) {
                            hexagonExpansionVariantIds
                        } else {
                            hexagonSmarterKitVariantIds
                        }
                    }
                } else {
                    if (expansion) {
                        smallTriangleExpansionVariantIds
                    } else {
                        smallTriangleSmarterKitVariantIds
                    }
                }
                PRODUCT_TYPE.ELEMENTS -> if (expansion) {
                    elementsExpansionVariantIds
                } else {
                    elementsSmarterKitVariantIds
                }
                else -> if (expansion) {
                    linesExpansionVariantIds
                } else {
                    linesSmarterKitVariantIds
                }
            }
        }

        /**
         * Has the same branch structure as getVariantIds but returns the global lists. Keep the
         * two in step when adding a product or shape. For example, CANVAS with expansion true
         * returns canvasExpansionGlobalVariantIds, which holds one ID.
         */
        private fun getGlobalVariantIds(productType: PRODUCT_TYPE, panelType: PanelType, expansion: Boolean = false): List<String> {
            return when (productType) {
                PRODUCT_TYPE.LIGHT_PANELS -> if (expansion) {
                    lightPanelExpansionGlobalVariantIds
                } else {
                    lightPanelsSmarterKitGlobalVariantIds
                }
                PRODUCT_TYPE.CANVAS -> if (expansion) {
                    canvasExpansionGlobalVariantIds
                } else {
                    canvasSmarterKitGlobalVariantIds
                }
                // Shapes are chosen in the same order as the regional branch: Triangle, then
                // Hexagon split by apex, then small triangle for anything else.
                PRODUCT_TYPE.ULP -> if (panelType is PanelType.Triangle) {
                    if (expansion) {
                        triangleExpansionGlobalVariantIds
                    } else {
                        triangleSmarterKitGlobalVariantIds
                    }
                } else if (panelType is PanelType.Hexagon) {
                    if (panelType.apex) {
                        if (expansion) {
                            elementsExpansionGlobalVariantIds
                        } else {
                            elementsSmarterKitGlobalVariantIds
                        }
                    } else {
                        if (expansion) {
                            hexagonExpansionGlobalVariantIds
                        } else {
                            hexagonSmarterKitGlobalVariantIds
                        }
                    }
                } else {
                    if (expansion) {
                        smallTriangleExpansionGlobalVariantIds
                    } else {
                        smallTriangleSmarterKitGlobalVariantIds
                    }
                }
                PRODUCT_TYPE.ELEMENTS -> if (expansion) {
                    elementsExpansionGlobalVariantIds
                } else {
                    elementsSmarterKitGlobalVariantIds
                }
                else -> if (expansion) {
                    linesExpansionGlobalVariantIds
                } else {
                    linesSmarterKitGlobalVariantIds
                }
            }
        }
    }
}
