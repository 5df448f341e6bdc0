// Stand-in for the host IDE platform's licence service: there is none here, so every licence is refused.
package com.intellij.ui

abstract class LicensingFacade {
  abstract fun getConfirmationStamp(productCode: String): String?

  companion object {
    @JvmStatic
    fun getInstance(): LicensingFacade? = null
  }
}
