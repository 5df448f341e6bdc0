/*
 * Decides whether the user holds a usable license for any product code in LicenseConstants by
 * asking LicensingFacade for each code's confirmation stamp and validating the stamp according to
 * its prefix. Key stamps go to LicenseKey, server stamps are checked through a certificate chain
 * and a signature over a timestamp and license id, and EAP stamps carry an expiration time. The
 * registry flag name comes from decryptString, which reads a table filled once by the init block
 * and caches each decoded entry. Any exception thrown during validation counts as not valid.
 */
package com.intellij.cwm.license

import com.intellij.openapi.application.impl.ApplicationInfoImpl
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.LicensingFacade
import com.jetbrains.codeWithMe.security.CertificateChainVerifier
import com.jetbrains.codeWithMe.security.LicenseKey
import java.nio.charset.StandardCharsets
import java.security.Signature
import java.util.Base64
import java.util.Date
import kotlin.math.abs

internal object LicenseChecker {
  // Per-position keys for the first pass over the packed string table
  private val TABLE_KEYS = intArrayOf(13, 48, 24, 114, 84, 100, 9)

  // Key offsets selected by the first character of an encoded string
  private val SHIFT_TABLE = intArrayOf(
    21, 110, 129, 68, 222, 112, 109, 189, 4, 157, 141, 232, 134, 111, 32, 209,
    229, 145, 168, 175, 230, 62, 17, 106, 139, 41, 5, 82, 171, 153, 181, 86,
    213, 94, 208, 198, 38, 77, 147, 80, 207, 123, 99, 27, 233, 131, 24, 215,
    91, 55, 65, 26, 148, 61, 255, 187, 22, 29, 31, 79, 125, 170, 127, 9,
    186, 178, 180, 53, 211, 162, 116, 50, 6, 15, 121, 179, 36, 247, 159, 7,
    88, 84, 23, 120, 158, 3, 90, 42, 144, 203, 136, 67, 57, 216, 135, 25,
    19, 176, 100, 33, 244, 242, 214, 143, 163, 14, 114, 177, 18, 74, 185, 206,
    223, 217, 108, 251, 197, 107, 54, 140, 243, 199, 51, 142, 146, 122, 182, 201,
    221, 43, 47, 76, 169, 115, 156, 248, 92, 152, 63, 226, 97, 137, 218, 212,
    101, 235, 83, 237, 58, 30, 35, 1, 46, 240, 183, 191, 252, 193, 196, 241,
    151, 95, 200, 105, 93, 130, 219, 250, 126, 149, 161, 70, 128, 225, 56, 184,
    205, 210, 104, 85, 239, 194, 44, 165, 66, 89, 234, 188, 155, 39, 164, 133,
    228, 71, 52, 246, 20, 254, 195, 119, 59, 45, 103, 132, 138, 11, 75, 227,
    69, 192, 231, 160, 64, 60, 37, 40, 173, 0, 253, 113, 102, 202, 49, 249,
    117, 73, 81, 190, 10, 34, 98, 13, 166, 245, 48, 124, 172, 150, 224, 238,
    204, 154, 2, 96, 12, 220, 28, 8, 236, 167, 78, 174, 16, 118, 87, 72
  )

  private val encodedStrings: Array<String?>
  /**
   * Parallel to encodedStrings and of the same size; decryptString fills each slot the first time
   * its index is requested.
   */
  private val decodeCache: Array<String?>

  // Unpacks the length-prefixed string blocks into the table used by decryptString
  init {
    // The table has a fixed size of nine, so unpacking more than nine blocks would throw.
    val strings = arrayOfNulls<String>(9)
    var count = 0
    var data = ""
    var dataLength = data.length
    var chunkLength = 24
    var offset = -1
    var seed = 86
    var lastBlock = false
    while (dataLength > 0) {
      offset++
      val chars = data.substring(offset, offset + chunkLength).toCharArray()
      var j = 0
      do {
        // Each character is XORed with the seed and a key that repeats every seven positions.
        chars[j] = (chars[j].code xor (seed xor TABLE_KEYS[j % 7])).toChar()
        j++
      } while (j < chars.size)
      strings[count++] = String(chars).intern()
      offset += chunkLength
      if (offset < dataLength) {
        // The character right after a block holds the next block's length, and the offset++ at the
        // top of the loop skips over it.
        chunkLength = data[offset].code
        continue
      }
      // When the first source runs out, the loop switches once to a second source with its own
      // first length and seed, and lastBlock stops it after that second pass.
      if (lastBlock) break
      lastBlock = true
      data = ""
      dataLength = data.length
      chunkLength = 11
      offset = -1
      seed = 88
    }
    encodedStrings = strings
    decodeCache = arrayOfNulls(9)
  }

  fun isRegistryEnabled(): Boolean {
    return Registry.`is`(decryptString(250307299, -250301286, 3582253007181L.toInt()))
  }

