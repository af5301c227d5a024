package com.belvomex.utils

import java.io.PrintWriter
import java.io.StringWriter
import java.util.logging.Level
import java.util.logging.Logger

import kotlin.reflect.KClass

fun SktLogger(clazz: Class<*>): SktLogger {
    return object : SktLogger {
        override val logger: Logger get() = Logger.getLogger(getTag(clazz))
    }
}

/**
 * Delegates to the Class overload, so both give the same kind of logger.
 */
fun SktLogger(clazz: KClass<*>): SktLogger {
    return SktLogger(clazz.java)
}

fun SktLogger(obj: Any): SktLogger {
    return SktLogger(obj.javaClass)
}

// Log the message at VERBOSE level
fun SktLogger.verbose (message: Any?, thr: Throwable? = null) =
    log (this, message, thr, VERBOSE)

// Log the message at DEBUG level
fun SktLogger.debug   (message: Any?, thr: Throwable? = null) =
    log (this, message, thr, DEBUG)

// Log the message at INFORMATION level
fun SktLogger.info    (message: Any?, thr: Throwable? = null) =
    log (this, message, thr, INFO)

// Log the message at WARNING level
fun SktLogger.warn    (message: Any?, thr: Throwable? = null) =
    log (this, message, thr, WARN)

// Log the message at ERROR level
fun SktLogger.error   (message: Any?, thr: Throwable? = null) =
    log (this, message, thr, ERROR)

// Log the message at WHAT-A-TERRIBLE-FAILURE level
fun SktLogger.wtf     (message: Any?, thr: Throwable? = null) =
    if (thr != null) logger.log(WTF, message.toString(), thr) else logger.log(WTF, message.toString())

// Log the message at VERBOSE level
fun SktLogger.verbose (message: () -> Any?) =
    if (logger.isLoggable(VERBOSE)) { logger.log(VERBOSE, message().toString()) } else {}

// Log the message at DEBUG level
fun SktLogger.debug   (message: () -> Any?) =
    if (logger.isLoggable(DEBUG  )) { logger.log(DEBUG  , message().toString()) } else {}

// Log the message at INFORMATION level
fun SktLogger.info    (message: () -> Any?) =
    if (logger.isLoggable(INFO   )) { logger.log(INFO   , message().toString()) } else {}

// Log the message at WARNING level
fun SktLogger.warn    (message: () -> Any?) =
    if (logger.isLoggable(WARN   )) { logger.log(WARN   , message().toString()) } else {}

// Log the message at ERROR level
fun SktLogger.error   (message: () -> Any?) =
    if (logger.isLoggable(ERROR  )) { logger.log(ERROR  , message().toString()) } else {}

// Returns the Throwable content as a human-readable String
fun Throwable.getStackTraceString(): String {
    val stringWriter = StringWriter()
    val pw           = PrintWriter(stringWriter)
    // The trace includes any causes, written into the StringWriter that is returned.
    this.printStackTrace(pw)
    return stringWriter.toString()
}

/**
 * Checks isLoggable before formatting; a null message is logged as "null", and the throwable is
 * passed only when present.
 */
private fun log(sktLogger: SktLogger, message: Any?, thr: Throwable?, level: Level) {
    if (sktLogger.logger.isLoggable(level)) {
        if (thr != null) {
            sktLogger.logger.log(level, message.toString(), thr)
        }
        else {
            sktLogger.logger.log(level, message.toString())
        }
    }
}

/**
 * Keeps at most 23 characters, so a 30-character simple name keeps its first 23.
 */
private fun getTag(clazz: Class<*>): String {
    val tag = clazz.simpleName
    return if (tag.length <= 23) tag else tag.substring(0, 23)
}
