/*
 * Picks a Resource implementation from the prefix of a path string.
 */
package com.cyririx.resource;

import com.cyririx.annotations.PublicApi;

import java.io.IOException;

@PublicApi
public final class ResourceFactory {

  private ResourceFactory() {}

  /**
   * Prefixes are matched case-sensitively, and anything else, including an empty path, becomes a
   * FileResource.
   */
  public static Resource getResource(final String efp) throws IOException {
    if (efp.startsWith("smb:")) {
      return new SmbResource(efp);
    } else if (efp.startsWith("s3://")) {
      return new S3Resource(efp);
    } else {
      return new FileResource(efp);
    }
  }
}
