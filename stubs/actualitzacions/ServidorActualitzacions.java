package actualitzacions;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN for the update server updates.example, which can't be had here: a small HTTPS server
 * that serves the files of a folder (versions/<app>/versio.json and the APKs it names), 404 for
 * what the folder lacks, the query string ignored. It runs as its own process:
 *   java -cp target/test-classes actualitzacions.ServidorActualitzacions <folder> <keystore.p12> <password>
 * and binds 127.0.0.2:443. The test JVM reaches it as updates.example
 * through -Djdk.net.hosts.file and trusts its certificate through -Djavax.net.ssl.trustStore.
 */
public final class ServidorActualitzacions {

    private ServidorActualitzacions() { }

    public static void main(String[] args) throws Exception {
        File arrel = new File(args[0]).getCanonicalFile();
        char[] clau = args[2].toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) { ks.load(in, clau); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, clau);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer servidor = HttpsServer.create(new InetSocketAddress("127.0.0.2", 443), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(tls));
        servidor.createContext("/", ex -> {
            File f = new File(arrel, ex.getRequestURI().getPath()).getCanonicalFile();
            boolean hiEs = f.isFile() && f.toPath().startsWith(arrel.toPath());
            byte[] cos = hiEs ? Files.readAllBytes(f.toPath()) : new byte[0];
            ex.sendResponseHeaders(hiEs ? 200 : 404, hiEs ? cos.length : -1);
            try (OutputStream out = ex.getResponseBody()) { out.write(cos); }
        });
        servidor.start();
        System.out.println("servint " + arrel);
    }
}
