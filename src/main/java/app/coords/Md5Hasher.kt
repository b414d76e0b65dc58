package app.coords

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object Md5Hasher {
    private var digest: MessageDigest? = null

    init {
        try {
            digest = MessageDigest.getInstance("MD5")
        } catch (e: NoSuchAlgorithmException) {
            LogUtil.logExceptionTagged(e)
        }
    }

    /**
     * Get the MD5 for an string input.
     *
     * @param string The input string
     * @return the MD5 digest of the input [String] in hexadecimal notation.
     */
    fun md5(string: String): String {
        val digestBytes = digestBytes(string)
        return toHex(digestBytes)
    }

    private fun digestBytes(string: String): ByteArray {
        // If MD5 was unavailable at init, every call throws IllegalStateException.
        val digest = digest ?: throw IllegalStateException("no instance")
        // The one digest instance is shared by all calls, so it is reset before each use.
        digest.reset()

        // Kotlin's toByteArray encodes as UTF-8.
        val bytes = string.toByteArray()
        digest.update(bytes)
        return digest.digest()
    }

    private fun toHex(bytes: ByteArray): String {
        val sb = StringBuilder()
        for (b in bytes) {
            // Adding 0x100 forces three hex digits so substring(1) keeps two with a leading zero:
            // 0x0A gives "10a" then "0a", and -1 gives 0x1FF then "ff".
            val hx = ((b.toInt() and 0xFF) + 0x100).toString(16).substring(1)
            sb.append(hx)
        }
        return sb.toString()
    }
}
