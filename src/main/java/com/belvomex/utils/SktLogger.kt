/*
 * Gives implementers a java.util.logging Logger named after their runtime class and maps
 * Android-style level names onto its levels. ERROR and WTF both map to SEVERE.
 */
package com.belvomex.utils

import java.util.logging.Level
import java.util.logging.Logger

interface SktLogger {
    val  logger  : Logger get() = Logger.getLogger(javaClass.name)
    val  VERBOSE : Level  get() = Level.FINEST
    val  DEBUG   : Level  get() = Level.FINE
    val  INFO    : Level  get() = Level.INFO
    val  WARN    : Level  get() = Level.WARNING
    val  ERROR   : Level  get() = Level.SEVERE
    val  WTF     : Level  get() = Level.SEVERE
}
