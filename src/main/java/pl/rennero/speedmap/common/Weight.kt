package pl.rennero.speedmap.common

/**
 * Presents weight in current units.
 * @property value weight as numeric value.
 * @property unit unit of the measure.
 */
data class Weight(override val value: Float, override val unit: WeightUnit): Measure<WeightUnit>(value, unit) {
    /**
     * Explicit override keeps the "value sign" format instead of the data class's generated
     * toString.
     */
    override fun toString(): String = super.toString()
}
