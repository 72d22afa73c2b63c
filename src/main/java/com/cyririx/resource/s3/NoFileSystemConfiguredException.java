/*
 * Unchecked failure raised when storage settings, credentials or a region cannot be found. The
 * no-argument form supplies a default message.
 */
package com.cyririx.resource.s3;

import com.cyririx.exceptions.AppException;

public class NoFileSystemConfiguredException extends AppException {

  public NoFileSystemConfiguredException(String message) {
    super(message);
  }

  public NoFileSystemConfiguredException() {
    this("No configuration for accessing files was found");
  }

}
