package com.garsavex.activities.gallery

data class GalleryImage @JvmOverloads constructor(
    val path: String,
    override val name: String,
    val copyrightPresenter: CopyrightPresenter? = null
) : GalleryItem {
    /**
     * A Kotlin secondary constructor giving an empty name, which makes the fragment fall back to
     * an empty title when no gallery title is set.
     */
    constructor(path: String) : this(path, "", null)

    constructor(path: String, copyrightPresenter: CopyrightPresenter) : this(path, "", copyrightPresenter)
}
