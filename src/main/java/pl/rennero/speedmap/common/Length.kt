package pl.rennero.speedmap.common

/**
 * Presents length in current units.
 * @property value length as numeric value.
 * @property unit unit of the measure.
 */
data class Length(override val value: Float, override val unit: LengthUnit): Measure<LengthUnit>(value, unit) {
    /**
     * Declared explicitly so the data class keeps the "value sign" format from Measure instead of
     * generating its own toString.
     */
    override fun toString(): String = super.toString()
}
