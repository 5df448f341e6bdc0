// Stand-in for the host IDE platform's base class of services with a lifetime.
package com.jetbrains.rd.platform.util.idea

abstract class LifetimedService
