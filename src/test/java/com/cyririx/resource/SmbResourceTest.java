/*
 * Checks SMB resources from ResourceFactory against a live smbd, which the tests launch as a
 * process and stop at the end. Setup writes an smb.conf that keeps Samba's folders under the
 * temporary root and shares root/share as docs. It adds user root with PASSWORD through smbpasswd,
 * then waits until the port accepts connections. url builds the address the factory expects, with
 * Base32-encoded credentials behind $smb-enc$, so tests can vary the password and the path.
 */
package com.cyririx.resource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.commons.codec.binary.Base32;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs against Samba's smbd, started here on a free 127.0.0.1 port with its own configuration.
 */
class SmbResourceTest {

    private static final String PASSWORD = "Secret-123";
    @TempDir
    static Path root;
    private static Process smbd;
    private static int port;

    @BeforeAll
    static void startSamba() throws Exception {
        Files.createDirectories(root.resolve("share"));
        // Binding port 0 picks a free port; the socket closes at once so that smbd can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // NT1 and ntlm auth let the client log in over SMB1 with NTLM, and the interface settings
        // keep smbd on loopback only.
        final StringBuilder conf = new StringBuilder("[global]\nserver min protocol = NT1\nntlm auth = yes\n"
                + "interfaces = lo\nbind interfaces only = yes\ndisable netbios = yes\nsmb ports = " + port + "\n");
        // Each of these smbd folders is created under the root, with spaces replaced by
        // underscores in its folder name.
        for (String dir : new String[] {"lock directory", "state directory", "cache directory", "private dir", "pid directory"}) {
            conf.append(dir).append(" = ").append(Files.createDirectories(root.resolve(dir.replace(' ', '_')))).append('\n');
        }
        conf.append("log file = ").append(root.resolve("log")).append("\n[docs]\npath = ").append(root.resolve("share"))
                .append("\nread only = no\n");
        final Path confFile = Files.writeString(root.resolve("smb.conf"), conf);

        // -s makes smbpasswd read the new password twice from standard input, which is written and
        // closed below; exit code 0 confirms that user root was added.
        final Process passwd = new ProcessBuilder("smbpasswd", "-c", confFile.toString(), "-s", "-a", "root").start();
        try (OutputStream in = passwd.getOutputStream()) {
            in.write((PASSWORD + "\n" + PASSWORD + "\n").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(0, passwd.waitFor());
        // --foreground keeps smbd as the child process, so destroy() in stopSamba ends it.
        smbd = new ProcessBuilder("smbd", "--foreground", "--configfile=" + confFile)
                .redirectErrorStream(true).redirectOutput(root.resolve("smbd.out").toFile()).start();
        // Retries every 100 ms until a connection succeeds, and rethrows the connect error once
        // tries passes 100 or smbd has exited.
        for (int tries = 0; ; tries++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException notYet) {
                if (tries > 100 || !smbd.isAlive()) {
                    throw notYet;
                }
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void stopSamba() throws Exception {
        smbd.destroy();
        smbd.waitFor();
    }

    private static String url(final String password, final String path) {
        // Domain WORKGROUP and user root come before the password, all Base32-encoded into the
        // user part.
        final String userInfo = new Base32().encodeAsString(("WORKGROUP;root:" + password).getBytes(StandardCharsets.UTF_8));
        return "smb://$smb-enc$" + userInfo + "@127.0.0.1:" + port + "/docs/" + path;
    }

    @Test
    void writesReadsListsAndDeletesFiles() throws Exception {
        // The path uses a backslash, and getOutputStream(true) creates dir first.
        try (OutputStream out = ResourceFactory.getResource(url(PASSWORD, "dir\\hello.txt")).getOutputStream(true)) {
            out.write("hello".getBytes(StandardCharsets.UTF_8));
        }
        // Attributes before the read: jcifs caches a file's attributes without its times when it opens it.
        final Resource file = ResourceFactory.getResource(url(PASSWORD, "dir/hello.txt"));
        assertTrue(file.exists());
        assertFalse(file.isDirectory());
        assertEquals(5, file.getLength());
        assertEquals(Files.getLastModifiedTime(root.resolve("share/dir/hello.txt")).toMillis(), file.getLastModified());
        assertEquals("hello.txt", file.getName());
        try (InputStream in = file.getInputStream()) {
            assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        // The trailing slash marks a folder path, yet getName returns inner without the slash.
        final Resource inner = ResourceFactory.getResource(url(PASSWORD, "dir/inner/"));
        inner.mkdirs();
        assertTrue(inner.isDirectory());
        assertEquals("inner", inner.getName());

        final Resource folder = ResourceFactory.getResource(url(PASSWORD, "dir/"));
        assertArrayEquals(new String[] {"hello.txt", "inner"},
                Arrays.stream(folder.listResources()).map(Resource::getName).sorted().toArray());

        file.delete();
        // Checked on the local share: the file is gone while its sibling folder remains.
        assertFalse(Files.exists(root.resolve("share/dir/hello.txt")));
        assertTrue(Files.isDirectory(root.resolve("share/dir/inner")));
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        Files.writeString(Files.createDirectories(root.resolve("share/private")).resolve("secret.txt"), "secret");
        // The refusal surfaces when the stream is opened, not when the resource is created.
        assertThrows(IOException.class, () -> ResourceFactory.getResource(url("wrong", "private/secret.txt")).getInputStream());
    }
}
