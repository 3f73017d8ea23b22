/*
 * One serializable item of a product description, made of an icon, text and linked publishers.
 */
package com.garsavex.models

import java.io.Serializable

data class ProductDescriptionItem(
        @JvmField val icon: ProductDescriptionItemIcon,
        @JvmField val publishers: List<Publisher>,
        @JvmField val text: String
) : Serializable
