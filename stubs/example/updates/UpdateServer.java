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
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves a package at https://download.updates.example/download/{@link #apk}'s name (and those {@link #add}
 * makes), on port 443 of a loopback address written to {@code dir/hosts}. A package is a manifest alone
 * (package name and version code), made by aapt and signed by the key in {@code dir/update.p12}, which
 * keytool makes once and which also serves TLS; the example host's app is signed by it too. The run
 * points the name here and trusts the key by JVM settings:
 * {@code -Djdk.net.hosts.file=<dir>/hosts -Djavax.net.ssl.trustStore=<dir>/update.p12
 * -Djavax.net.ssl.trustStorePassword=changeit}.
 */
public final class UpdateServer {
  public static final String PASSWORD = "changeit";
  public final File apk;
  private final File dir;
  private final Map<String, File> served = new ConcurrentHashMap<>();
  private final HttpsServer server;

  public UpdateServer(File dir, String packageName, long versionCode) throws Exception {
    this.dir = dir;
    KeyStore keys = keys(dir, "update");
    apk = add("health-" + versionCode + ".apk", packageName, versionCode, "update");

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
      File file = served.get(exchange.getRequestURI().getPath());
      exchange.sendResponseHeaders(file != null ? 200 : 404, file != null ? file.length() : -1);
      if (file != null) Files.copy(file.toPath(), exchange.getResponseBody());
      exchange.close();
    });
    server.start();
  }

  /** The key in {@code dir/<name>.p12} (alias "update"), which keytool makes the first time. */
  public static KeyStore keys(File dir, String name) throws Exception {
    dir.mkdirs();
    File keystore = new File(dir, name + ".p12");
    if (!keystore.exists()) {
      run(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keystore.getPath(),
          "-storepass", PASSWORD, "-alias", "update", "-keyalg", "RSA", "-validity", "3650",
          "-dname", "CN=download.updates.example", "-ext", "SAN=dns:download.updates.example");
    }
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keystore)) {
      keys.load(in, PASSWORD.toCharArray());
    }
    return keys;
  }

  /** Makes a package signed by the key {@link #keys} names {@code signer} and serves it at /download/{@code name}. */
  public File add(String name, String packageName, long versionCode, String signer) throws Exception {
    KeyStore keys = keys(dir, signer);
    File manifest = new File(dir, "AndroidManifest.xml");
    Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
        + packageName + "\" android:versionCode=\"" + versionCode + "\"><application/></manifest>");
    File unsigned = new File(dir, "unsigned.apk");
    run("aapt", "package", "-f", "-M", manifest.getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk",
        "-F", unsigned.getPath());
    File apk = new File(dir, name);
    PrivateKey key = (PrivateKey) keys.getKey("update", PASSWORD.toCharArray());
    List<X509Certificate> certificates = List.of((X509Certificate) keys.getCertificate("update"));
    new ApkSigner.Builder(List.of(new ApkSigner.SignerConfig.Builder("update", key, certificates).build()))
        .setInputApk(unsigned).setOutputApk(apk).build().sign();
    served.put("/download/" + name, apk);
    return apk;
  }

  public void stop() {
    server.stop(0);
  }

  /**
   * Serves health-2.apk of com.g20.health from target/update-server until stopped:
   * {@code java -cp target/classes:<apksig jar> example.updates.UpdateServer}. Prints, and writes to
   * update.args there, its SHA-256 and size as the settings {@code update.sha} and {@code update.bytes}.
   */
  public static void main(String[] args) throws Exception {
    UpdateServer server = new UpdateServer(new File("target/update-server"), "com.g20.health", 2);
    String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(server.apk.toPath())));
    String settings = "-Dupdate.sha=" + sha + " -Dupdate.bytes=" + server.apk.length();
    Files.writeString(new File(server.dir, "update.args").toPath(), settings);
    System.out.println("serving https://download.updates.example/download/" + server.apk.getName() + " " + settings);
  }

  private static void run(String... command) throws Exception {
    if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
      throw new IllegalStateException(String.join(" ", command));
    }
  }
}
