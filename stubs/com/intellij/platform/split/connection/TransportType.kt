// Stand-in for the host IDE platform's connection transport types.
package com.intellij.platform.split.connection

enum class TransportType { DIRECT, RELAY }
