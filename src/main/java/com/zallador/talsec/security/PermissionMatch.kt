package com.zallador.talsec.security

/** A package was flagged for holding every permission of a group. */
data class PermissionMatch(val reason: String, val group: List<String>)
