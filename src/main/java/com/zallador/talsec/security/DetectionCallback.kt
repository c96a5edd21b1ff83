package com.zallador.talsec.security

/**
 * Hands the package check's findings on to the app; the check calls nothing of it.
 */
interface DetectionCallback
