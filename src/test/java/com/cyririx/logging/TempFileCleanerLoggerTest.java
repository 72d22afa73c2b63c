/*
 * Captures System.err while logTempFileCleanUp runs and checks that it wrote one quoted,
 * comma-separated record. The record holds level, thread, date, time, an empty field, and a
 * message with the path and the exception.
 */
package com.cyririx.logging;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class TempFileCleanerLoggerTest {

    @Test
    void logsOneQuotedRecord() {
        final PrintStream err = System.err;
        final ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            TempFileCleanerLogger.logTempFileCleanUp(new IOException("locked "), "/tmp/x.tmp");
        } finally {
            // Restored in finally so that a failing call does not leave System.err redirected for
            // later tests.
            System.setErr(err);
        }
        final String log = captured.toString(StandardCharsets.UTF_8);
        // The expected message ends in "locked", so the exception's trailing space does not
        // appear.
        assertTrue(log.matches("(?s).*TempFileCleanerLogger - \"ERROR\",\"mc-thread\",\"\\d\\d/\\d\\d/\\d{4}\",\"\\d\\d:\\d\\d:\\d\\d\",\"\","
                + "\"Temporary file could not be deleted at runtime: /tmp/x.tmp, java.io.IOException: locked\"\\s*"), log);
    }
}
