/*
 * Application exception for something that already exists. Both constructors pass straight to
 * AppException, leaving messageParameters null.
 */
package com.cyririx.exceptions;

import com.cyririx.annotations.PublicApi;

@PublicApi
public class AlreadyExistsException extends AppException {

  public AlreadyExistsException(final String message) {
    super(message);
  }

  public AlreadyExistsException(final String message, Throwable cause) {
    super(message, cause);
  }
}
