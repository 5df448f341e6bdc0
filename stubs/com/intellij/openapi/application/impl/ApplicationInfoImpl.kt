// Stand-in for the host IDE platform's application info: not an EAP build.
package com.intellij.openapi.application.impl

class ApplicationInfoImpl private constructor() {
  val isEAP: Boolean = false

  companion object {
    @JvmStatic
    fun getShadowInstance(): ApplicationInfoImpl = ApplicationInfoImpl()
  }
}
