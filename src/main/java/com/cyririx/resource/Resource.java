/*
 * Storage-neutral handle for one file or folder, so callers can read, write, list and delete
 * without knowing the backend. It is implemented for local files, SMB shares and S3, and the SMB
 * and S3 listings return handles of their own kind.
 */
package com.cyririx.resource;

import com.cyririx.annotations.PublicApi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;

@PublicApi
public interface Resource {

  InputStream getInputStream() throws IOException;

  OutputStream getOutputStream() throws IOException;

  OutputStream getOutputStream(boolean createDirectories) throws IOException;

  @Deprecated
  Path getPath() throws IOException;

  String getName();

  void delete() throws IOException;

  boolean isDirectory() throws IOException;

  boolean exists() throws IOException;

  Resource[] listResources() throws IOException;

  long getLength() throws IOException;

  long getLastModified() throws IOException;

  void mkdirs() throws IOException;

}
