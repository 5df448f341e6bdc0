// Stand-in for the host IDE platform's plug-in manager: the plug-in never runs from sources here.
package com.intellij.ide.plugins

object PluginManagerCore {
  @JvmStatic
  fun isRunningFromSources(): Boolean = false
}
