package com.melvaria.tbxcore.model.contenturl

import com.google.gson.annotations.SerializedName
import com.melvaria.tbxcore.model.Bookmark
import com.melvaria.tbxcore.model.content.Content

data class ContentUrl(
        @SerializedName("network")
        val network: String,
        @SerializedName("country")
        val country: String,
        @SerializedName("content")
        val content: Content,
        @SerializedName("bookmark")
        val bookmark: Bookmark?,
        @SerializedName("entitlements")
        val entitlementList: List<Entitlement>,
        @SerializedName("nextContent")
        val nextContent: Content?
) {
    private var languageFiltered: List<Entitlement>? = null

    /**
     * True when at least one entitlement has a non-blank hboAuthUrl.
     */
    val hasHboEntitlement: Boolean
        get() = entitlementList.any { it.hboAuthUrl.isNullOrBlank().not() }

    val entitlementLanguageFilteredList: List<Entitlement>?
        get() {
            // An empty result is still non-null, so the filtering runs at most once per instance.
            if (languageFiltered == null) { // Computed lazily on first access
                this.populateLanguageList()
            }
            return languageFiltered
        }

    private fun populateLanguageList() {
        // One entitlement per language; when a language repeats, an entitlement with DRM replaces the stored one
        val languageMap = LinkedHashMap<String, Entitlement>() // Keeps insertion order
        for (entitlement: Entitlement in entitlementList) {
            // Entitlements without a language are dropped.
            entitlement.language?.let { language ->
                if (languageMap.containsKey(language)) {
                    // Language already present, replace it if this one has DRM
                    if (entitlement.hasDRM) {
                        // Re-putting an existing key keeps its original position, so the last DRM
                        // entitlement wins at the first slot: [es plain, en DRM, es DRM] gives [es
                        // DRM, en DRM].
                        languageMap[language] = entitlement
                    }
                } else {
                    languageMap[language] = entitlement // First entitlement for this language
                }
            }
        }
        languageFiltered = languageMap.values.toList()
    }

}
