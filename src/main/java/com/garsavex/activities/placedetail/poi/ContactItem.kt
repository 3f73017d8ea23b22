/*
 * Sealed base type for the contact rows that ContactItemPlugin binds.
 */
package com.garsavex.activities.placedetail.poi

sealed class ContactItem
