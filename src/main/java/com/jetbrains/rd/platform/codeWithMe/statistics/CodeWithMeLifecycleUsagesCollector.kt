/*
 * Writes guest connect and disconnect events as single INFO lines of key=value pairs through one
 * logger named after the collector; GuestSessionServiceTest reads these lines back.
 */
package com.jetbrains.rd.platform.codeWithMe.statistics

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.TransportType

object CodeWithMeLifecycleUsagesCollector {
  private val LOG: Logger = Logger.getInstance(CodeWithMeLifecycleUsagesCollector::class.java)

  object CodeWithMeLifecycleLogger {
    fun onCwmGuestConnected(sessionId: String, clientId: ClientId, guestsCount: Int, permissions: String,
                            transportType: TransportType, isRemoteDevHost: Boolean) {
      LOG.info("guest.connected session=$sessionId client=${clientId.value} guests=$guestsCount permissions=$permissions " +
               "transport=$transportType remoteDevHost=$isRemoteDevHost")
    }

    // The reason is wrapped in single quotes, so a reason with spaces still reads as one field.
    fun onCwmGuestDisconnected(disconnectReason: String, clientId: ClientId, guestsCount: Int, durationMinutes: Int) {
      LOG.info("guest.disconnected reason='$disconnectReason' client=${clientId.value} guests=$guestsCount minutes=$durationMinutes")
    }
  }
}
