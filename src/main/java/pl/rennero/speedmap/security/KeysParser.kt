package pl.rennero.speedmap.security

import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec

class KeysParser(private val base64: Base64Provider) {

    /**
     * Public RSA key from its PEM text (markers and line breaks are optional).
     */
    fun publicKey(pem: String): PublicKey {
        // The markers and all whitespace are removed, so a key on one line or on many parses
        // alike.
        val body = pem.replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replace(Regex("\\s"), "")
        // The body must be an X.509 SubjectPublicKeyInfo; any other encoding throws
        // InvalidKeySpecException.
        return KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(base64.decode(body)))
    }
}
