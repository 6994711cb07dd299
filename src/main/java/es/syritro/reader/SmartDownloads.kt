/*
 * Serializable settings with defaults: off, Wi-Fi only, 512 MiB limit.
 */
package es.syritro.reader

import kotlinx.serialization.Serializable

@Serializable
data class SmartDownloads(
    val enabled: Boolean = false,
    val wifiOnly: Boolean = true,
    val limitMiB: Int = 512,
)
