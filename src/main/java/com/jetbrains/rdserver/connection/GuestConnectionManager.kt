package com.jetbrains.rdserver.connection

import com.intellij.platform.split.connection.impl.ClientChannels
import com.intellij.platform.split.connection.impl.transport.info.ConnectionInfo
import java.util.UUID

class GuestConnectionManager {
  private val channels = ClientChannels()

  fun channels(): ClientChannels = channels

  /**
   * Uses the install id the client sent with its connection.
   */
  fun installInfo(connectionInfo: ConnectionInfo): InstallInfo = InstallInfo(connectionInfo.installId())
}

/**
 * nameUUIDFromBytes gives the same UUID for the same id, so a guest's join and leave reports carry
 * the same value.
 */
class InstallInfo(private val installId: String) {
  // A one-way hash, so that the raw install id never leaves the host
  fun anonymizedInstallId(): String = UUID.nameUUIDFromBytes(installId.toByteArray(Charsets.UTF_8)).toString()
}
