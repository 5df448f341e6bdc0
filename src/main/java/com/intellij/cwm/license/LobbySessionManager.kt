/*
 * Holds the current lobby session in one volatile field, which stays null until something sets it.
 */
package com.intellij.cwm.license

import com.intellij.cwm.backend.lobby.LobbySession

object LobbySessionManager {
  @Volatile
  var currentSession: LobbySession? = null

  fun current(): LobbySession? = currentSession
}
