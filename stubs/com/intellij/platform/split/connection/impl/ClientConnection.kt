// Stand-in for the host IDE platform's client connections and channels.
package com.intellij.platform.split.connection.impl

import com.intellij.codeWithMe.ClientId
import com.intellij.platform.split.connection.impl.transport.info.ConnectionInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.concurrent.ConcurrentHashMap

open class ConnectionState

class ClosedConnectionState : ConnectionState()

open class ClientConnection(private val connectionInfo: ConnectionInfo?) {
  private val state = MutableStateFlow(ConnectionState())

  fun connectionInfo(): ConnectionInfo? = connectionInfo

  fun state(): StateFlow<ConnectionState> = state

  fun close() {
    state.value = ClosedConnectionState()
  }
}

class ClientTransport(private val connection: ClientConnection) {
  fun connection(): ClientConnection = connection
}

class ClientChannel(private val transport: ClientTransport) {
  fun transport(): ClientTransport = transport
}

class ClientChannels {
  private val channels = ConcurrentHashMap<ClientId, ClientChannel>()

  fun open(clientId: ClientId, connection: ClientConnection) {
    channels[clientId] = ClientChannel(ClientTransport(connection))
  }

  fun channelFor(clientId: ClientId): ClientChannel = channels[clientId] ?: throw IllegalStateException("No channel for $clientId")
}