  fun getProductCodes(): List<String> = LicenseConstants.productCodes

  /**
   * Only checks that some product code has a stamp at all, without validating it.
   */
  fun hasLicensedProduct(): Boolean {
    return getProductCodes().firstOrNull { productCode ->
      LicensingFacade.getInstance()?.getConfirmationStamp(productCode) != null
    } != null
  }

  /**
   * Returns true at the first product code whose stamp validates, because firstOrNull stops at the
   * first match.
   */
  fun isLicenseValid(): Boolean {
    return getProductCodes().firstOrNull { productCode ->
      runCatching {
        // A missing stamp makes the lambda return false, so the search moves on to the next code.
        val stamp = LicensingFacade.getInstance()?.getConfirmationStamp(productCode) ?: return@firstOrNull false
        when {
          stamp.startsWith(LicenseConstants.KEY_STAMP_PREFIX) -> {
            val key = stamp.substring(LicenseConstants.KEY_STAMP_PREFIX.length)
            runCatching { !LicenseKey(key).isInvalidFor(productCode) }.getOrElse { false }
          }
          stamp.startsWith(LicenseConstants.SERVER_STAMP_PREFIX) -> {
            val serverStamp = stamp.substring(LicenseConstants.SERVER_STAMP_PREFIX.length)
            runCatching {
              val parts = serverStamp.split("")
              val decoder = Base64.getDecoder()
              // Expected layout: license id, timestamp, signed id, algorithm name, signature, leaf
              // certificate, and any intermediate certificates from index 6 on.
              val licenseId = parts[0]
              val timestamp = parts[1].toLong()
              val signedLicenseId = parts[2]
              val signatureAlgorithm = parts[3]
              val signatureBytes = decoder.decode(parts[4].toByteArray(StandardCharsets.UTF_8))
              val certificateBytes = decoder.decode(parts[5].toByteArray(StandardCharsets.UTF_8))
              val intermediateCertificates = ArrayList<ByteArray>()
              for (i in 6 until parts.size) {
                intermediateCertificates.add(decoder.decode(parts[i].toByteArray(StandardCharsets.UTF_8)))
              }
              val signature = Signature.getInstance(signatureAlgorithm)
              // The certificate returned by the chain check against either root is the one whose
              // key verifies the signature.
              val certificate = CertificateChainVerifier(listOf(
                LicenseConstants.ROOT_CERTIFICATE.toByteArray(StandardCharsets.UTF_8),
                LicenseConstants.ALTERNATE_ROOT_CERTIFICATE.toByteArray(StandardCharsets.UTF_8)
              )).verify(certificateBytes!!, intermediateCertificates, true).certificate
              signature.initVerify(certificate)
              signature.update((timestamp.toString() + "" + signedLicenseId).toByteArray(StandardCharsets.UTF_8))
              // All three checks must pass, and abs accepts a timestamp that is either earlier or
              // later than now, as long as it is within TIMESTAMP_VALIDITY_PERIOD.
              signature.verify(signatureBytes) && licenseId == signedLicenseId &&
                abs(System.currentTimeMillis() - timestamp) < LicenseConstants.TIMESTAMP_VALIDITY_PERIOD
            }.getOrElse { false }
          }
          // Only accepted in EAP builds, until the encoded expiration time
          stamp.startsWith(LicenseConstants.EAP_STAMP_PREFIX) && ApplicationInfoImpl.getShadowInstance().isEAP -> {
            val expiration = stamp.substring(LicenseConstants.EAP_STAMP_PREFIX.length)
            // The expiration is read as epoch milliseconds, and a non-numeric value yields false.
            runCatching { Date().before(Date(expiration.toLong())) }.getOrElse { false }
          }
          else -> false
        }
      }.getOrElse { false }
    } != null
  }

  // Decodes a table entry on first use and caches the result
  private fun decryptString(selector: Int, keyBits: Int, seed: Int): String {
    // Only the low 16 bits are kept, and the result must fall between 0 and 8 to address the
    // table.
    val index = (selector xor seed xor 0x63ae) and 0xffff
    if (decodeCache[index] == null) {
      val chars = (encodedStrings[index] ?: return "").toCharArray()
      // The low byte of the first encoded character selects the shift.
      val shift = SHIFT_TABLE[chars[0].code and 0xff]
      val key = keyBits xor seed
      // The low byte of the key minus the shift, wrapped into 0..255: a low byte of 10 with a
      // shift of 21 gives -11, which becomes 245.
      var evenKey = (key and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      // The second byte of the key is reduced in the same way.
      var oddKey = ((key and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // Rotates the 8-bit key right by three and mixes in the character just decoded, so each
          // key depends on the output before it.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        } else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      decodeCache[index] = String(chars).intern()
    }
    // The slot is non-null here because the branch above has just filled it.
    return decodeCache[index]!!
  }
}
