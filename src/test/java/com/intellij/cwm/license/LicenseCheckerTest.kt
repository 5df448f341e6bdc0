/*
 * Tests licence checking where no licence service exists, and chain verification with a PEM test
 * certificate. The resource must exist: the !! throws when a test instance is made without it.
 */
package com.intellij.cwm.license

import com.jetbrains.codeWithMe.security.CertificateChainVerifier
import com.jetbrains.codeWithMe.security.LicenseKey
import org.junit.jupiter.api.Test
import java.security.cert.CertificateException
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class LicenseCheckerTest {
  private val certificate = javaClass.getResourceAsStream("/test-certificate.pem")!!.readBytes()

  @Test
  fun licenceIsRefusedWithoutTheLicenceService() {
    // With no licence service, all three checks are expected to be false.
    assertFalse(LicenseChecker.isLicenseValid())
    assertFalse(LicenseChecker.hasLicensedProduct())
    assertFalse(LicenseChecker.isRegistryEnabled())
  }

  @Test
  fun malformedLicenseKeyIsInvalid() {
    // The key splits into three parts ("id", "not base64", "x"), so it fails the four-part check
    // and is invalid for the single product code.
    assertTrue(LicenseKey("id-not base64-x").isInvalidFor(LicenseChecker.getProductCodes().single()))
  }

  @Test
  fun certificateChainReachesAGivenRootOrThrows() {
    // This passes only if the certificate is self-signed, since it has to issue itself as the
    // root; the result is the leaf, whose subject is CN=Test.
    val verified = CertificateChainVerifier(listOf(certificate)).verify(certificate, emptyList(), true).certificate
    assertEquals("CN=Test", verified.subjectX500Principal.name)

    // With no roots, no step can return, so verify throws.
    assertFailsWith<CertificateException> { CertificateChainVerifier(emptyList()).verify(certificate, emptyList(), true) }
  }
}
