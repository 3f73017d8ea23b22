/*
 * Adapts ViewPager.OnPageChangeListener to one lambda that receives the index of each newly
 * selected page, ignoring scroll progress and scroll state changes.
 */
package com.garsavex.view

import androidx.viewpager.widget.ViewPager

class SimplePageChangeListener(
    private val onPageChange: (Int) -> Unit,
) : ViewPager.OnPageChangeListener {
  override fun onPageScrollStateChanged(state: Int) = Unit

  override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit

  override fun onPageSelected(position: Int) {
    onPageChange(position)
  }
}
