/*
 * Wraps a fixed point as a showcase Target with zero radius. The View constructor reads the point
 * from a ViewTarget once.
 */
package com.garsavex.view

import android.graphics.Point
import android.view.View
import uk.co.deanwild.materialshowcaseview.Target
import uk.co.deanwild.materialshowcaseview.ViewTarget

data class PointTarget(private val point: Point) : Target {
    constructor(view: View) : this(point = ViewTarget(view).point)

    override fun getPoint() = point
    override fun getRadius() = 0
}
