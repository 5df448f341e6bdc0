/*
 * Gives a lobby session the reporter that receives a guest's join and leave reports. It also maps
 * a client principal to its moniker, which is just the principal's name.
 */
package com.intellij.cwm.backend.lobby

import com.jetbrains.codeWithMe.auth.ClientPrincipal

// The lobby server's calls about the guests of its session
interface LobbyReporter {
  suspend fun clientJoined(transport: String, anonymizedInstallId: String, moniker: String?, userSubject: String?)

  suspend fun clientLeft(transport: String, durationMillis: Long, reason: String, anonymizedInstallId: String, moniker: String?, userSubject: String?)
}

class LobbySession(private val reporter: LobbyReporter) {
  fun reporter(): LobbyReporter = reporter
}

object ClientMonikers {
  fun monikerOf(principal: ClientPrincipal): String = principal.name
}
