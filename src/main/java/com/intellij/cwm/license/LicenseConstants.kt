package com.intellij.cwm.license

internal object LicenseConstants {
  val productCodes: List<String> = listOf("PLUGIN")

  const val KEY_STAMP_PREFIX = "key:"
  const val SERVER_STAMP_PREFIX = "stamp:"
  const val EAP_STAMP_PREFIX = "eval:"

  /**
   * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
   */
  const val TIMESTAMP_VALIDITY_PERIOD: Long = 60 * 60 * 1000L

  // The vendor's root certificates are not in these sources, and one of our own would be a key to the licence,
  // so both stay empty and no certificate chain verifies
  const val ROOT_CERTIFICATE = ""
  const val ALTERNATE_ROOT_CERTIFICATE = ""
}
