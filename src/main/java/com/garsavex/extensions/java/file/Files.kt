@file:JvmName("Files")

package com.garsavex.extensions.java.file

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

/**
 * Returns null when the file is missing; the caller's cast checks that the object is a T.
 */
@Suppress("UNCHECKED_CAST")
fun <T : Serializable> File.deserialize(): T? {
    if (!this.exists()) {
        return null
    }
    val objectIn = ObjectInputStream(FileInputStream(this))
    val serialized = objectIn.readObject()
    objectIn.close()
    return serialized as T?
}

/**
 * A missing parent directory that cannot be created makes this return silently without writing.
 */
fun <T : Serializable> File.serialize(serializable: T) {
    if (!this.exists()) {
        // Create the parent directories, not the target file itself
        val parent = this.parentFile
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return
        }
    }

    // The stream is flushed and closed only on success; an exception from writeObject leaves it
    // open.
    val objectOut = ObjectOutputStream(FileOutputStream(this))
    objectOut.writeObject(serializable)
    objectOut.flush()
    objectOut.close()
}

/**
 * Paths under "/data/" or containing "/emulated/" count as non-removable storage.
 */
fun File.isRemovable() = !this.absolutePath.startsWith("/data/") && !this.path.contains("/emulated/")

fun File.isFullyAccessible() = this.exists() && this.canRead() && this.canWrite()
