/*
 * Builds the titled groups of cards shown on an explore screen, each section pairing localized
 * title and description strings with a list of ExploreItem cards. The companion loader reads the
 * strings through a Context and asks ExploreItem for each card list. It appends the sections in a
 * fixed order: features, products, integrations, beta, and then partners only in the partner build
 * flavor.
 */
package me.jalnerel.jalnerel.models

import android.content.Context
import me.jalnerel.jalnerel.BuildConfig
import me.jalnerel.jalnerel.R

class ExploreSection {
    var title : String // section title
    var description : String // section description
    var items : ArrayList<ExploreItem> = arrayListOf()

    constructor(title : String, description : String, items : ArrayList<ExploreItem>) {
        this.title = title
        this.description = description
        // Copies the list so later changes to the caller's list do not reach this section.
        this.items = ArrayList(items)
    }

    /**
     * Copies only title and description; items keeps its fresh empty list.
     */
    constructor(section : ExploreSection) {
        this.title = section.title
        this.description = section.description
    }

    companion object {

        @JvmStatic
        fun loadExploreSections(context: Context) : ArrayList<ExploreSection> {
            val exploreSectionList =  arrayListOf<ExploreSection>()

            val featuresTitle = context.getString(R.string.featuresTitle)
            val featuresDescription = context.getString(R.string.featuresDescription)
            val featureCards = ExploreItem.loadFeatureCards(context)
            exploreSectionList.add(ExploreSection(featuresTitle, featuresDescription, featureCards))

            val productsTitle = context.getString(R.string.productsTitle)
            val productsDescription = context.getString(R.string.productsDescription)
            val productCards = ExploreItem.loadProductCards(context)
            exploreSectionList.add(ExploreSection(productsTitle, productsDescription, productCards))

            val integrationsTitle  = context.getString(R.string.integrationsTitle)
            val integrationsDescription = context.getString(R.string.integrationsDescription)
            val integrationsCards = ExploreItem.loadIntegrationsCards(context)
            exploreSectionList.add(ExploreSection(integrationsTitle, integrationsDescription, integrationsCards))

            val betaTitle = context.getString(R.string.betaTitle)
            val betaDescription = context.getString(R.string.betaDescription)
            val betaCards = ExploreItem.loadBetaCards(context)
            exploreSectionList.add(ExploreSection(betaTitle, betaDescription, betaCards))

            // The check is on the build flavor, so the extra section depends on which build was
            // made, not on runtime state.
            if (BuildConfig.FLAVOR == "partner") {
                val smarterPartnerTitle = context.getString(R.string.smarterPartners)
                val smarterPartnerDescription = context.getString(R.string.ourTalentedPartners)
                val smarterPartnerCards = ExploreItem.loadSmarterPartnerCards(context)
                exploreSectionList.add(ExploreSection(smarterPartnerTitle, smarterPartnerDescription, smarterPartnerCards))
            }
            return exploreSectionList
        }
    }
}
