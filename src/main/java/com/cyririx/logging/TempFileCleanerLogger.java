/*
 * Writes one error line to the logger named TempFileCleanerLogger when a temporary file could not
 * be deleted. The line is built as quoted, comma-separated fields.
 */
package com.cyririx.logging;

import com.cyririx.annotations.PublicApi;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Slf4j
public final class TempFileCleanerLogger {

  private static final Logger TEMPFILECLEANER = LoggerFactory.getLogger("TempFileCleanerLogger");

  private TempFileCleanerLogger() {
  }

  @PublicApi
  public static void logTempFileCleanUp(Exception e, String tempFilePath) {
    // Date and time come from two separate clock reads, so a line written exactly at midnight can
    // pair the new time with the previous day's date.
    LocalDate date = LocalDate.now();
    DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("MM/dd/yyyy");

    LocalTime time = LocalTime.now();
    DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss");

    // The fields are, in order: the level, a fixed thread label, the date, the time, an empty
    // field, and the message with the path and the exception text.
    TEMPFILECLEANER.error("\"ERROR\",\"mc-thread\",\""
        + dateFormatter.format(date) + "\",\""
        + timeFormatter.format(time) + "\",\"\",\""
        + "Temporary file could not be deleted at runtime: " + tempFilePath
        + ", " + e.toString().trim()
        + "\"");
  }
}
