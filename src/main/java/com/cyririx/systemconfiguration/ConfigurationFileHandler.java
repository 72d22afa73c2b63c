/*
 * Stores one super key's settings in a file and reads them back as a string map. The dotted super
 * key becomes a path under instancePath/configuration with a .conf suffix. Reading tries JSON with
 * comments allowed, and on any IOException, parse errors included, falls back to key=value lines.
 * Writing always produces JSON, and a null or empty map deletes the file instead. Non-string
 * values become JSON text, so {"port":5} reads as port "5" and is written back as {"port":"5"}.
 */
package com.cyririx.systemconfiguration;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

class ConfigurationFileHandler extends ConfigurationHandler {

    @Getter
    private String instancePath = "";

    private ObjectMapper mapper;

    ConfigurationFileHandler() {
        super("");
    }

    ConfigurationFileHandler(final String superKey, final String instancePath) {
        super(superKey);
        this.instancePath = instancePath;
    }

    @Override
    Map<String, String> getMap() {
        return getMapFromSuperKey(getConfigurationFile(getSuperKey()));
    }

    @Override
    void updateConfigurationFile(final Map<String, String> replacementMap) throws IOException {
        final File configurationFile = getConfigurationFile(getSuperKey());
        if (replacementMap == null || replacementMap.isEmpty()) {
            deleteConfigurationFile(configurationFile);
            return;
        }

        writeMapToFile(replacementMap, configurationFile);
    }

    private Map<String, String> getMapFromSuperKey(final File configurationFile) {
        final TypeReference<Map<String, Object>> typeRef = new TypeReference<Map<String, Object>>() {
        };

        try {
            final Map<String, Object> map = getObjectMapper().readValue(configurationFile, typeRef);
            return objectMapToStringMap(map);
        } catch (final IOException e) {
            // A missing file also ends here, and readOldFileIntoList turns its second failure into
            // an empty list, so the result is an empty map.
            return attemptToReadFileOldWay(configurationFile);
        }
    }

    private Map<String, String> objectMapToStringMap(final Map<String, Object> map) throws JsonProcessingException {
        final Map<String, String> convertedMap = new HashMap<>();
        for (final Map.Entry<String, Object> entry : map.entrySet()) {
            convertedMap.put(entry.getKey(), convertObjectToString(entry.getValue()));
        }
        return convertedMap;
    }

    private Map<String, String> attemptToReadFileOldWay(final File configurationFile) {
        final List<String> fileData = readOldFileIntoList(configurationFile);
        final Map<String, String> map = new HashMap<>();
        // Lines are parsed in order, so a later line overwrites an earlier one with the same key.
        fileData.forEach(line -> parseStringIntoMap(line, map));
        return map;
    }

    private List<String> readOldFileIntoList(final File configurationFile) {
        try {
            return Files.readAllLines(Paths.get(configurationFile.getAbsolutePath()));
        } catch (final IOException e) {
            return new ArrayList<>();
        }
    }

    private void parseStringIntoMap(final String line, final Map<String, String> map) {
        // The split is on the first "=", so "k=a=b" stores "a=b". Lines without a value or with an
        // empty key are skipped.
        final String[] keyValue = line.split("=", 2);
        if (keyValue.length > 1 && !keyValue[0].equals("") && !keyValue[1].equals("")) {
            map.put(keyValue[0], keyValue[1]);
        }
    }

    private File getConfigurationFile(final String superKey) {
        // Each dot becomes a folder: super key "app.db" with instancePath "/srv" gives
        // "/srv/configuration/app/db.conf".
        final String superKeyPath = superKey.replaceAll("\\.", "/");
        return new File(instancePath + "/configuration/" + superKeyPath + ".conf");
    }

    private void deleteConfigurationFile(final File configurationFile) throws IOException {
        final Path configurationFilePath = Paths.get(configurationFile.getAbsolutePath());
        // A file that is already gone is not an error.
        if (Files.exists(configurationFilePath)) {
            Files.delete(configurationFilePath);
        }
    }

    private void writeMapToFile(final Map<String, String> map, final File configurationFile) throws IOException {
        // Parent folders are created on demand, and the error is raised only when they still don't
        // exist afterwards.
        if (!configurationFile.getParentFile().exists() && !configurationFile.getParentFile().mkdirs()) {
            throw new IOException("Unable to create folders: " + configurationFile.getAbsolutePath());
        }
        // The whole file is replaced by the map written as one JSON object.
        getObjectMapper().writeValue(configurationFile, map);
    }

    /**
     * Non-string JSON values are kept as JSON text: 5 becomes "5", null becomes "null", and
     * {"a":1} becomes "{\"a\":1}".
     */
    private String convertObjectToString(final Object object) throws JsonProcessingException {
        if (object instanceof String) {
            return (String) object;
        }
        return getObjectMapper().writeValueAsString(object);
    }

    ObjectMapper getObjectMapper() {
        // Created on first use and reused; ALLOW_COMMENTS accepts comments in hand-edited files.
        if (this.mapper == null) {
            this.mapper = new ObjectMapper();
            this.mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
        }
        return this.mapper;
    }
}
