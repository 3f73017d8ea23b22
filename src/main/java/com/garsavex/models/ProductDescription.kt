/*
 * A serializable product description made of intro text, a kind and a list of items, plus a shared
 * placeholder constant.
 */
package com.garsavex.models

import java.io.Serializable

data class ProductDescription(
        @JvmField val intro: String,
        @JvmField val type: ProductDescriptionType,
        @JvmField val items: List<ProductDescriptionItem>
) : Serializable {
    companion object {
        const val PRICE_PLACEHOLDER = "%PRICE%"
    }
}
