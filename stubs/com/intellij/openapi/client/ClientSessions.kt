// Stand-in for the host IDE platform's client sessions.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project

enum class ClientKind { LOCAL, GUEST }

class ClientProjectSession(val project: Project, val clientId: ClientId, val kind: ClientKind)

object ClientSessionsManager {
  fun getProjectSessions(project: Project, kind: ClientKind): List<ClientProjectSession> =
    project.sessions.filter { it.kind == kind }
}
