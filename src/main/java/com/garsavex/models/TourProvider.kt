/*
 * Maps numeric provider ids to tour providers, with NONE for unknown ids.
 */
package com.garsavex.models

import kotlin.jvm.JvmStatic

enum class TourProvider(val id: Int) {

    NONE(-1),
    PLACEHOLDER_LOCAL_TOURS(0),
    VIATOR(1),
    GET_YOUR_GUIDE(2),
    HOHO(3);

    companion object {
        @JvmStatic
        fun fromId(id: Int): TourProvider {
            // Linear scan returning the first constant with this id.
            values().forEach { if (it.id == id) return it }
            return NONE
        }
    }

}
