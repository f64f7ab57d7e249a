package pl.rennero.speedmap.common

/**
 * Common interface for all units of measure.
 * @property sign short sign of the unit, like `m` for metres.
 * @property coefficient conversion factor of the unit to base units. The base units are set individually by each measure.
 */
interface MeasureUnit {

    /**
     * Shown after the value by Measure.toString.
     */
    val sign: String

    /**
     * Must be non-zero, because converting divides by the target unit's coefficient.
     */
    val coefficient: Float

}
