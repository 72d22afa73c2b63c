/*
 * Exercises ResourceFactory with plain file paths, and EfpAccessor with a base folder, both under
 * a JUnit temporary directory. The first test takes one file through a refused write, a successful
 * write, reading, attributes, listing and deletion. The second checks that EfpAccessor resolves
 * relative names against its base and offers the same operations.
 */
package com.cyririx.resource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileResourceTest {

    @TempDir
    Path root;

    /**
     * Names are sorted because the order of a directory listing is not fixed.
     */
    private static String[] names(final Resource[] resources) {
        return Arrays.stream(resources).map(Resource::getName).sorted().toArray(String[]::new);
    }

    @Test
    void localPathsAreFileResources() throws Exception {
        final Path path = root.resolve("dir/hello.txt");
        final Resource file = ResourceFactory.getResource(path.toString());
        // Without createDirectories, the missing dir folder makes the open fail.
        assertThrows(IOException.class, file::getOutputStream);
        try (OutputStream out = file.getOutputStream(true)) {
            out.write("hello".getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = file.getInputStream()) {
            assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertTrue(file.exists());
        assertFalse(file.isDirectory());
        assertEquals(5, file.getLength());
        // getLastModified must match the file system's own timestamp in milliseconds.
        assertEquals(Files.getLastModifiedTime(path).toMillis(), file.getLastModified());
        assertEquals("hello.txt", file.getName());
        assertEquals(path, file.getPath());

        final Resource inner = ResourceFactory.getResource(root.resolve("dir/inner").toString());
        inner.mkdirs();
        assertTrue(inner.isDirectory());
        assertArrayEquals(new String[] {"hello.txt", "inner"}, names(ResourceFactory.getResource(root.resolve("dir").toString()).listResources()));

        file.delete();
        assertFalse(file.exists());
        // Deleting a file that is already gone throws rather than returning quietly.
        assertThrows(IOException.class, file::delete);
    }

    @Test
    void efpAccessorWorksUnderItsBasePath() throws Exception {
        // The base keeps its trailing separator, and getPublishedMainFilePath appends alwaysrep,
        // v1 and pdf to it.
        final String base = root + File.separator;
        final EfpAccessor efp = new EfpAccessor(base);
        assertEquals(base + "alwaysrep" + File.separator + "v1" + File.separator + "pdf" + File.separator, efp.getPublishedMainFilePath());

        // The docs/docs/ path needs createDirectories set to true; docs/b.txt below then opens
        // without it, because docs now exists.
        try (OutputStream out = efp.getOutputStream("docs/docs/a.txt", true)) {
            out.write(1);
        }
        try (OutputStream out = efp.getOutputStream("docs/b.txt")) {
            out.write(2);
        }
        try (InputStream in = efp.getInputStream("docs/b.txt")) {
            assertEquals(2, in.read());
        }
        assertEquals(root.resolve("docs/b.txt"), efp.getPath("docs/b.txt"));
        assertTrue(efp.exists("docs/b.txt"));
        assertTrue(efp.isDirectory("docs"));
        // Only b.txt is listed: the docs subfolder, which has the same name as the listed folder,
        // is not returned.
        assertArrayEquals(new String[] {"b.txt"}, names(efp.listResources("docs")));

        efp.delete("docs/b.txt");
        assertFalse(efp.exists("docs/b.txt"));
    }
}
