/*
 * Builds a Storefront GraphClient for the store index saved in shared preferences, and answers
 * currency and region questions from that same index. The constructor calls getCountry, so
 * graphClient is ready as soon as an instance exists, and calling getCountry again rebuilds it for
 * a newly selected store. logOutFromShop and renewAccessToken send customer access token mutations
 * asynchronously through graphClient. Both read and write the shop login flag and token in shared
 * preferences. A renewal that returns no data or reports user errors ends in logOutFromShop.
 */
package me.jalnerel.jalnerel.shop.utils

import android.content.Context
import android.util.Base64
import android.util.Log

import com.shopify.buy3.GraphCall
import com.shopify.buy3.GraphClient
import com.shopify.buy3.GraphError
import com.shopify.buy3.GraphResponse
import com.shopify.buy3.HttpCachePolicy
import com.shopify.buy3.Storefront

import java.io.File
import java.text.NumberFormat
import java.util.concurrent.TimeUnit

import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers.getIsLoggedInToShop
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers.getSelectedStore
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers.getShopAccessToken
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers.putShopAccessToken
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers.removeShopAccessToken

class ShopifyClient(private val context: Context) {
    /**
     * Only getCountry assigns this, so any reassignment happens by calling getCountry again.
     */
    lateinit var graphClient: GraphClient
        private set

    init {
        getCountry()
    }

    /**
     * Maps the stored store index, defaulting to 0 when none is saved, to a domain and a base64
     * token; any index not listed, including 0, takes the else branch.
     */
    fun getCountry() {

        val selectedShop = getSelectedStore(context, 0)

        val domain: String
        val accessToken: String


        when (selectedShop) {
            -100 -> {

                domain = "shop-dev.example"
                accessToken = "NTktUME7KHR4PWOlIhVcFivtDCTaYQZ5GDNsPKl4NnQ="


            }
            1 -> {

                domain = "shop-emea.example"
                accessToken = "NzZgUqHyGTXkOaPoBWf6IVHlLTAqFTD0AQWjZILkBPI="


            }
            2 -> {

                domain = "shop-canada.example"
                accessToken = "ZWScIJEgHELqPfX4RdMpIkL6UNX4BQKfJDI1IzG1D5J="


            }

            3 -> {
                domain = "shop-gb.example"
                accessToken = "NWMuNGA3FrM1ZKmsYCJoHdCqQQxjIpzqSor2EDwaWUC="
            }

            5 -> {

                domain = "shop-main.example"
                accessToken = "NDBrHqj7Eyb5YnA6UZCrFqi6SYN1DRP0PsR1LNfmQfX="
            }

            6 -> {
                domain = "shop-aus.example"
                accessToken = "MWOmIzJ2LuN4DiR5QrX1JjClILA0C9DyZGUvHEH8TuM="
            }

            7 -> {
                domain = "shop-jp.example"
                accessToken = "OTIzIxxkVCZ9VXz9TEGmOzCxRRZ8KTHzUbZvLRT9SFi"
            }

            8 -> {
                domain = "shop-vn.example"
                accessToken = "NDBrHqj7Eyb5YnA6UZCrFqi6SYN1DRP0PsR1LNfmQfX="
            }
            else -> {
                domain = "shop-usa.example"
                accessToken = "NzZrCHsuOJD9BNSvCirtNBjdN3DtBChdHIM9XXCiMGZ="
            }
        }


        // The token is base64-decoded to UTF-8 text before it is handed to the builder. Responses
        // are cached in an http folder under the app cache dir, capped at 10 * 1024 * 1024 =
        // 10,485,760 bytes. The default policy goes to the network first, with cached entries
        // expiring after five minutes.
        graphClient = GraphClient.builder(context)
                .shopDomain(domain)
                .accessToken(Base64.decode(accessToken, Base64.DEFAULT).toString(charset("UTF-8")))
                .httpCache(File(context.cacheDir, "/http"), 10 * 1024 * 1024)
                .defaultHttpCachePolicy(HttpCachePolicy.NETWORK_FIRST.expireAfter(5, TimeUnit.MINUTES))
                .build()

    }

