package com.garsavex.activities.placedetail.pin

import android.content.Intent

// Starts the map activity.
internal inline fun PinDetailFragmentB.openMapIntent(mapIntent: Intent) {
  // Starts the given intent as is, from this fragment.
  startActivity(mapIntent)
}
