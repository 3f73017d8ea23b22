package com.garsavex.activities.placedetail.pin

import com.garsavex.location.ElneViaAddress

/**
 * Forwards a tapped ElneVia address to the fragment, usable wherever a (ElneViaAddress) ->
 * Unit is expected.
 */
private class ElneViaAddressClickHandler(private val receiver: PinDetailFragmentB
                                           ) : (ElneViaAddress) -> Unit {
  override fun invoke(address: ElneViaAddress) {
    receiver.onElneViaAddressClick(address)
  }
}
