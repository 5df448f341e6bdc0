/*
 * Keeps one GuestConnectionManager for each project service instance, so callers of getInstance on
 * the same project reach the same channels.
 */
package com.intellij.cwm.backend.session

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.rdserver.connection.GuestConnectionManager

class ConnectionService {
  private val connectionManager = GuestConnectionManager()

  fun connectionManager(): GuestConnectionManager = connectionManager

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ConnectionService = project.service()
  }
}
