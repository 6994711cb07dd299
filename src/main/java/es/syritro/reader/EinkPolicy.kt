package es.syritro.reader

/**
 * E-ink adaptation: derives legibility and layout settings from the display capability.
 */
object EinkPolicy {
    /**
     * Non-e-ink modes return settings unchanged; on e-ink a font size of 14 becomes 18, while 22
     * stays.
     */
    fun reading(settings: ReadingSettings, mode: DisplayMode): ReadingSettings {
        if (!mode.eink) return settings
        return settings.copy(
            fontSize = settings.fontSize.coerceAtLeast(18),
            displayStyle = if (mode == DisplayMode.MONO) "eink-mono" else "eink-color",
            // Continuous image mode falls back to fitting each image.
            imageMode = if (settings.imageMode == "continuous") "fit" else settings.imageMode,
            // No page animations on e-ink.
            pageAnimation = "none",
        )
    }

    /**
     * True if either value equals onyx or boox, ignoring case.
     */
    fun isOnyx(manufacturer: String, brand: String): Boolean =
        listOf(manufacturer, brand).any {
            it.equals("onyx", ignoreCase = true) || it.equals("boox", ignoreCase = true)
        }
}
