/*
 * Recovers a message masked by XOR with the bytes of an ECDSA signature, and accepts it only if
 * the signature verifies over a digest of the recovered bytes. decode base64-decodes the key, r, s
 * and message, then unmasks the message in place with r and s repeated in turn. It then digests
 * the message and checks the signature, throwing IllegalArgumentException on a mismatch.
 * decodeAsync runs decode in a GlobalScope coroutine, times it, and posts the result or an error
 * to the callback on the main dispatcher.
 */
package app.crypto

import app.base64.Base64Decoder
import app.digest.Digester
import app.ecdsa.EcdsaSignature
import app.ecdsa.EcdsaVerifier
import app.ecdsa.PublicKeyParams
import java.math.BigInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class CryptUtil {
  interface Callback {
    fun onSuccess(result: String, elapsed: Long)
    fun onError()
  }

  companion object {
    private fun xorWithRepeatedKey(data: ByteArray, r: ByteArray, s: ByteArray) {
      val dataLength = data.size
      val rLength = r.size
      val sLength = s.size
      var j = 0

      // With r = [a,b], s = [c] and 5 data bytes, the key is a,b,c,a,b, and a pass stops partway
      // once the data is filled.
      val repeatedKey = ByteArray(dataLength)
      var index = 0

      // Fill the repeated_key with r, then s, then r, then s...
      while (index < dataLength) {
        // Copy r
        j = 0
        while (index < dataLength && j < rLength) {
          repeatedKey[index++] = r[j++]
        }
        // Copy s
        j = 0
        while (index < dataLength && j < sLength) {
          repeatedKey[index++] = s[j++]
        }
      }
      // XOR data with repeated_key
      for (i in 0 until dataLength) {
        // The array is changed in place, so decode's decodedMessage holds the plaintext
        // afterwards.
        data[i] = (data[i].toInt() xor repeatedKey[i].toInt()).toByte()
      }
    }

    fun decode(keyPub: String, sigR: String, sigS: String, message: String): String {
      // Public key
      val publicKeyParams = PublicKeyParams(Base64Decoder.instance.decodeBytes(keyPub.toByteArray(Charsets.UTF_8)))

      // Signature
      val rBytes = Base64Decoder.instance.decodeBytes(sigR.toByteArray(Charsets.UTF_8))
      val sBytes = Base64Decoder.instance.decodeBytes(sigS.toByteArray(Charsets.UTF_8))
      val signature = EcdsaSignature(
        BigInteger(1, rBytes),
        BigInteger(1, sBytes)
      )
      val decodedMessage = Base64Decoder.instance.decodeBytes(message.toByteArray(Charsets.UTF_8))

      xorWithRepeatedKey(decodedMessage, rBytes, sBytes)

      val digest = Digester.digest(decodedMessage)

      // The check runs after unmasking, so the signature covers the plaintext digest.
      if (!EcdsaVerifier.instance.verify(digest, signature, publicKeyParams)) throw IllegalArgumentException("Key non valid")
      return String(decodedMessage, Charsets.UTF_8)
    }

    fun decodeAsync(keyPub: String, sigR: String, sigS: String, message: String, callback: Callback) {
      GlobalScope.launch {
        try {
          val start = System.currentTimeMillis()
          val result = decode(keyPub, sigR, sigS, message)
          val elapsed = System.currentTimeMillis() - start
          launch(Dispatchers.Main) {
            callback.onSuccess(result, elapsed)
          }
        } catch (e: Exception) {
          launch(Dispatchers.Main) {
            callback.onError()
          }
        }
      }
    }
  }
}
