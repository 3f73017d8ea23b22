/*
 * One labelled fact: a type caption and its list of values.
 */
package com.garsavex.activities.placedetail.poi

data class TextFactItem(val type: String, val values: List<String>)
