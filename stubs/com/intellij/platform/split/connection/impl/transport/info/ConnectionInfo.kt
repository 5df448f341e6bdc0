// Stand-in for the host IDE platform's connection info: the transport and the install id the client sent.
package com.intellij.platform.split.connection.impl.transport.info

import com.intellij.platform.split.connection.TransportType

class ConnectionInfo(private val transportType: TransportType, private val installId: String) {
  fun transportType(): TransportType = transportType

  fun installId(): String = installId
}
