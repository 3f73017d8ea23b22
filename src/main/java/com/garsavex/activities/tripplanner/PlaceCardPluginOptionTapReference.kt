/*
 * Bound function reference that lets a DayOverviewFragment's onPlaceOptionTap be passed as a
 * two-argument callback taking a TripPlace and an Int. Its name, signature and owner describe that
 * method to Kotlin reflection, and invoke casts the stored receiver back to the fragment and
 * forwards both arguments.
 */
package com.garsavex.activities.tripplanner

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

private class PlaceCardPluginOptionTapReference(
    receiver: DayOverviewFragment
) : FunctionReference(2, receiver),
    Function2<TripPlace, Int, Any?> {

    override val name: String
        get() {
            return "onPlaceOptionTap"
        }

    override fun getSignature(): String {
        return "onPlaceOptionTap(Lcom/garsavex/activities/tripplanner/TripPlace;I)V"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(DayOverviewFragment::class.java)
    }

    override fun invoke(p1: TripPlace, p2: Int) {
        (receiver as DayOverviewFragment).onPlaceOptionTap(p1, p2)
    }
}
