/*
 * Verifies an X.509 certificate by walking from it through the given intermediates until one of
 * the roots issued the current certificate. All inputs are parsed from bytes on each call, so a
 * malformed root, intermediate or leaf throws before the walk starts. A certificate counts as an
 * issuer when its subject matches the current certificate's issuer name and that certificate's
 * signature verifies with its public key.
 */
package com.jetbrains.codeWithMe.security

import java.io.ByteArrayInputStream
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

class CertificateChainVerifier(private val rootCertificates: List<ByteArray>) {
  class Result(val certificate: X509Certificate)

  // Goes from the certificate through the intermediates to one of the roots, checking each signature on the way
  fun verify(certificate: ByteArray, intermediateCertificates: List<ByteArray>, checkValidity: Boolean): Result {
    val roots = rootCertificates.map(::parse)
    val intermediates = intermediateCertificates.map(::parse)
    val leaf = parse(certificate)
    var current = leaf
    /**
     * The loop runs at most one step more than the number of intermediates: one step for the leaf
     * and one for each intermediate climbed; e.g. two intermediates allow three steps.
     */
    for (step in 0..intermediates.size) {
      // Dates are checked only when checkValidity is true, and then for every certificate on the
      // path.
      if (checkValidity) current.checkValidity()
      val root = roots.firstOrNull { isIssuer(it, current) }
      if (root != null) {
        if (checkValidity) root.checkValidity()
        // The result is the leaf, not the root it reached. A self-signed leaf that is also listed
        // as a root returns at the first step.
        return Result(leaf)
      }
      // The next certificate is an intermediate that issued the current one, other than the
      // current one itself. If there is none, the loop breaks and falls through to the throw.
      current = intermediates.firstOrNull { it != current && isIssuer(it, current) } ?: break
    }
    throw CertificateException("No trusted root for ${leaf.subjectX500Principal}")
  }

  private fun parse(bytes: ByteArray): X509Certificate =
    CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(bytes)) as X509Certificate

  private fun isIssuer(issuer: X509Certificate, certificate: X509Certificate): Boolean =
    issuer.subjectX500Principal == certificate.issuerX500Principal && runCatching { certificate.verify(issuer.publicKey) }.isSuccess
}
