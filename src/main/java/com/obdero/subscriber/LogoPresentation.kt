/*
 * Builds the image request for the provider logo; a null URL gives a request that clears the view.
 */
package com.obdero.subscriber

import android.content.Context
import coil.request.ImageRequest

object LogoPresentation {
    fun request(context: Context, url: String?): ImageRequest = ImageRequest.Builder(context)
        .data(url)
        .crossfade(true)
        .build()
}