    /**
     * Adds the currency symbol for the stored index to the default-locale NumberFormat output;
     * index 8 puts the symbol after the number, and unlisted indices get a dollar sign. For
     * example, cost 1234.5 with index 3 in an English locale gives £1,234.5.
     */
    fun formatCost(cost: Double): String {
        when (getSelectedStore(context, 0)) {
            0 -> return "$${NumberFormat.getInstance().format(cost)}"
            1 -> return "€${NumberFormat.getInstance().format(cost)}"
            2 -> return "$${NumberFormat.getInstance().format(cost)}"
            3 -> return "£${NumberFormat.getInstance().format(cost)}"
            5 -> return "$${NumberFormat.getInstance().format(cost)}"
            6 -> return "$${NumberFormat.getInstance().format(cost)}"
            7 -> return "¥${NumberFormat.getInstance().format(cost)}"
            8 -> return "${NumberFormat.getInstance().format(cost)}₫"
        }
        return "$${NumberFormat.getInstance().format(cost)}"
    }

    /**
     * Indices not listed here, including 5, fall through to USD.
     */
    fun getCurrencyCode(): String {
        when (getSelectedStore(context, 0)) {
            0 -> return "USD"
            1 -> return "EUR"
            2 -> return "CAD"
            3 -> return "GBP"
            6 -> return "AUD"
            7 -> return "JPY"
            8 -> return "VND"

        }

        return "USD"

    }

    /**
     * Clears the local login state first, then sends the token delete mutation without waiting for
     * it. The callback runs straight away, whether or not the user was logged in.
     */
    fun logOutFromShop(logoutCallback: (() -> Unit)? = null) {
        Log.d("ShopHelper", "Logging out User from Shop")

        if (getIsLoggedInToShop(context)) {
            // Read the token before it is removed from the preferences
            val shopAccessToken = getShopAccessToken(context, "")
            SharedPreferenceHelpers.putShopEmail(context, "")
            SharedPreferenceHelpers.putIsLoggedInToShop(context, false)
            removeShopAccessToken(context)

            val query = Storefront.mutation { mutationQuery ->
                mutationQuery.customerAccessTokenDelete(shopAccessToken, {
                    it.deletedAccessToken()
                })
            }

            // Both handlers are empty, so the local logout never depends on the server's answer.
            graphClient.mutateGraph(query).enqueue(object : GraphCall.Callback<Storefront.Mutation> {
                override fun onFailure(error: GraphError) {}

                override fun onResponse(response: GraphResponse<Storefront.Mutation>) {}
            })
        }

        logoutCallback?.invoke()
    }

    /**
     * Does nothing when the user is not logged in, and renewCallback is not invoked in that case.
     * On a successful renewal the new token is stored but renewCallback is not called; it only
     * runs through logOutFromShop.
     */
    fun renewAccessToken(renewCallback: (() -> Unit)? = null) {
        if (getIsLoggedInToShop(context)) {
            val accessToken = getShopAccessToken(context, "")

            //Get query
            val query = Storefront.mutation { mutationQuery ->
                mutationQuery.customerAccessTokenRenew(accessToken) {
                    it.customerAccessToken {
                        it.accessToken()
                    }
                    // The error message and field are requested so the response handler can test
                    // whether this list is empty.
                    it.userErrors {
                        it.message().field()
                    }
                }
            }

            //Execute query
            graphClient.mutateGraph(query).enqueue(object : GraphCall.Callback<Storefront.Mutation> {
                override fun onResponse(response: GraphResponse<Storefront.Mutation>) {
                    when {
                        // A response with no data, or with any user error, ends the shop session
                        // locally, and logOutFromShop then runs renewCallback.
                        response.data() == null -> logOutFromShop(renewCallback)
                        response.data()?.customerAccessTokenRenew?.userErrors!!.isNotEmpty() -> logOutFromShop(renewCallback)
                        else -> {
                            //Valid Body
                            val accessTokenResponse = response.data()?.customerAccessTokenRenew?.customerAccessToken
                            Log.d("ShopLoginActivity", "Shop Access Token Renewed")
                            putShopAccessToken(context, accessTokenResponse?.accessToken!!)
                        }
                    }
                }


                // A transport failure only logs; the stored token and login flag stay unchanged
                // and renewCallback is not called.
                override fun onFailure(error: GraphError) {
                    Log.d("ShopLoginActivity", error.message ?: " null")
                }
            })
        }
    }

    /**
     * Takes the region index as a parameter instead of reading preferences; 5 and any unlisted
     * value give Global.
     */
    fun getRegionName(region: Int): String {
        when (region) {
            0 -> return "USA"
            1 -> return "European"
            2 -> return "Canadian"
            3 -> return "UK"
            6 -> return "Australian"
            7 -> return "Japan"
            8 -> return "Vietnam"

        }

        //Global
        return "Global"

    }

}
