/*
 * Builds the OkHttp client every provider call and image load uses.
 */
package com.obdero.subscriber

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

object HttpClients {
    fun create(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
}
