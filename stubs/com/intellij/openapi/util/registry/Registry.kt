// Stand-in for the host IDE platform's registry, read from system properties.
package com.intellij.openapi.util.registry

object Registry {
  @JvmStatic
  fun `is`(key: String): Boolean = System.getProperties().getProperty(key) == "true"
}
