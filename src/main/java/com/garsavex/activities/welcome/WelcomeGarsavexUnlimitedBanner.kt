/*
 * Declares an empty class with no members, state or behavior.
 */
package com.garsavex.activities.welcome

class WelcomeGarsavexUnlimitedBanner
