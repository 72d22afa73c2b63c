/*
 * Backs the Resource interface with a local file path: each method delegates to java.io.File or
 * java.nio.file.Files on the one File built in the constructor, and listResources wraps each
 * directory entry in a new FileResource. Opening an output stream fails when the parent folder is
 * missing unless createDirectories is true.
 */
package com.cyririx.resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public class FileResource implements Resource {

  private final File file;

  FileResource(final String efp) {
    this.file = new File(efp);
  }

  @Override
  public InputStream getInputStream() throws IOException {
    return new FileInputStream(this.file);
  }

  @Override
  public OutputStream getOutputStream() throws IOException {
    return getOutputStream(false);
  }

  @Override
  public OutputStream getOutputStream(final boolean createDirectories) throws IOException {
    if (createDirectories) {
      // getAbsoluteFile comes first so that a relative path still has a parent folder to create.
      Files.createDirectories(this.file.getAbsoluteFile().getParentFile().toPath());
    }

    return new FileOutputStream(this.file);
  }

  @Override
  public Path getPath() {
    return this.file.toPath();
  }

  @Override
  public String getName() {
    return this.file.getName();
  }

  @Override
  public void delete() throws IOException {
    Files.delete(this.file.toPath());
  }

  @Override
  public boolean isDirectory() {
    return this.file.isDirectory();
  }

  @Override
  public boolean exists() {
    return this.file.exists();
  }

  @Override
  public Resource[] listResources() throws IOException {
    // Files.list holds an open directory handle, so try-with-resources closes the stream once the
    // array is built.
    try (Stream<Path> children = Files.list(this.file.toPath())) {
      return children.map(child -> new FileResource(child.toString())).toArray(Resource[]::new);
    }
  }

  @Override
  public long getLength() {
    return this.file.length();
  }

  @Override
  public long getLastModified() {
    return this.file.lastModified();
  }

  @Override
  public void mkdirs() {
    this.file.mkdirs();
  }
}
