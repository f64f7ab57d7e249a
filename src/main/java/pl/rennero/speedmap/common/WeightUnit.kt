package pl.rennero.speedmap.common

/**
 * Units of measure for weight.
 */
enum class WeightUnit(override val sign: String, override val coefficient: Float): MeasureUnit {
    /**
     * Base is kilograms, so 2.5 t converts to 2.5 * 1000 = 2500 kg.
     */
    Kilogram("kg", 1.0f),
    Tonne("t", 1000.0f)
}
