// Stand-in for the host IDE platform's application mode: never a remote development host here.
package com.intellij.idea

object AppMode {
  @JvmStatic
  fun isRemoteDevHost(): Boolean = false
}
