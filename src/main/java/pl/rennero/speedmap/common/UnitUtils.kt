package pl.rennero.speedmap.common

import java.text.DecimalFormat

/**
 * Shared decimal formatter for [Measure.toString].
 */
internal val formatter = DecimalFormat("#.##")

/**
 * Weight value of zero.
 */
val ZERO_TONNE = Weight(0.0f, WeightUnit.Tonne)

/**
 * Length value of zero.
 */
val ZERO_METRE = Length(0.0f, LengthUnit.Metre)
