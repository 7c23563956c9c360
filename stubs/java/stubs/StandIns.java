/*
 * Starts one HTTPS server per JVM on the first free loopback address, maps every listed host to it
 * through the JDK hosts file, and installs a freshly generated key as both server key and default
 * trust.
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the public DNS and TLS path to the product's servers: starts
 * {@link Backend} on port 443 of a loopback address, writes that address for every server host
 * into the file named by {@code -Djdk.net.hosts.file} (set on the JVM command line, before the
 * first name lookup), and makes this JVM trust the backend's self-signed certificate, made with
 * keytool at start. The product's URLs stay as they are. Tests and examples call
 * {@link #start()} once; later calls in the same JVM do nothing.
 */
public final class StandIns {

    /** The hosts the product's URLs and the backend's answers name; each is in the certificate. */
    static final String[] HOSTS = {"dev.playback.example", "hls-meta.example",
            "cdn.playback.example", "license.playback.example", "analytics.playback.example",
            "telemetry.example", "www.player-reports.example"};

    private StandIns() {
    }

    public static synchronized void start() throws Exception {
        // a JVM-wide mark: Robolectric may load this class in more than one class loader
        if (System.getProperty("stubs.address") != null) {
            return;
        }
        String hostsFile = System.getProperty("jdk.net.hosts.file");
        if (hostsFile == null) {
            throw new IllegalStateException("start the JVM with -Djdk.net.hosts.file=<file>");
        }
        File dir = new File(System.getProperty("stubs.dir",
                new File("stubs").isDirectory() ? "stubs" : "../stubs"));
        File keys = Files.createTempDirectory("stubs").toFile();
        keys.deleteOnExit();
        SSLContext tls = tls(new File(keys, "tls.p12"));
        HttpsServer server = bind();
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", new Backend(new File(dir, "content")));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in backend");
            t.setDaemon(true);
            return t;
        }));
        server.start();

        String address = server.getAddress().getAddress().getHostAddress();
        File hosts = new File(hostsFile);
        hosts.getAbsoluteFile().getParentFile().mkdirs();
        Files.writeString(hosts.toPath(), address + " " + String.join(" ", HOSTS) + "\n");
        // From here the default context trusts only this key.
        SSLContext.setDefault(tls);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        System.setProperty("stubs.address", address);
    }

    /** 127.0.0.1 unless another JVM on this machine (another test run) holds its port 443. */
    private static HttpsServer bind() throws Exception {
        for (int i = 1; ; i++) {
            InetAddress address = InetAddress.getByAddress(new byte[] {127, 0, 0, (byte) i});
            try {
                return HttpsServer.create(new InetSocketAddress(address, 443), 0);
            } catch (BindException e) {
                if (i == 254) {
                    throw e;
                }
            }
        }
    }

    /** A fresh key pair whose certificate names every host; the server and this JVM use it. */
    private static SSLContext tls(File file) throws Exception {
        file.deleteOnExit();
        String san = "SAN=dns:" + String.join(",dns:", HOSTS);
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-keystore", file.getPath(), "-storetype", "PKCS12",
                "-storepass", "stand-in", "-alias", "stand-in", "-keyalg", "EC",
                "-dname", "CN=stand-in", "-validity", "2", "-ext", san).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        char[] password = "stand-in".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return tls;
    }
}
