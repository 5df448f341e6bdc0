/*
 * A user model identified by an RdClientId; RdClientIds with equal strings are equal.
 */
package com.jetbrains.codeWithMe.model

data class RdClientId(val clientIdValue: String)

class RdUserModel(val userId: RdClientId)
