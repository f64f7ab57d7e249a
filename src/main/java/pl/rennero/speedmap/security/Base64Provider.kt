package pl.rennero.speedmap.security

/**
 * Base64 coding supplied by the platform (android.util.Base64 on Android).
 */
interface Base64Provider {
    /**
     * Implementations must round-trip, so decode(encode(bytes)) gives back the same bytes.
     */
    fun decode(base64: String): ByteArray
    fun encode(input: ByteArray): String
}
