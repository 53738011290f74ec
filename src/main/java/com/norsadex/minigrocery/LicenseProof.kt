/*
 * Verifies an RSA license signature and checks whether a license window covers a clock reading.
 * trustedNow never returns less than last, and its Long.MAX_VALUE result can never pass allowed,
 * because allowed needs now below offline.
 */
package com.norsadex.minigrocery

import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import kotlin.math.max

object LicenseProof {
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, SignatureException::class, InvalidKeySpecException::class)
    fun verify(publicKey: ByteArray, payload: ByteArray, signature: ByteArray): Boolean {
        // The key bytes must be an X.509 SubjectPublicKeyInfo encoding; other bytes throw
        // InvalidKeySpecException.
        val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(publicKey))
        val verifier = Signature.getInstance("SHA256withRSA")
        verifier.initVerify(key)
        verifier.update(payload)
        return verifier.verify(signature)
    }

    fun trustedNow(wall: Long, last: Long, anchor: Long, elapsed: Long): Long {
        // Example: wall 1000, last 200000, anchor 0 gives 1000 < 80000, so the result is
        // Long.MAX_VALUE.
        if (anchor == 0L && wall < last - 120000) return Long.MAX_VALUE
        // A negative elapsed, or an anchor plus elapsed past Long.MAX_VALUE, also yields
        // Long.MAX_VALUE.
        if (anchor > 0 && (elapsed < 0 || anchor > Long.MAX_VALUE - elapsed)) return Long.MAX_VALUE
        val monotonicNow = if (anchor > 0) anchor + elapsed else wall
        return max(monotonicNow, last)
    }

    /**
     * Example: issued 1000, offline 5000, expiry 9000 accepts now from -119000 up to 4999.
     */
    fun allowed(now: Long, issued: Long, offline: Long, expiry: Long): Boolean =
        issued > 0 && offline <= expiry && offline - issued <= 604800000L &&
            now >= issued - 120000 && now < offline && now < expiry
}
