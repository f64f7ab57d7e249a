package pl.rennero.speedmap.common

/**
 * Generic measure.
 * @property value numeric value of the measure.
 * @property unit unit of the measure.
 */
@Suppress("LeakingThis")
abstract class Measure<T: MeasureUnit>(
    open val value: Float,
    open val unit: T
) {

    /**
     * Convert to value of the measure in other units.
     */
    fun convertValue(unit: T): Float = value * this.unit.coefficient / unit.coefficient

    /**
     * Format measure to be readable, on form `value` + `unit sign`.
     */
    override fun toString(): String {
        // "#.##" prints at most two decimals and drops trailing zeros, so 3.0 km shows as "3 km"
        // and 2.5 as "2.5 km".
        return "${formatter.format(value)} ${unit.sign}"
    }

    /**
     * Check if value is valid for change, i.e is greater than zero.
     */
    fun isValid(): Boolean = value > 0.0f
}
