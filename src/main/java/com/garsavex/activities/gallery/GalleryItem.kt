/*
 * Gallery entries expose a name and are Serializable for Java serialization.
 */
package com.garsavex.activities.gallery

import java.io.Serializable

interface GalleryItem: Serializable {
  val name: String
}
