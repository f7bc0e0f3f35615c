/*
 * Renders each java.util.logging record as one line: the record time to the millisecond, the
 * padded level, the thread name, the logger name, and the message with its parameters filled in,
 * followed by the stack trace of any attached exception.
 */
package org.pelviria.roastingintelligence.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * The log line format of the application: date, level, thread, logger and message, followed by
 * the stack trace of a thrown exception.
 */
public class LogFormatter extends Formatter {

    private static final String LINE_SEPARATOR = System.lineSeparator();

    private final SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Synchronized because the shared SimpleDateFormat is not safe for concurrent use.
     */
    @Override
    public synchronized String format(LogRecord record) {
        final StringBuilder line = new StringBuilder();
        line.append(_dateFormat.format(new Date(record.getMillis())));
        // Pads the level name to seven characters so the messages line up, e.g. INFO becomes INFO
        // followed by three spaces.
        line.append(' ').append(String.format("%-7s", record.getLevel().getName()));
        line.append(" [").append(Thread.currentThread().getName()).append("] ");
        line.append(record.getLoggerName()).append(" - ");
        line.append(formatMessage(record));
        line.append(LINE_SEPARATOR);
        if (record.getThrown() != null) {
            final StringWriter trace = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(trace));
            line.append(trace);
        }
        return line.toString();
    }
}
