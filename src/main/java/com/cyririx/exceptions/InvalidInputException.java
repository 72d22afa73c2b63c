/*
 * Application exception for rejected input. Each constructor forwards to the matching AppException
 * constructor, so the logged flag is set and messageParameters follows AppException's null and
 * empty-list rules.
 */
package com.cyririx.exceptions;

import com.cyririx.annotations.PublicApi;

import java.util.List;

@PublicApi
public class InvalidInputException extends AppException {
  public InvalidInputException(final String message) {
    super(message);
  }

  public InvalidInputException(final String message, List<String> messageParameters) {
    super(message, messageParameters);
  }

  public InvalidInputException(final String message, String messageParameter) {
    super(message, messageParameter);
  }

  public InvalidInputException(final String message, Throwable cause) {
    super(message, cause);
  }
}
