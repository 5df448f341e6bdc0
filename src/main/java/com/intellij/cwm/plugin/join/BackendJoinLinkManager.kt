/*
 * Holds the project's current join link: a session id and its link data. Both are volatile and
 * null until set; the example and the tests set them before any guest joins.
 */
package com.intellij.cwm.plugin.join

import com.intellij.cwm.backend.session.join.LobbyJoinLinkData
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

class BackendJoinLinkManager {
  @Volatile
  var currentSessionId: String? = null

  @Volatile
  var joinLinkData: LobbyJoinLinkData? = null

  companion object {
    @JvmStatic
    fun getInstance(project: Project): BackendJoinLinkManager = project.service()
  }
}
