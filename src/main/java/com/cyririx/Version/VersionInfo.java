package com.cyririx.Version;

import com.cyririx.annotations.PublicApi;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import lombok.extern.slf4j.Slf4j;

/**
 * Stores the application version in JVM system properties, so every getter reads the same shared
 * values; nothing is cached in this class.
 */
@Slf4j
public final class VersionInfo {

    /**
     * The generated version property key
     */
    private static final String VERSION_INTERNAL_PROPERTY_KEY = "mastercontrol.version.internal";
    private static final String VERSION_EXTERNAL_PROPERTY_KEY = "mastercontrol.version.external";
    private static final String VERSION_MAJOR_PROPERTY_KEY = "mastercontrol.version.major";
    private static final String VERSION_MINOR_PROPERTY_KEY = "mastercontrol.version.minor";
    private static final String VERSION_PATCH_PROPERTY_KEY = "mastercontrol.version.patch";
    private static final String VERSION_BUILD_PROPERTY_KEY = "mastercontrol.version.build";
    private static final String COMMIT_HASH_PROPERTY_KEY = "mastercontrol.commit.hash";

    private static final String VERSION_FILE = "mastercontrol.version";
    private static final String BUILD_FILE = "mastercontrol.build";
    private static final String COMMIT_FILE = "mastercontrol.commit";

    private static final int MAJOR_INDEX = 0;
    private static final int MINOR_INDEX = 1;
    private static final int PATCH_INDEX = 2;
    private static final int BUILD_INDEX = 3;


    /**
     * Intializes all the version properties by reading the version, build and commit files.
     *
     * @throws IOException if the version file cannot be read
     */
    @PublicApi
    public static void setVersionFromFiles(final String rootPath) throws IOException {

        // The version file is required: an IOException here propagates and no property is set.
        String internalVersion = readFromFile(rootPath + "/" + VERSION_FILE);
        try {
            String buildVersion = readFromFile(rootPath + "/" + BUILD_FILE);
            internalVersion += "." + buildVersion;

        } catch(IOException e) {
            log.warn("Failed to get build version:\n" + e.getMessage());
        }

        // Validation runs inside this call, so an invalid version throws before the commit hash is
        // stored.
        setVersionInSystemProperties(internalVersion);
        setCommitHashInSystemProperties(rootPath);
    }

    private static void setCommitHashInSystemProperties(final String rootPath) {

        // Stays empty when the commit file cannot be read, so after a successful setup
        // getCommitHash returns "" rather than null.
        String commitHash = "";
        try {
            commitHash = readFromFile(rootPath + "/" + COMMIT_FILE);
        } catch (IOException e) {
            log.warn("Failed to get commit hash:\n" + e.getMessage());
        }

        System.setProperty(COMMIT_HASH_PROPERTY_KEY, commitHash);
    }


    /**
     * Sets all of the version properties given the file string.
     *
     * @param internalVersion
     *         <major_version>.<minor_version>.<patch_version>[.<build_version>] => "1.11.0"
     */
    private static void setVersionInSystemProperties(final String internalVersion) {


        // Checked before splitting, which guarantees at least three numeric parts for the fixed
        // indexes below.
        checkValidVersion(internalVersion);

        final String[] versions = internalVersion.split("\\.");

        final String majorVersion = versions[MAJOR_INDEX]; // Major version
        final String minorVersion = versions[MINOR_INDEX]; // Minor version
        final String patchVersion = versions[PATCH_INDEX]; // Patch version
        // Empty when there was no build file, e.g. "1.13.0" yields build "".
        final String buildVersion = versions.length > BUILD_INDEX ? versions[BUILD_INDEX] : ""; // Build version

        final String externalVersion = majorVersion + "." + minorVersion;

        System.setProperty(VERSION_INTERNAL_PROPERTY_KEY, internalVersion);
        System.setProperty(VERSION_EXTERNAL_PROPERTY_KEY, externalVersion);
        System.setProperty(VERSION_MAJOR_PROPERTY_KEY, majorVersion);
        System.setProperty(VERSION_MINOR_PROPERTY_KEY, minorVersion);
        System.setProperty(VERSION_PATCH_PROPERTY_KEY, patchVersion);
        System.setProperty(VERSION_BUILD_PROPERTY_KEY, buildVersion);
    }


    /**
     *
     * @param internalVersion String version Example: (1.0.0, 1.2.3, ...)
     * @throws IllegalStateException If the {@link String} does not match the form #.#.# or #.#.#.#
     */
    private static void checkValidVersion(String internalVersion) {
        // matches  #.#.# (three version) or #.#.#.# (four version) where # is any number
        boolean isValid = internalVersion.matches("[0-9]+\\.[0-9]+\\.[0-9]+(\\.[0-9]+)?");

        if(!isValid) {
            throw new IllegalStateException("Invalid version: " + internalVersion + " from " + VERSION_FILE + " and " + BUILD_FILE
                    + " files. Only numeric versions allowed in the form: '#.#.#.#' or '#.#.#'");
        }
    }


    /**
     * Reads the trimmed contents of a file.
     */
    private static String readFromFile(final String fileToRead) throws IOException {

        // Trimming drops trailing newlines and spaces, which would otherwise fail the numeric
        // version check.
        return new String(Files.readAllBytes(Paths.get(fileToRead)), StandardCharsets.UTF_8).trim();
    }


    /**
     * Example: 1.13
     *
     * @return String representing the external version (major.minor) of the application.
     */
    public static String getExternalVersion() {

        // All these getters return null until setVersionFromFiles has stored the properties.
        return System.getProperty(VERSION_EXTERNAL_PROPERTY_KEY);
    }


    /**
     * Example: 1.13.0.1
     *
     * @return String representing full version (major.minor.patch.build) of the application.
     */
    public static String getInternalVersion() {

        return System.getProperty(VERSION_INTERNAL_PROPERTY_KEY);
    }


    /**
     * Example: 1
     *
     * @return String representing major version of the application.
     */
    public static String getMajorVersion() {

        return System.getProperty(VERSION_MAJOR_PROPERTY_KEY);
    }


    /**
     * Example: 13
     *
     * @return String representing minor version of the application.
     */
    public static String getMinorVersion() {

        return System.getProperty(VERSION_MINOR_PROPERTY_KEY);
    }


    /**
     * Example: 0
     *
     * @return String representing patch version of the application.
     */
    public static String getPatchVersion() {

        return System.getProperty(VERSION_PATCH_PROPERTY_KEY);
    }


    /**
     * Example: 1
     *
     * @return String representing build version of the application.
     */
    public static String getBuildVersion() {

        return System.getProperty(VERSION_BUILD_PROPERTY_KEY);
    }

    public static String getCommitHash() {

        return System.getProperty(COMMIT_HASH_PROPERTY_KEY);
    }

    private VersionInfo() {}
}
