/*
 * Modes a start intent can carry as its download-mode extra, passed on to the guide download task.
 */
package com.garsavex.background;

public enum Mode {
    update,
    download,
    upgrade,
    download_photo,
    download_map,
    download_node_index_db,
    download_all,
    delete_guide,
    delete_map,
    delete_photos,
    delete_node_index_db,
    cancel
}
