package es.syritro.reader

import androidx.compose.runtime.staticCompositionLocalOf

/** Display capability consumed by Compose composables. */
val LocalDisplayMode = staticCompositionLocalOf { DisplayMode.NORMAL }

/**
 * Defaults to null, so consumers must handle no preferences being provided.
 */
val LocalDisplayPreferences = staticCompositionLocalOf<DisplayPreferences?> { null }

/** Optional e-ink refresh hook; null when none is provided. */
val LocalEinkRefresh = staticCompositionLocalOf<EinkRefresh?> { null }
