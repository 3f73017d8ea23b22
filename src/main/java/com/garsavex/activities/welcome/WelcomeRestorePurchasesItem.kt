/*
 * Declares an empty class; instances carry no data, only their type.
 */
package com.garsavex.activities.welcome

class WelcomeRestorePurchasesItem
