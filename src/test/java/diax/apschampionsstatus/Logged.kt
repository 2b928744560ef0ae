package diax.apschampionsstatus

import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

/** Runs [block] and returns what the mod logged meanwhile; System.getLogger ends in java.util.logging here. */
fun logged(block: () -> Unit): List<LogRecord> {
    val records = mutableListOf<LogRecord>()
    val handler = object : Handler() {
        override fun publish(record: LogRecord) { records += record }
        override fun flush() {}
        override fun close() {}
    }
    val logger = Logger.getLogger("aps_champions_status")
    logger.addHandler(handler)
    try {
        block()
    } finally {
        // Removed even when block throws, so a failed test leaves no handler collecting records
        // during later tests.
        logger.removeHandler(handler)
    }
    return records
}
