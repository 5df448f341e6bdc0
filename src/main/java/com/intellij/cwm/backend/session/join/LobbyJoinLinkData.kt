/*
 * Carries the join link's lobby session, which is null when the link has none.
 */
package com.intellij.cwm.backend.session.join

import com.intellij.cwm.backend.lobby.LobbySession

class LobbyJoinLinkData(private val lobbySession: LobbySession?) {
  fun lobbySession(): LobbySession? = lobbySession
}
