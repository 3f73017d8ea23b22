/*
 * Holds the title and target url for one privacy link row.
 */
package com.garsavex.activities.privacy

data class PrivacyLinkItem(val title: String, val url: String)
