/*
 * Keeps each client's user model for the project in a concurrent map keyed by ClientId. getUser
 * returns null for a client with no entry, and a second entry for the same client replaces the
 * first.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel
import java.util.concurrent.ConcurrentHashMap

class FollowMeManager {
  // Filled as each guest's user model arrives
  val users: MutableMap<ClientId, RdUserModel> = ConcurrentHashMap()

  fun getUser(clientId: ClientId): RdUserModel? = users[clientId]

  companion object {
    @JvmStatic
    fun getInstance(project: Project): FollowMeManager = project.service()
  }
}
