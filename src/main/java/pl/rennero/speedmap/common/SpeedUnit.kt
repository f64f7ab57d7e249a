package pl.rennero.speedmap.common

/**
 * Units of measure for speed.
 */
enum class SpeedUnit(override val sign: String, override val coefficient: Float): MeasureUnit {
    /**
     * Base is m/s, so 36 km/h converts to 36 * (1000 / 3600) = 10 m/s.
     */
    KmPerHour("km/h", 1000.0f / 3600.0f),
    MetrePerSec("m/s", 1.0f)
}
