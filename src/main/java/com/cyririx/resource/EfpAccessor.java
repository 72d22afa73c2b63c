/*
 * Resolves storage locations under a root path and passes operations on relative paths to the
 * Resource that ResourceFactory picks from the path's prefix. The root is either the string given
 * to the deprecated constructor or the efp/path entry of a SystemConfiguration. The fixed
 * sub-folder getters build on getPath(). The methods taking a relative path prefix it only with
 * the string field.
 */
package com.cyririx.resource;

import com.cyririx.SystemConfiguration;
import com.cyririx.annotations.PublicApi;
import com.cyririx.exceptions.AppException;
import com.cyririx.systemconfiguration.SystemConfigurationInvalid;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@NoArgsConstructor
@Slf4j
@PublicApi
public class EfpAccessor {

  /**
   * This stays empty unless the deprecated constructor sets it, and getPath() reads empty as "look
   * up the configuration instead".
   */
  private String efp = "";
  private static final String ALWAYS_REP = "alwaysrep" + File.separator;
  private static final String V1 = "v1" + File.separator;
  private SystemConfiguration systemConfiguration;

  @Deprecated
  public EfpAccessor(final String efp) {
    this.efp = efp;
  }

  public EfpAccessor(final SystemConfiguration systemConfiguration) {
    this.systemConfiguration = systemConfiguration;
  }

  /**
   * A configuration that fails validation surfaces as an unchecked AppException rather than a
   * checked error.
   */
  public String getPath() {
    if (!this.efp.isEmpty()) {
      return this.efp;
    }
    try {
      return this.systemConfiguration.get("efp", "path");
    } catch (final SystemConfigurationInvalid e) {
      throw new AppException("No efp found", e);
    }
  }

  public String getEncryptedFilePath() {
    // The root is joined as is, so it needs its own trailing separator: root "/data/" on Unix
    // gives "/data/alwaysrep/v1/encrypted/".
    return getPath() + ALWAYS_REP + V1 + "encrypted" + File.separator;
  }

  public String getUnencryptedFilePath() {
    return getPath() + ALWAYS_REP + V1 + "unencrypted" + File.separator;
  }

  public String getArchiveDocumentsPath() {
    return getPath() + ALWAYS_REP + V1 + "arc_docs" + File.separator;
  }

  public String getPublishedMainFilePath() {
    return getPath() + ALWAYS_REP + V1 + "pdf" + File.separator;
  }

  /**
   * The relative path is prefixed with the efp field, not getPath(). When the SystemConfiguration
   * constructor was used, that field is empty, so relativePath reaches ResourceFactory unchanged
   * and must carry its own scheme or full location. The same holds for every relative-path method
   * below.
   */
  public InputStream getInputStream(final String relativePath) throws IOException {
    return ResourceFactory.getResource(this.efp.concat(relativePath)).getInputStream();
  }

  public OutputStream getOutputStream(final String relativePath) throws IOException {
    return getOutputStream(relativePath, false);
  }

  /**
   * createDirectories asks the resource to create missing parent folders; S3Resource ignores the
   * flag.
   */
  public OutputStream getOutputStream(final String relativePath, final boolean createDirectories) throws IOException {
    return ResourceFactory.getResource(this.efp.concat(relativePath)).getOutputStream(createDirectories);
  }

  public Path getPath(final String relativePath) throws IOException {
    return ResourceFactory.getResource(this.efp.concat(relativePath)).getPath();
  }

  public void delete(final String relativePath) throws IOException {
    ResourceFactory.getResource(this.efp.concat(relativePath)).delete();
  }

  public boolean isDirectory(final String relativePath) throws IOException {
    return ResourceFactory.getResource(this.efp.concat(relativePath)).isDirectory();
  }

  public boolean exists(final String relativePath) throws IOException {
    return ResourceFactory.getResource(this.efp.concat(relativePath)).exists();
  }

  /**
   * Removes at most one listed entry whose name matches the last segment of relativePath, ignoring
   * case, so the folder itself is not returned among its own children. The list is copied into a
   * LinkedList because the list from Arrays.asList cannot remove elements.
   */
  public Resource[] listResources(final String relativePath) throws IOException {
    final Resource[] resources = ResourceFactory.getResource(this.efp.concat(relativePath)).listResources();
    final List<Resource> list = new LinkedList<>(Arrays.asList(resources));

    final int parentIndex = containsParent(list, getParentName(relativePath));

    if (parentIndex >= 0) {
      list.remove(parentIndex);
    }

    return list.toArray(new Resource[0]);
  }

  /**
   * Uses the same segment rule as S3Resource.getName, so "docs/v1" gives "v1". The index comes
   * from the slash-stripped copy but the substring from the original, so "docs/v1/" gives "v1/".
   */
  private String getParentName(String path) {
    String pathWithoutSlash = path;

    if (path.endsWith("/")) {
      pathWithoutSlash = path.substring(0, path.length() - 1);
    }

    return path.substring(pathWithoutSlash.lastIndexOf('/') + 1);
  }

  /**
   * Scans linearly and returns the index of the first case-insensitive name match, or -1 when
   * nothing matches.
   */
  private int containsParent(final List<Resource> list, final String parent) {
    for (int i = 0; i < list.size(); i++) {
      if (list.get(i).getName().equalsIgnoreCase(parent)) {
        return i;
      }
    }
    return -1;
  }
}
