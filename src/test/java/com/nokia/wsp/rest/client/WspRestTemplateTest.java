/*
 * Tests WspRestTemplate against a local gateway served over TLS. start() makes an RSA key pair
 * with keytool, exports its certificate into a trust store, points the JVM trust store properties
 * at it, writes three sample files and starts the gateway on a free port; stop() shuts the gateway
 * down. The tests run main in a separate JVM, then cover token login and refresh, paged GETs, POST
 * and download, session close, and how SslFailureKind classifies TLS failures.
 */
package com.nokia.wsp.rest.client;

import static org.junit.jupiter.api.Assertions.*;

import com.nokia.wsp.rest.gateway.GatewayStandIn;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;

/** WspRestTemplate against the gateway stand-in, over TLS with a certificate made here by keytool. */
class WspRestTemplateTest {

    /**
     * Path of the file list, relative to the gateway base.
     */
    static final String FILES = "data/otn/networkinventory/networkfilesandstatus";
    static final String TRUST = "javax.net.ssl.trustStore";
    /**
     * Static, so the keystores and sample files are shared by every test in the class.
     */
    @TempDir
    static Path dir;
    static GatewayStandIn gateway;

    @BeforeAll
    static void start() throws Exception {
        keytool("-genkeypair -alias gw -keyalg RSA -dname CN=127.0.0.1 -ext SAN=IP:127.0.0.1,DNS:gateway.test -keystore gw.p12");
        keytool("-exportcert -alias gw -keystore gw.p12 -file gw.crt");
        // The trust store holds only this certificate.
        keytool("-importcert -noprompt -alias gw -file gw.crt -keystore trust.p12");
        Files.createDirectories(dir.resolve("files"));
        Files.writeString(dir.resolve("files/a.txt"), "alpha");
        Files.writeString(dir.resolve("files/b.txt"), "bravo!");
        // An empty file with a space in its name, used to test how a name filter is encoded.
        Files.writeString(dir.resolve("files/my notes.txt"), "");
        System.setProperty(TRUST, dir.resolve("trust.p12").toString());
        System.setProperty(TRUST + "Password", "changeit");
        // Port 0 lets the gateway pick a free port, read back with getPort().
        gateway = new GatewayStandIn(0, dir.resolve("gw.p12"), "changeit".toCharArray(), "admin", "<password>",
                dir.resolve("files"));
    }

    @AfterAll
    static void stop() {
        gateway.stop();
        System.clearProperty(TRUST);
    }

    static void keytool(String args) throws Exception {
        // The command is built as one string and split on spaces, so no argument may contain a
        // space; the store password is appended to every call.
        String cmd = Path.of(System.getProperty("java.home"), "bin", "keytool") + " " + args + " -storepass changeit";
        // keytool runs in the temporary directory and must exit with 0; inheritIO shows its output
        // in the test log.
        assertEquals(0, new ProcessBuilder(cmd.split(" ")).directory(dir.toFile()).inheritIO().start().waitFor());
    }

    /**
     * Builds credentials for the running gateway; host and password vary so tests can force
     * hostname and login failures.
     */
    static AuthInfo auth(String host, String password) {
        AuthInfo a = new AuthInfo();
        a.setServerIP(host);
        a.setServerPort(String.valueOf(gateway.getPort()));
        a.setServerUser("admin");
        a.setServerPwd(password);
        return a;
    }

    @Test
    void mainPrintsTheGatewayFiles() throws Exception {
        // main runs in a new JVM with the same class path, and the gateway address and trust store
        // are passed as system properties.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "-Dwsp.gateway.ip=127.0.0.1",
                "-Dwsp.gateway.port=" + gateway.getPort(), "-D" + TRUST + "=" + dir.resolve("trust.p12"),
                "-D" + TRUST + "Password=changeit", WspRestTemplate.class.getName()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        // stderr is merged into stdout, so a failing exit code reports all output.
        assertEquals(0, p.waitFor(), out);
        // Sizes 5 and 6 are the byte lengths of "alpha" and "bravo!".
        assertTrue(out.contains("[{\"name\":\"a.txt\",\"size\":5,\"status\":\"AVAILABLE\"},{\"name\":\"b.txt\""), out);
    }

