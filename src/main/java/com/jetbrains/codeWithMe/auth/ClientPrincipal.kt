/*
 * A java.security.Principal with a name and an optional subject, which may be null.
 */
package com.jetbrains.codeWithMe.auth

import java.security.Principal

class ClientPrincipal(private val name: String, private val subject: String?) : Principal {
  override fun getName(): String = name

  fun subject(): String? = subject
}
