/*
 * Counts guests as the project's sessions of kind GUEST at the moment of each call.
 */
package com.intellij.cwm.guest

import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project

class GuestsCounter(private val project: Project) {
  fun currentGuests(): Int = ClientSessionsManager.getProjectSessions(project, ClientKind.GUEST).size
}
