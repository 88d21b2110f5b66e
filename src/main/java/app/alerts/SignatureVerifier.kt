/*
 * Checks that a base64 signature over a UTF-8 string was made by the holder of a base64 X.509 RSA
 * public key. verify rejects any empty argument first, then parses the key and passes it to the
 * signature check. A bad signature or unusable key gives false. A key that cannot be decoded or
 * parsed raises IllegalArgumentException, and a missing algorithm raises RuntimeException.
 */
package app.alerts

import android.text.TextUtils
import android.util.Base64
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

object SignatureVerifier {

    // Função para converter a chave pública base64 para um objeto PublicKey
    private fun parsePublicKey(base64Key: String): PublicKey {
        try {
            val decodedKey = Base64.decode(base64Key, Base64.DEFAULT)
            val keySpec = X509EncodedKeySpec(decodedKey)
            val keyFactory = KeyFactory.getInstance("RSA")
            return keyFactory.generatePublic(keySpec)
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidKeySpecException) {
            // Bytes that are not a valid X.509 RSA key are rethrown, so callers of verify get an
            // exception rather than false.
            throw IllegalArgumentException(e)
        }
    }

    // Função para verificar a assinatura usando uma chave pública RSA
    private fun verifySignature(key: PublicKey, data: String, signature: String): Boolean {
        val sigBytes = try {
            Base64.decode(signature, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            // A signature that is not valid base64 counts as a failed check, not an error.
            return false
        }
        val signer : Signature
        try {
            signer = Signature.getInstance("SHA1withRSA")
            signer.initVerify(key)
            // The data is signed as UTF-8 bytes, so the signer must have used the same encoding.
            signer.update(data.toByteArray(Charsets.UTF_8))
            return signer.verify(sigBytes)
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidKeyException) {
            // A key the signer cannot use, or a malformed signature, also reads as false.
            return false
        } catch (e: SignatureException) {
            return false
        }
    }

    fun verify(base64PublicKey: String, signedData: String, signature: String): Boolean {
        // Any empty input returns false before the key is parsed.
        return if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            false
        } else {
            val key = parsePublicKey(base64PublicKey)
            verifySignature(key, signedData, signature)
        }
    }
}
