// Stand-in for the host IDE platform's project, with its services and client sessions.
package com.intellij.openapi.project

import com.intellij.openapi.client.ClientProjectSession
import java.util.concurrent.CopyOnWriteArrayList

class Project {
  val sessions: MutableList<ClientProjectSession> = CopyOnWriteArrayList()
  private val services = HashMap<Class<*>, Any>()

  fun <T : Any> getService(serviceClass: Class<T>): T = synchronized(services) {
    serviceClass.cast(services.getOrPut(serviceClass) {
      val constructor = serviceClass.declaredConstructors.single()
      if (constructor.parameterCount == 0) constructor.newInstance() else constructor.newInstance(this)
    })
  }
}
