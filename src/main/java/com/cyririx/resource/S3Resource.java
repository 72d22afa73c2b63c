package com.cyririx.resource;

import com.cyririx.resource.s3.S3Facade;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Locale;

import lombok.AccessLevel;
import lombok.Getter;

public class S3Resource implements Resource {

  @Getter(value = AccessLevel.PACKAGE)
  private final S3Facade facade;

  public static final String SCHEME = "s3://";

  public S3Resource(String path) {
    // The scheme match ignores case, unlike the one in ResourceFactory. Listed children arrive as
    // bare keys and skip this branch.
    if (path.toLowerCase(Locale.ENGLISH).startsWith(SCHEME)) {
      path = path.substring(SCHEME.length());
    }
    facade = new S3Facade(path);
  }

  @Override
  public InputStream getInputStream() {
    return facade.getInputStream();
  }

  @Override
  public OutputStream getOutputStream() throws IOException {
    return facade.getOutputStream();
  }

  @Override
  public OutputStream getOutputStream(boolean createDirectories) throws IOException {
    return facade.getOutputStream();
  }

  @Override
  public Path getPath() {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public String getName() {
    // The name is the part after the last slash: "reports/q1/a.pdf" gives "a.pdf". A trailing
    // slash is kept, so "reports/q1/" gives "q1/".
    String path = facade.getObject();
    String pathWithoutSlash = path;

    if (path.endsWith("/")) {
      pathWithoutSlash = path.substring(0, path.length() - 1);
    }

    return path.substring(pathWithoutSlash.lastIndexOf('/') + 1);
  }

  @Override
  public void delete() {
    facade.delete();
  }

  @Override
  public boolean isDirectory() {
    return facade.isDirectory();
  }

  @Override
  public boolean exists() {
    // A directory counts as existing before facade.exists() is consulted.
    if (facade.isDirectory()) {
      return true;
    }
    return facade.exists();
  }

  @Override
  public Resource[] listResources() {
    return facade
        .listDirectory()
        .stream()
        .map(listItem -> new S3Resource(listItem.getKey()))
        .toArray(Resource[]::new);
  }

  @Override
  public long getLength() {
    return facade.getLength();
  }

  @Override
  public long getLastModified() {
    return facade.getLastModified();
  }

  @Override
  public void mkdirs() {
    // No directories in S3
  }
}
