/*
 * Unchecked base exception that carries a logged flag and an optional list of message parameters.
 * Every constructor sets the flag to true.
 */
package com.cyririx.exceptions;

import com.cyririx.annotations.PublicApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

@PublicApi
public class AppException extends RuntimeException {
  @Getter
  @Setter
  private boolean logged;
  @Getter
  private List<String> messageParameters;

  public AppException(final String message) {
    super(message);
    logged = true;
  }

  public AppException(final String message, String messageParameter) {
    // A null parameter gives an empty list rather than a list holding null.
    this(message, new ArrayList<>() {
      {
        if (messageParameter != null) add(messageParameter);
      }
    });
    logged = true;
  }

  public AppException(final String message, List<String> messageParameters) {
    super(message);
    // A given list is stored by reference, not copied. Only the message-only and cause
    // constructors leave the list null.
    this.messageParameters = Objects.requireNonNullElseGet(messageParameters, ArrayList::new);
    logged = true;
  }

  public AppException(final String message, Throwable cause) {
    super(message, cause);
    logged = true;
  }
}
