/*
 * Reads a licence text and its Base64 signature from private preferences. It verifies the
 * signature over the licence's UTF-8 bytes with SHA256withRSA, using an X.509 public key decoded
 * from Base64. The check runs again on every call, and nothing is cached.
 */
package store.tastyplay.estimate

import android.content.Context
import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * The PRO licence check: active only while a licence stored on this device carries a signature that
 * verifies against [BuildConfig.LICENCE_PUBLIC_KEY]. Anything missing or unverifiable is inactive.
 */
class ProPurchase(private val context: Context) {
    fun active(): Boolean {
        val preferences = context.getSharedPreferences("pro_licence", Context.MODE_PRIVATE)
        val licence = preferences.getString("licence", null) ?: return false
        val signature = preferences.getString("signature", null) ?: return false
        return runCatching {
            val key = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(Base64.decode(BuildConfig.LICENCE_PUBLIC_KEY, Base64.DEFAULT)))
            Signature.getInstance("SHA256withRSA").run {
                initVerify(key)
                // Verification covers these exact bytes, so any change to the stored licence text
                // fails the check.
                update(licence.toByteArray(Charsets.UTF_8))
                verify(Base64.decode(signature, Base64.DEFAULT))
            }
        }.getOrDefault(false)
    }
}
