/*
 * Runs SslServerConnection against real loopback sockets and checks the status it writes into the
 * ServerInfoBean. One test serves TLS with a freshly made self-signed certificate that the client
 * refuses, and still expects SERVER_ON, so a reachable TLS server counts as on even when the
 * handshake fails. The other test uses a port that was just freed and expects SERVER_OFF. The
 * certificate comes from the running JDK's keytool, written to a per-test temporary directory.
 */
package norvivex.dc.window.server_checker.connection_tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import norvivex.dc.core.NorvivexDC;
import norvivex.dc.window.server_checker.model.ServerInfoBean;
import norvivex.dc.window.server_checker.model.ServerStatus;

class SslServerConnectionTest {

    /**
     * Serves as both the store password and the key password of the generated PKCS12 file.
     */
    private static final char[] PASSWORD = "changeit".toCharArray();

    @BeforeAll
    static void useTemporaryWorkingDirectory() throws IOException {
        // The first WorkingDirectoryManager use in the JVM fixes the working directory, and test
        // classes share the JVM, so only the first one to run chooses it.
        if (NorvivexDC.APPLICATION_CONTEXT.getHomeDir() == null) {
            NorvivexDC.APPLICATION_CONTEXT.setParameters(
                    new String[]{"-hd", Files.createTempDirectory("norvivex-home").toString()});
        }
    }

    @Test
    void aTlsServerWithAnUntrustedCertificateIsOn(@TempDir Path dir) throws Exception {
        SSLContext serverContext = selfSignedServerContext(dir);
        // Port 0 picks a free port; the backlog of 1 suffices for the single client, and binding
        // to loopback keeps the server local.
        try (SSLServerSocket server = (SSLServerSocket) serverContext.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The handshake runs on its own thread because run occupies the test thread until its
            // check is done.
            Thread acceptor = new Thread(() -> {
                try (SSLSocket client = (SSLSocket) server.accept()) {
                    client.startHandshake();
                } catch (IOException refusedByTheClient) {
                    // The client refuses the self-signed certificate.
                }
            });
            acceptor.start();

            ServerInfoBean bean = new ServerInfoBean("127.0.0.1", server.getLocalPort());
            new SslServerConnection(bean).run();

            assertEquals(ServerStatus.SERVER_ON, bean.getStatus());
            // The bounded join keeps a stuck acceptor from hanging the test; try-with-resources
            // then closes the server socket.
            acceptor.join(TimeUnit.SECONDS.toMillis(10));
        }
    }

    @Test
    void aClosedPortIsOff() throws Exception {
        int port;
        // Binding port 0 and closing at once yields a port that was just free, so nothing should
        // be listening when the check connects.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        ServerInfoBean bean = new ServerInfoBean("127.0.0.1", port);
        new SslServerConnection(bean).run();

        assertEquals(ServerStatus.SERVER_OFF, bean.getStatus());
    }

    /** A server context with a new self-signed RSA certificate for 127.0.0.1, made with keytool. */
    private static SSLContext selfSignedServerContext(Path dir) throws Exception {
        File keystore = dir.resolve("server.p12").toFile();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        // keytool's merged output is drained so the process cannot block on a full pipe before it
        // exits.
        try (InputStream output = process.getInputStream()) {
            output.transferTo(java.io.OutputStream.nullOutputStream());
        }
        // A non-zero keytool exit fails here, before a missing keystore could be read.
        assertEquals(0, process.waitFor());

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        // TLSv1.2 is pinned. The null trust managers and random source fall back to the defaults,
        // which matter little for a server that only presents its key.
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }
}
