package com.miberen.mapapp

import android.text.TextUtils
import android.util.Base64
import app.coords.LogUtil
import java.io.IOException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

/**
 * LicenseVerifier that checks if a signature belongs to a purchase.
 */
object LicenseVerifier {
    /**
     * Verify an in-app purchase.
     *
     * @param base64PublicKey The app's public license key.
     * @param signedData Content of the purchase that has been signed.
     * @param signature Signature of the purchase.
     *
     * @return *true* if the purchase could be verified successfully, *false* otherwise.
     */
    fun verifyPurchase(base64PublicKey: String, signedData: String, signature: String): Boolean {
        // Any empty input fails at once, before a key or signature is decoded.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            LogUtil.warn("Purchase verification failed: missing data.")
            return false
        }

        // A key that cannot be parsed throws IOException here instead of returning false.
        val key = decodePublicKey(base64PublicKey)

        return verifySignature(key, signedData, signature)
    }

    /**
     * Decode the app's license key.
     *
     * @param base64PublicKey The license key in Base64 format.
     *
     * @return The public key.
     */
    private fun decodePublicKey(base64PublicKey: String): PublicKey {
        try {
            val decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT)
            val keyFactory = KeyFactory.getInstance("RSA")
            return keyFactory.generatePublic(X509EncodedKeySpec(decodedKey))
        } catch (e: NoSuchAlgorithmException) {
            // A missing RSA provider is treated as fatal, not as a failed check.
            throw RuntimeException(e)
        } catch (e: InvalidKeySpecException) {
            val msg = "Invalid key specification: $e"
            LogUtil.warn(msg)
            throw IOException(msg)
        }
    }

    /**
     * Check if the signature of an in-app purchase is valid.
     *
     * @param key Public key of the app.
     * @param signedData Content of the purchase that has been signed.
     * @param signature Signature of the purchase.
     *
     * @return *true* if the purchase could be verified successfully, *false* otherwise.
     */
    private fun verifySignature(key: PublicKey, signedData: String, signature: String): Boolean {
        val decodedSignature: ByteArray
        try {
            // A malformed signature string counts as a failed check, not as an error.
            decodedSignature = Base64.decode(signature, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            LogUtil.warn("Base64 decoding failed.")
            return false
        }

        try {
            val sig = Signature.getInstance("SHA1withRSA")
            sig.initVerify(key)
            // The signature must cover exactly these bytes, which toByteArray encodes as UTF-8.
            sig.update(signedData.toByteArray())

            if (!sig.verify(decodedSignature)) {
                LogUtil.warn("Signature verification failed...")
                return false
            }
            return true
        } catch (e: NoSuchAlgorithmException) {
            // A missing SHA1withRSA provider is fatal as well.
            throw RuntimeException(e)
        } catch (e: InvalidKeyException) {
            // Key and signature errors are only logged and end in the false result below.
            LogUtil.warn("Invalid key specification.")
        } catch (e: SignatureException) {
            LogUtil.warn("Signature exception.")
        }
        return false
    }
}
