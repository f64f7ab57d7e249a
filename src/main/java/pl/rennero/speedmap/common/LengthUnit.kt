package pl.rennero.speedmap.common

/**
 * Units of measure for length.
 */
enum class LengthUnit(override val sign: String, override val coefficient: Float): MeasureUnit {
    /**
     * Coefficients are relative to metres, so 2 km converts to 2 * 1000 / 1 = 2000 m.
     */
    Metre("m", 1.0f),
    Centimetre("cm", 0.01f),
    Kilometre("km", 1000.0f);
}
