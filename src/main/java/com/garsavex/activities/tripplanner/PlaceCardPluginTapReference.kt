/*
 * Bound function reference that wraps a DayOverviewFragment's onPlaceTap as a one-argument
 * callback on a TripPlace. FunctionReference(1, receiver) records the arity and receiver, the
 * overrides report the name, JVM signature and owning class, and invoke forwards the place to the
 * fragment.
 */
package com.garsavex.activities.tripplanner

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

private class PlaceCardPluginTapReference(
    receiver: DayOverviewFragment
) : FunctionReference(1, receiver),
    Function1<TripPlace, Any?> {

    override val name: String
        get() {
            return "onPlaceTap"
        }

    override fun getSignature(): String {
        return "onPlaceTap(Lcom/garsavex/activities/tripplanner/TripPlace;)V"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(DayOverviewFragment::class.java)
    }

    override fun invoke(p1: TripPlace) {
        (receiver as DayOverviewFragment).onPlaceTap(p1)
    }
}
