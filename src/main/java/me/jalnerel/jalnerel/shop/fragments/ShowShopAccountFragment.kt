/*
 * Shows the signed-in shop customer's email, first name, last name and region, and offers a logout
 * button. onCreateView binds the four text views and then starts loadUserInfo. That method sends a
 * Storefront query for the customer tied to the stored shop access token. Its callback writes each
 * field back through activity.runOnUiThread, and blanks a field when it is null. A missing
 * customer or a failed call puts a cannot-fetch message in the email field and clears both names.
 */
package me.jalnerel.jalnerel.shop.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.shopify.buy3.GraphCall
import com.shopify.buy3.GraphError
import com.shopify.buy3.GraphResponse
import com.shopify.buy3.Storefront
import me.jalnerel.jalnerel.shop.R
import me.jalnerel.jalnerel.shop.utils.ShopifyClient
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import org.koin.android.ext.android.inject

class ShowShopAccountFragment : Fragment() {
    private lateinit var rootView: ViewGroup
    private lateinit var emailText: TextView
    private lateinit var regionText: TextView
    private lateinit var firstNameText: TextView
    private lateinit var lastNameText: TextView
    /**
     * Koin resolves this lazily on first access; it supplies the GraphQL client, logout and
     * region-name lookup.
     */
    internal val shopifyClient: ShopifyClient by inject()


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_show_shop_account, container, false) as ViewGroup
        emailText = rootView.findViewById(R.id.emailText)
        regionText = rootView.findViewById(R.id.regionText)
        firstNameText = rootView.findViewById(R.id.firstNameText)
        lastNameText = rootView.findViewById(R.id.lastNameText)
        // The text views are assigned first because the query's callback writes into them.
        loadUserInfo()
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.logoutButton).setOnClickListener {
            shopifyClient.logOutFromShop()
            // After the shop session is cleared, the back press leaves this screen.
            activity?.onBackPressed()
        }
    }

    private fun loadUserInfo(){
        val query = Storefront.query(
                fun(rootQuery){
                    // The token is read from shared preferences on every load, and a null result
                    // is replaced so customer() always receives a non-null String.
                    rootQuery.customer(SharedPreferenceHelpers.getShopAccessToken(requireContext(), "") ?: "", fun(customerQuery){
                        customerQuery.email().displayName().firstName().lastName()
                    })
                })

        shopifyClient.graphClient.queryGraph(query).enqueue(object : GraphCall.Callback<Storefront.QueryRoot>{
            override fun onResponse(response: GraphResponse<Storefront.QueryRoot>) {
                // Both data and customer must be non-null; otherwise the else branch shows the
                // same display as onFailure.
                if (response.data() != null && response.data()!!.customer != null){
                    val customer = response.data()!!.customer!!
                    if (customer.email != null){
                        // Every UI update goes through activity?., so if the fragment is detached
                        // when the response arrives, the write is skipped instead of throwing.
                        activity?.let {
                            // The email is also cached in shared preferences, but only when it is
                            // non-null.
                            SharedPreferenceHelpers.putShopEmail(it, customer.email)
                        }
                        activity?.runOnUiThread{
                            emailText.text = response.data()!!.customer!!.email
                        }
                    }else{
                        activity?.runOnUiThread{
                            emailText.text = ""
                        }
                    }

                    if (customer.firstName != null){
                        activity?.runOnUiThread {
                            firstNameText.text = response.data()!!.customer!!.firstName
                        }
                    }else{
                        activity?.runOnUiThread {
                            firstNameText.text = ""
                        }
                    }

                    if (customer.lastName != null){
                        activity?.runOnUiThread{
                            lastNameText.text = response.data()!!.customer!!.lastName
                        }
                    }else{
                        activity?.runOnUiThread{
                            lastNameText.text = ""
                        }
                    }

                    // The region name comes from the stored selected store, with 2 passed to
                    // getSelectedStore, and shopifyClient maps it to a name; region is left
                    // untouched in both error paths.
                    context?.let {
                        activity?.runOnUiThread {
                            regionText.text = shopifyClient.getRegionName(SharedPreferenceHelpers.getSelectedStore(
                                it, 2))
                        }
                    }
                }else{
                    activity?.runOnUiThread{
                        emailText.setText(me.jalnerel.jalnerel.R.string.cannotFetchAccountInfo)
                    }
                    activity?.runOnUiThread {
                        firstNameText.text = ""
                    }
                    activity?.runOnUiThread{
                        lastNameText.text = ""
                    }
                }

            }

            // This covers transport or GraphQL errors, which get the same display as a response
            // without a customer.
            override fun onFailure(error: GraphError) {
                activity?.runOnUiThread{
                    emailText.setText(me.jalnerel.jalnerel.R.string.cannotFetchAccountInfo)
                }
                activity?.runOnUiThread {
                    firstNameText.text = ""
                }
                activity?.runOnUiThread{
                    lastNameText.text = ""
                }
            }

        })
    }
}