    @Test
    void tokenDataCallsAndRevocation() throws Exception {
        WspRestTemplate t = new WspRestTemplate();
        // Returns true once the login succeeds.
        assertTrue(t.setWsNocServer(auth("127.0.0.1", "<password>")));
        // each refresh spends the refresh token, so a second one works only with the token the first returned
        t.authenticateWithToken(auth("127.0.0.1", "<password>"), false);
        t.authenticateWithToken(auth("127.0.0.1", "<password>"), false);
        assertTrue(t.isSessionEnabled());

        assertTrue(t.getForObject(FILES, String.class).getBody().contains("b.txt"));
        // Range items=1-1 returns only the second file, while items=0-ALL returns all of them.
        assertEquals("[{\"name\":\"b.txt\",\"size\":6,\"status\":\"AVAILABLE\"}]",
                t.getForObject(FILES, String.class, "items=1-1").getBody());
        assertTrue(t.getForObject(FILES, String.class, "items=0-ALL").getBody().contains("a.txt"));
        // getUriWithParams appends the map as a query string.
        assertEquals("a/b?x=1", WspRestTemplate.getUriWithParams("a/b", Map.of("x", "1")));
        // The name filter "my notes" contains a space, and still selects only the empty file.
        assertEquals("[{\"name\":\"my notes.txt\",\"size\":0,\"status\":\"AVAILABLE\"}]",
                t.getForObject(WspRestTemplate.getUriWithParams(FILES, Map.of("name", "my notes")), String.class).getBody());

        // The posted map is written as JSON into the gateway's files directory.
        assertTrue(t.postForObject("data/files/c.json", Map.of("k", "v"), String.class).getBody().contains("c.json"));
        assertEquals("{\"k\":\"v\"}", Files.readString(dir.resolve("files/c.json")));
        assertArrayEquals("alpha".getBytes(), t.downloadObject("data/files/a.txt", byte[].class).getBody());

        t.closeNBISession();
        assertFalse(t.isSessionEnabled());
        // After the session is closed, requests fail with a 4xx client error.
        assertThrows(HttpClientErrorException.class, () -> t.getForObject(FILES, String.class));
        // A wrong password fails at login with 401.
        assertThrows(HttpClientErrorException.Unauthorized.class,
                () -> new WspRestTemplate().setWsNocServer(auth("127.0.0.1", "wrong")));
    }

    static SslFailureKind failureOf(AuthInfo a) {
        // setWsNocServer must fail with ResourceAccessException, whose cause is then classified.
        return SslFailureKind.classify(assertThrows(ResourceAccessException.class, () -> new WspRestTemplate().setWsNocServer(a)));
    }

    @Test
    void sslFailuresAreClassified() throws Exception {
        // the certificate names 127.0.0.1 and gateway.test only
        assertEquals(SslFailureKind.HOSTNAME, failureOf(auth("localhost", "<password>")));
        // Without a trust store the gateway certificate is not trusted, which is classified as
        // TRUST. finally restores the property for later tests.
        System.clearProperty(TRUST);
        try {
            assertEquals(SslFailureKind.TRUST, failureOf(auth("127.0.0.1", "<password>")));
        } finally {
            System.setProperty(TRUST, dir.resolve("trust.p12").toString());
        }
        AuthInfo closed = auth("127.0.0.1", "<password>");
        // The socket is bound to get a free port and closed at once, so nothing listens there. A
        // refused connection is not a TLS failure, giving NONE.
        try (ServerSocket s = new ServerSocket(0)) {
            closed.setServerPort(String.valueOf(s.getLocalPort()));
        }
        assertEquals(SslFailureKind.NONE, failureOf(closed));
        // A peer-unverified cause inside an SSLException counts as HOSTNAME, while a plain
        // IOException counts as NONE whatever its message says.
        assertEquals(SslFailureKind.HOSTNAME,
                SslFailureKind.classify(new SSLException("x", new SSLPeerUnverifiedException("peer not authenticated"))));
        assertEquals(SslFailureKind.NONE, SslFailureKind.classify(new IOException("no subject alternative names")));
    }
}
