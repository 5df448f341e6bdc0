/*
 * Records a permission level for each client of the project and reads a session's level from that
 * record, with READ_ONLY for any client that has no entry.
 */
package com.intellij.cwm.plugin.permissions

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

enum class ClientPermissionModel { READ_ONLY, EDIT_FILES, FULL_ACCESS }

/**
 * The statistics form is the lower-cased constant name; e.g. EDIT_FILES gives "edit_files".
 */
fun ClientPermissionModel.toStatisticsData(): String = name.lowercase()

class CwmSharedPermissionManager {
  // Filled by the host as it grants each client its permissions
  val clientPermissions: MutableMap<ClientId, ClientPermissionModel> = ConcurrentHashMap()

  // The lookup goes by the session's client id, so all sessions of one client share one level.
  fun getClientPermissionModel(session: ClientProjectSession): ClientPermissionModel =
    clientPermissions[session.clientId] ?: ClientPermissionModel.READ_ONLY

  companion object {
    @JvmStatic
    fun getInstance(project: Project): CwmSharedPermissionManager = project.service()
  }
}
