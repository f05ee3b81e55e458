// Stands in for the update host download.updates.example: an HTTPS server on this machine serving a package built here.
package example.updates;

import com.android.apksig.ApkSigner;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves one package at https://download.updates.example/download/{@link #apk}'s name, on port 443 of
 * a loopback address written to {@code dir/hosts}. The package is a manifest alone (package name and
 * version code), made by aapt and signed by the key in {@code dir/update.p12}, which keytool makes
 * once and which also serves TLS. The run points the name here and trusts the key by JVM settings:
 * {@code -Djdk.net.hosts.file=<dir>/hosts -Djavax.net.ssl.trustStore=<dir>/update.p12
 * -Djavax.net.ssl.trustStorePassword=changeit}.
 */
public final class UpdateServer {
  public static final String PASSWORD = "changeit";
  public final File apk;
  private final HttpsServer server;

  public UpdateServer(File dir, String packageName, long versionCode) throws Exception {
    dir.mkdirs();
    File keystore = new File(dir, "update.p12");
    if (!keystore.exists()) {
      run(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keystore.getPath(),
          "-storepass", PASSWORD, "-alias", "update", "-keyalg", "RSA", "-validity", "3650",
          "-dname", "CN=download.updates.example", "-ext", "SAN=dns:download.updates.example");
    }
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keystore)) {
      keys.load(in, PASSWORD.toCharArray());
    }
    File manifest = new File(dir, "AndroidManifest.xml");
    Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
        + packageName + "\" android:versionCode=\"" + versionCode + "\"><application/></manifest>");
    File unsigned = new File(dir, "unsigned.apk");
    run("aapt", "package", "-f", "-M", manifest.getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk",
        "-F", unsigned.getPath());
    apk = new File(dir, "health-" + versionCode + ".apk");
    PrivateKey key = (PrivateKey) keys.getKey("update", PASSWORD.toCharArray());
    List<X509Certificate> certificates = List.of((X509Certificate) keys.getCertificate("update"));
    new ApkSigner.Builder(List.of(new ApkSigner.SignerConfig.Builder("update", key, certificates).build()))
        .setInputApk(unsigned).setOutputApk(apk).build().sign();

    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, PASSWORD.toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    // A loopback address of this process's own, so that runs side by side each have their port 443.
    long pid = ProcessHandle.current().pid();
    InetAddress address = InetAddress.getByAddress(new byte[] {127, 1, (byte) (pid >> 8), (byte) pid});
    Files.writeString(new File(dir, "hosts").toPath(),
        address.getHostAddress() + " download.updates.example\n127.0.0.1 localhost\n");
    server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", exchange -> {
      boolean found = exchange.getRequestURI().getPath().equals("/download/" + apk.getName());
      exchange.sendResponseHeaders(found ? 200 : 404, found ? apk.length() : -1);
      if (found) Files.copy(apk.toPath(), exchange.getResponseBody());
      exchange.close();
    });
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  private static void run(String... command) throws Exception {
    if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
      throw new IllegalStateException(String.join(" ", command));
    }
  }
}
