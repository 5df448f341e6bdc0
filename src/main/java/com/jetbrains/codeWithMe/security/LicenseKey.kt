/*
 * Checks a licence key against a product code. Any failure counts as invalid: a wrong number of
 * parts, bad Base64, a certificate that reaches no root, a bad signature or missing content all
 * give true.
 */
package com.jetbrains.codeWithMe.security

import com.intellij.cwm.license.LicenseConstants
import java.security.Signature
import java.util.Base64

// A licence key: <licence id>-<licence part>-<signature>-<certificate>, the last three in Base64
class LicenseKey(private val key: String) {
  /**
   * runCatching turns any exception into false, and the outer ! makes that invalid.
   */
  fun isInvalidFor(productCode: String): Boolean = !runCatching {
    val parts = key.split("-")
    // A licence id that contains '-' splits into more than four parts, so such a key is always
    // invalid.
    require(parts.size == 4)
    val decoder = Base64.getDecoder()
    val licenseId = parts[0]
    val licensePart = decoder.decode(parts[1])
    // The signing certificate is checked only for its chain to the roots, with no intermediates
    // and without checking dates.
    val certificate = CertificateChainVerifier(listOf(
      LicenseConstants.ROOT_CERTIFICATE.toByteArray(),
      LicenseConstants.ALTERNATE_ROOT_CERTIFICATE.toByteArray()
    )).verify(decoder.decode(parts[3]), emptyList(), false).certificate
    val signature = Signature.getInstance("SHA256withRSA")
    signature.initVerify(certificate)
    signature.update(licensePart)
    val license = String(licensePart, Charsets.UTF_8)
    // A key is valid only when the signature over the raw licence part verifies and the decoded
    // text contains both the licence id and the product code as substrings.
    signature.verify(decoder.decode(parts[2])) && license.contains(licenseId) && license.contains(productCode)
  }.getOrDefault(false)
}
