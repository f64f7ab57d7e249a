package pl.rennero.speedmap.common

/**
 * Time measure.
 * @property value numeric time.
 * @property unit unit of measure.
 */
data class Time(override val value: Float, override val unit: TimeUnit): Measure<TimeUnit>(value, unit) {
    /**
     * Explicit override keeps the "value sign" format instead of the data class's generated
     * toString.
     */
    override fun toString(): String = super.toString()
}
