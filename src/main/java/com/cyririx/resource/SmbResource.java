/*
 * Adapts a jcifs SmbFile to the Resource contract for smb: URLs. In these URLs the user-info part
 * carries Base32-encoded credentials behind a $smb-enc$ marker. The constructor decodes them into
 * an NtlmPasswordAuthentication, turns backslashes into slashes and opens the SmbFile that every
 * later call uses. Children found by listing are rebuilt through the same constructor from their
 * own paths.
 */
package com.cyririx.resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import jcifs.Config;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

import org.apache.commons.codec.binary.Base32;

public class SmbResource implements Resource {

  private SmbFile file;
  private NtlmPasswordAuthentication auth;

  SmbResource(final String efp) throws IOException {

    try {
      // This sets a process-wide jcifs property on every construction, so the name-resolution
      // order applies to every SmbFile in the JVM.
      Config.setProperty("jcifs.resolveOrder", "DNS,LMHOSTS,WINS");

      this.auth = extractAuth(efp);

      this.file = new SmbFile(fixFilePathSlashes(efp), auth);
    } catch (final MalformedURLException ex) {
      throw new IOException("Invalid URL for SMB resource", ex);
    }
  }

  @Override
  public InputStream getInputStream() throws IOException {
    return this.file.getInputStream();
  }

  @Override
  public OutputStream getOutputStream() throws IOException {
    return getOutputStream(false);
  }

  @Override
  public OutputStream getOutputStream(final boolean createDirectories) throws IOException {
    if (createDirectories) {
      // The parent folder is opened with the same credentials, and mkdirs also creates any missing
      // ancestors.
      final SmbFile directory = new SmbFile(this.file.getParent(), this.auth);
      if (!directory.exists()) {
        directory.mkdirs();
      }
    }

    return this.file.getOutputStream();
  }

  @Override
  public Path getPath() {
    // The Path is built from the UNC form of the location, not from the smb: URL.
    return Paths.get(this.file.getUncPath());
  }

  @Override
  public String getName() {
    // The name is the last segment of the UNC path, read with '/' so that every OS splits it.
    return Paths.get(this.file.getUncPath().replace('\\', '/')).toFile().getName();
  }

  @Override
  public void delete() throws IOException {
    this.file.delete();
  }

  @Override
  public boolean isDirectory() throws IOException {
    return this.file.isDirectory();
  }

  @Override
  public boolean exists() throws IOException {
    return this.file.exists();
  }

  @Override
  public Resource[] listResources() throws IOException {
    final SmbFile[] smbFiles = this.file.listFiles();
    final Resource[] children = new Resource[smbFiles.length];

    for (int i = 0; i < smbFiles.length; i++) {
      // Each child goes through the constructor, which extracts credentials again from the child's
      // own path string.
      children[i] = new SmbResource(smbFiles[i].getPath());
    }
    return children;
  }

  @Override
  public long getLength() throws IOException {
    return this.file.length();
  }

  @Override
  public long getLastModified() throws IOException {
    return this.file.lastModified();
  }

  @Override
  public void mkdirs() throws IOException {
    this.file.mkdirs();
  }

  private String fixFilePathSlashes(final String path) {
    return path.replace("\\", "/");
  }

  private NtlmPasswordAuthentication extractAuth(final String path) {
    return new NtlmPasswordAuthentication(extractUserInfo(path));
  }

  // User info in the URL is Base32 encoded and marked with a "$smb-enc$" prefix
  private String extractUserInfo(final String path) {
    try {
      String schemeless = path.replace("smb://", "/");
      schemeless = schemeless.replaceFirst("^/", "");
      final String userInfo = new URL("http://".concat(schemeless)).getUserInfo();
      // Pattern.quote makes the marker match literally, so "$" is not read as an anchor. The
      // remainder is upper-cased before Base32 decoding, so lower-case encodings decode too.
      final String encoded = userInfo.replaceAll(Pattern.quote("$smb-enc$"), "");
      final byte[] decodedBytes = new Base32().decode(encoded.toUpperCase());
      return new String(decodedBytes, StandardCharsets.UTF_8);
    } catch (final MalformedURLException e) {
      // A malformed URL yields empty credentials instead of failing construction.
      return "";
    }
  }

}
