// Stand-in for the host IDE platform's authenticated client connection.
package com.intellij.platform.split.connection.impl.client

import com.intellij.platform.split.connection.impl.ClientConnection
import com.intellij.platform.split.connection.impl.transport.info.ConnectionInfo
import java.security.Principal

class Authentication(private val principal: Principal) {
  fun principal(): Principal = principal
}

class AuthenticatedConnection(connectionInfo: ConnectionInfo?, private val authentication: Authentication?) : ClientConnection(connectionInfo) {
  fun authentication(): Authentication? = authentication
}
