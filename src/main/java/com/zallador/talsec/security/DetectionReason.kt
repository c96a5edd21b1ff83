package com.zallador.talsec.security

/** Why a package was flagged, with the value that flagged it. */
data class DetectionReason(val reason: String, val value: String?)
