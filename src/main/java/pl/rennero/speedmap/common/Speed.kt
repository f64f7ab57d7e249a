package pl.rennero.speedmap.common

/**
 * Speed measure.
 * @property value numeric speed.
 * @property unit unit of measure.
 */
data class Speed(
        override val value: Float,
        override val unit: SpeedUnit
): Measure<SpeedUnit>(value, unit) {
    /**
     * Explicit override keeps the "value sign" format instead of the data class's generated
     * toString.
     */
    override fun toString(): String = super.toString()
}
