/*
 * Gives every Animator.AnimatorListener callback an empty body, so a subclass overrides only the
 * events it needs.
 */
package com.garsavex.view

import android.animation.Animator

abstract class SimpleAnimatorListener : Animator.AnimatorListener {
  override fun onAnimationCancel(p0: Animator?) = Unit

  override fun onAnimationEnd(p0: Animator?) = Unit

  override fun onAnimationRepeat(p0: Animator?) = Unit

  override fun onAnimationStart(p0: Animator?) = Unit
}
