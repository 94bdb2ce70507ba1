/*
 * Keeps the launcher entry in step with the tenant. This build holds one fixed tenant (TenantStore),
 * so the launcher keeps the manifest's label and there is nothing to switch.
 */
package com.obdero.subscriber

import android.content.Context

object LauncherBranding {
    @Suppress("UNUSED_PARAMETER")
    fun sync(context: Context) = Unit
}
