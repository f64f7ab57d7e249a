/*
 * Defines time units by their factor to seconds, so convertValue turns 2 Minute into 120 Second.
 */
package pl.rennero.speedmap.common

/**
 * Units of measure for time.
 */
enum class TimeUnit(override val sign: String, override val coefficient: Float): MeasureUnit {
    Millisecond("ms", 1.0f / 1000.0f),
    Second("s", 1.0f),
    Minute("m", 60.0f),
    Hour("h", 3600.0f)
}
