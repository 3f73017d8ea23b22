package com.garsavex.network

import android.content.Context

import com.garsavex.R
import com.garsavex.network.api.ImageFormat
import com.garsavex.network.api.ImageRequest
import com.garsavex.network.api.ImageResponse

/**
 * Request for map thumbnails
 *
 * @constructor  Creates a new MapThumbnailRequest
 * @param context           Context
 * @param latitude          Center latitude of the map
 * @param longitude         Center longitude of the map
 * @param doubleSize        If set, return a 2x sized image
 */
class MapThumbnailRequest(
        context: Context,
        latitude: Double,
        longitude: Double,
        doubleSize: Boolean
) : ImageRequest(
        context,
        "$latitude/$longitude",
        if (doubleSize) ImageFormat.MAP_THUMB_DOUBLE else ImageFormat.MAP_THUMB
) {

    override fun getMethodNameResourceId() = R.string.network_api_map_thumbnail
    /**
     * The return type is narrowed to ImageResponse so that callers get image results without
     * casting.
     */
    override fun buildResponse(httpResponse: TwHttpResponse?, exception: Exception?): ImageResponse {
        return ImageResponse(this, httpResponse, exception)
    }
}
