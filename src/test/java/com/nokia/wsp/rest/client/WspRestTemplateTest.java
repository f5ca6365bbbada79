package com.nokia.wsp.rest.client;

import static org.junit.jupiter.api.Assertions.*;

import com.nokia.wsp.rest.gateway.GatewayStandIn;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.web.client.HttpClientErrorException;

/** WspRestTemplate against the gateway stand-in, over TLS with a certificate made here by keytool. */
class WspRestTemplateTest {

    static final String FILES = "data/otn/networkinventory/networkfilesandstatus";
    @TempDir
    static Path dir;
    static GatewayStandIn gateway;
    static String oldTrustStore;

    @BeforeAll
    static void start() throws Exception {
        keytool("-genkeypair", "-alias", "gw", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1",
                "-keystore", "gw.p12", "-storepass", "changeit");
        keytool("-exportcert", "-alias", "gw", "-keystore", "gw.p12", "-storepass", "changeit", "-file", "gw.crt");
        keytool("-importcert", "-noprompt", "-alias", "gw", "-file", "gw.crt", "-keystore", "trust.p12", "-storepass",
                "changeit");
        Files.createDirectories(dir.resolve("files"));
        Files.writeString(dir.resolve("files/a.txt"), "alpha");
        Files.writeString(dir.resolve("files/b.txt"), "bravo!");
        oldTrustStore = System.setProperty("javax.net.ssl.trustStore", dir.resolve("trust.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        gateway = new GatewayStandIn(0, dir.resolve("gw.p12"), "changeit".toCharArray(), "admin", "<password>",
                dir.resolve("files"));
    }

    @AfterAll
    static void stop() {
        gateway.stop();
        if (oldTrustStore == null) {
            System.clearProperty("javax.net.ssl.trustStore");
        } else {
            System.setProperty("javax.net.ssl.trustStore", oldTrustStore);
        }
    }

    static void keytool(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, cmd, 1, args.length);
        assertEquals(0, new ProcessBuilder(cmd).directory(dir.toFile()).inheritIO().start().waitFor());
    }

    static AuthInfo auth(String password) {
        AuthInfo a = new AuthInfo();
        a.setServerIP("127.0.0.1");
        a.setServerPort(String.valueOf(gateway.getPort()));
        a.setServerUser("admin");
        a.setServerPwd(password);
        return a;
    }

    @Test
    void mainPrintsTheGatewayFiles() throws Exception {
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "-Dwsp.gateway.ip=127.0.0.1",
                "-Dwsp.gateway.port=" + gateway.getPort(), "-Djavax.net.ssl.trustStore=" + dir.resolve("trust.p12"),
                "-Djavax.net.ssl.trustStorePassword=changeit", WspRestTemplate.class.getName())
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
        assertTrue(out.contains("[{\"name\":\"a.txt\",\"size\":5,\"status\":\"AVAILABLE\"},{\"name\":\"b.txt\""), out);
    }

    @Test
    void tokenDataCallsAndRevocation() throws Exception {
        WspRestTemplate t = new WspRestTemplate();
        assertTrue(t.setWsNocServer(auth("<password>")));
        assertTrue(t.isSessionEnabled());
        assertEquals("https://127.0.0.1:" + gateway.getPort() + "/oms1350/", t.getUrlPrefix());
        // each refresh spends the refresh token, so a second one works only with the token the first returned
        t.authenticateWithToken(auth("<password>"), false);
        t.authenticateWithToken(auth("<password>"), false);
        assertTrue(t.isSessionEnabled());

        assertTrue(t.getForObject(FILES, String.class).getBody().contains("b.txt"));
        assertEquals("[{\"name\":\"b.txt\",\"size\":6,\"status\":\"AVAILABLE\"}]",
                t.getForObject(FILES, String.class, "items=1-1").getBody());
        assertTrue(t.getForObject(FILES, String.class, "items=0-ALL").getBody().contains("a.txt"));
        assertFalse(t.getForObject(WspRestTemplate.getUriWithParams(FILES, Map.of("name", "b")), String.class)
                .getBody().contains("a.txt"));

        assertTrue(t.postForObject("data/files/c.json", Map.of("k", "v"), String.class).getBody().contains("c.json"));
        assertEquals("{\"k\":\"v\"}", Files.readString(dir.resolve("files/c.json")));
        assertArrayEquals("alpha".getBytes(), t.downloadObject("data/files/a.txt", byte[].class).getBody());

        t.closeNBISession();
        assertFalse(t.isSessionEnabled());
        assertThrows(HttpClientErrorException.class, () -> t.getForObject(FILES, String.class));
    }

    @Test
    void getUriWithParamsAndWrongPassword() {
        assertEquals("a/b?x=1", WspRestTemplate.getUriWithParams("a/b", Map.of("x", "1")));
        assertEquals("a/b", WspRestTemplate.getUriWithParams("a/b", null));
        assertThrows(HttpClientErrorException.Unauthorized.class, () -> new WspRestTemplate().setWsNocServer(auth("wrong")));
    }
}
