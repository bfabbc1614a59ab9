// Stand-in for the dispatcher server (stubs/): not part of the console. Its TLS: a self-signed
// certificate made with the JDK's keytool on first start.
package norvivex.stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The stand-in's key and certificate (CN=localhost, SAN localhost and 127.0.0.1). The key store
 * is kept in the temp directory and reused, so a certificate the console pinned stays valid when
 * the stand-in restarts; delete the file for a new key.
 */
final class StubTls {
    private static final String ALIAS = "stub-server";
    private static final char[] PASSWORD = "stub-server".toCharArray();
    static final Path KEY_STORE = Path.of(System.getProperty("java.io.tmpdir"), "norvivex-stub-server.p12");

    private final KeyStore keyStore;

    StubTls() throws IOException, GeneralSecurityException {
        synchronized (StubTls.class) {
            if (!Files.exists(KEY_STORE)) {
                generate();
            }
        }
        keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(KEY_STORE)) {
            keyStore.load(in, PASSWORD);
        }
    }

    private static void generate() throws IOException {
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", ALIAS,
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost, O=Dispatcher stand-in",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-keystore", KEY_STORE.toString(), "-storetype", "PKCS12",
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                .redirectErrorStream(true)
                .start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (process.waitFor() != 0) {
                Files.deleteIfExists(KEY_STORE);
                throw new IOException("keytool failed: " + output);
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while keytool ran", interrupted);
        }
    }

    SSLContext context() throws GeneralSecurityException {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    X509Certificate certificate() throws GeneralSecurityException {
        return (X509Certificate) keyStore.getCertificate(ALIAS);
    }
}
