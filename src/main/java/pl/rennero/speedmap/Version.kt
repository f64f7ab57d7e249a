package pl.rennero.speedmap

/**
 * SpeedMap library version.
 */
const val LIB_VERSION = "1.5.0"
