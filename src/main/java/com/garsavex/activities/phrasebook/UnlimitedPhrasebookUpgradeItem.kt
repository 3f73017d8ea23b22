/*
 * Upgrade prompt row that carries only the message text it shows.
 */
package com.garsavex.activities.phrasebook

data class UnlimitedPhrasebookUpgradeItem(
  val message: String
)
