package pl.rennero.speedmap.security

import java.security.PublicKey
import java.util.Calendar
import javax.crypto.Cipher

/**
 * Access keys for the SpeedMap application: a token valid from now until the given time,
 * encrypted with SpeedMap's public key (RSA, OAEP padding with [hashAlgorithm]) and coded in Base64.
 */
class SecurityProvider(
    private val hashAlgorithm: String,
    private val base64: Base64Provider,
    private val now: () -> Calendar
) {

    fun accessKey(validUntil: Calendar, publicKey: PublicKey): String {
        // Two epoch-millisecond values: a clock at 1000 and a limit at 61000 give "1000:61000".
        val token = "${now().timeInMillis}:${validUntil.timeInMillis}"
        // OAEP limits the plaintext: a 2048-bit key with SHA-256 takes at most 190 bytes, far
        // above the token's length.
        val cipher = Cipher.getInstance("RSA/ECB/OAEPWith${hashAlgorithm}AndMGF1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        return base64.encode(cipher.doFinal(token.toByteArray(Charsets.UTF_8)))
    }

    companion object {
        /**
         * Digest for the OAEP padding that the Android version's providers support.
         */
        fun androidHashAlgorithm(sdkInt: Int): String = if (sdkInt >= 23) "SHA-256" else "SHA-1"
    }
}
