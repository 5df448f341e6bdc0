// Stand-in for the host IDE platform's application manager: never in an integration test here.
package com.intellij.openapi.application.ex

object ApplicationManagerEx {
  @JvmStatic
  fun isInIntegrationTest(): Boolean = false
}
