/*
 * Integration tests that build a scratch Tomcat layout under target/run, start the manager stub as
 * a child java process and the loader on a daemon thread in this JVM, then drive every command
 * over TLS and check both the replies and the files left behind. All tests share one loader and
 * one manager table, so each uses its own application or file name and JUnit's order does not
 * matter.
 */
package loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ProcessBuilder.Redirect;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Runs the loader as main does, beside the Tomcat manager stand-in, and talks to it over TLS.

public class LoaderTest {

    /**
     * The assertions look inside these folders, so they must be the directories the loader is set
     * up to use.
     */
    static File run = new File("target/run");
    static File webapps = new File(run, "tomcat/webapps");
    static File lib = new File(run, "tomcat/common/lib");
    static File classes = new File(run, "tomcat/common/classes");
    static File logs = new File(run, "logs");
    static File serverXml = new File(run, "tomcat/conf/server.xml");
    static Process manager;
    static SSLContext tls;

    @BeforeClass
    public static void start() throws Exception {
        String java = System.getProperty("java.home") + "/bin/";
        if ( run.exists() ) {
            // Files.walk lists a folder before its contents; reverse order deletes
            // target/run/logs/x before target/run/logs, so each folder is already empty when
            // deleted.
            try (Stream<Path> old = Files.walk(run.toPath())) {
                old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        for (File dir : new File[] {webapps, lib, classes, logs, serverXml.getParentFile()}) {
            dir.mkdirs();
        }
        // getxml and putxml need a server.xml to read and back up.
        Files.copy(new File("stubs/server.xml").toPath(), serverXml.toPath());
        Redirect log = Redirect.appendTo(new File(run, "setup.log"));
        // The keystore is made once and reused; the client below trusts only the certificate in
        // it, so the loader must serve the key generated here.
        if ( !new File("LicenseKey").exists() ) {
            new ProcessBuilder(java + "keytool", "-genkeypair", "-alias", "loader", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-keystore", "LicenseKey", "-storepass", "KEYSTORE_PASSWORD",
                "-keypass", "KEYSTORE_PASSWORD").redirectErrorStream(true).redirectOutput(log).start().waitFor();
        }
        // The java launcher runs the stub straight from source; the arguments are its port, Basic
        // realm, user and password.
        manager = new ProcessBuilder(java + "java", "stubs/TomcatManager.java", "18080",
            "Tomcat Manager Application", "admin", "admin").redirectErrorStream(true).redirectOutput(log).start();
        // A daemon thread never keeps the JVM alive after the tests, so only the manager process
        // needs stopping.
        Thread loader = new Thread(new loader_2()::run);
        loader.setDaemon(true);
        loader.start();

        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(new FileInputStream("LicenseKey"), "KEYSTORE_PASSWORD".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(ks);
        tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        // Waits until both the stub and the loader accept plain TCP connections, retrying every
        // 100 ms and rethrowing the last failure after 601 tries, about 60 seconds.
        for (int port : new int[] {18080, 19443}) {
            for (int i = 0; ; i++) {
                try (Socket s = new Socket("127.0.0.1", port)) {
                    break;
                } catch (Exception e) {
                    if ( i > 600 ) throw e;
                    Thread.sleep(100);
                }
            }
        }
    }

    @AfterClass
    public static void stop() {
        manager.destroy();
    }

    static String send(String password, String command, byte[] data) throws Exception {
        try (Socket s = tls.getSocketFactory().createSocket("127.0.0.1", 19443)) {
            OutputStream out = s.getOutputStream();
            // The byte count is appended as the third token the upload commands read: a 300-byte
            // war turns "deploy shop" into "deploy shop 300". With no data nothing is appended.
            out.write((password + "\n" + command + (data == null ? "" : " " + data.length) + "\n").getBytes());
            if ( data != null ) {
                out.write(data);
            }
            out.flush();
            return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
        }
    }

    static String send(String command) throws Exception {
        // The other tests assume changeit is the password whose digest the loader accepts.
        return send("changeit", command, null);
    }

    static boolean logged(String name) {
        // Backups turn up in logs under the name followed by a dot, which is how tests check that
        // something was backed up.
        return Stream.of(logs.list()).anyMatch(f -> f.startsWith(name + "."));
    }

    @Test
    public void listAnswersTheManagersListing() throws Exception {
        assertTrue(send("list").startsWith("OK - Listed applications for virtual host localhost|"));
    }

    @Test
    public void wrongPasswordIsDenied() throws Exception {
        // The file proves that the dellib behind the wrong password never ran.
        Files.write(new File(lib, "kept.jar").toPath(), new byte[] {1});
        assertEquals("Access denied", send("wrong", "dellib kept.jar", null));
        assertTrue(new File(lib, "kept.jar").exists());
    }

    @Test
    public void startStopReloadChangeTheState() throws Exception {
        // Its reply is not checked; the assertions that follow fail if create did not install
        // states.
        send("create states");
        assertEquals("stop - Ok", send("stop states"));
        assertTrue(send("list").contains("|/states:stopped:"));
        assertEquals("start - Ok", send("start states"));
        assertTrue(send("list").contains("|/states:running:"));
        assertEquals("reload - Ok", send("reload states"));
    }

    @Test
    public void deployUnpacksAndInstallsAgain() throws Exception {
        ByteArrayOutputStream war = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(war)) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("shop".getBytes());
            zip.putNextEntry(new ZipEntry("WEB-INF/web.xml"));
            zip.write("<web-app/>".getBytes());
        }
        // The first round has nothing to back up, so no log entry; the second must move the first
        // copy to logs and remove it from the manager, which otherwise refuses an existing path.
        for (int i = 0; i < 2; i++) {
            assertEquals("OK - Installed application at context path /shop",
                send("changeit", "deploy shop", war.toByteArray()));
            assertEquals("shop", Files.readString(new File(webapps, "shop/index.html").toPath()));
            assertTrue(new File(webapps, "shop/WEB-INF/web.xml").exists());
            assertEquals(i == 1, logged("shop"));
        }
        assertTrue(send("list").contains("|/shop:running:"));
        // One byte is not a zip, so an install step fails and the manager never hears of broken.
        assertEquals("Install - Failed", send("changeit", "deploy broken", new byte[] {1}));
        assertFalse(send("list").contains("/broken:"));
    }

    @Test
    public void createUnpacksTheTemplate() throws Exception {
        assertEquals("OK - Installed application at context path /hello", send("create hello"));
        assertTrue(new File(webapps, "hello/index.html").exists());
        assertTrue(new File(webapps, "hello/WEB-INF/web.xml").exists());
        assertTrue(send("list").contains("|/hello:running:"));
    }

    @Test
    public void removeUndeploysAndMovesTheFolder() throws Exception {
        send("create gone");
        assertEquals("OK - Undeployed application at context path /gone", send("remove gone"));
        assertFalse(send("list").contains("/gone:"));
        assertFalse(new File(webapps, "gone").exists());
        assertFalse(new File(webapps, "gone.war").exists());
        assertTrue(logged("gone"));
    }

    static void putListDelete(String kind, String list, File dir) throws Exception {
        // The x/ prefix checks that only the base name is kept; kind is lib or class, giving
        // putlib and dellib or putclass and delclass.
        assertEquals("Upload - Ok", send("changeit", "put" + kind + " x/new." + kind, new byte[] {1, 2}));
        assertEquals(2, new File(dir, "new." + kind).length());
        assertTrue(send(list).contains("new." + kind + " | "));
        // The expected delete reply ends with a space.
        assertEquals("Delete - Ok ", send("del" + kind + " new." + kind));
        assertFalse(new File(dir, "new." + kind).exists());
        assertTrue(logged("new." + kind));
    }

    @Test
    public void commonLibPutListDelete() throws Exception {
        putListDelete("lib", "listlib", lib);
    }

    @Test
    public void commonClassesPutListDelete() throws Exception {
        putListDelete("class", "listclasses", classes);
    }

    @Test
    public void serverXmlIsReadAndReplaced() throws Exception {
        String old = Files.readString(serverXml.toPath());
        // A reply is one line, so the loader sends the file with its newlines turned into '|'.
        assertEquals(old.replace('\n', '|'), send("getxml"));
        assertEquals("Upload - Ok", send("changeit", "putxml server.xml", "<Server/>".getBytes()));
        assertEquals("<Server/>", Files.readString(serverXml.toPath()));
        // target/run is wiped at start, so this finds the single copy taken before the upload.
        File[] copies = serverXml.getParentFile().listFiles((d, f) -> f.startsWith("server.xml."));
        assertEquals(old, Files.readString(copies[0].toPath()));
    }

    @Test
    public void protectedNamesAreNotDeleted() throws Exception {
        Files.write(new File(lib, "servlet-api.jar").toPath(), new byte[] {1});
        Files.write(new File(classes, "logging.properties").toPath(), new byte[] {1});
        // Upper case and a ./ prefix must still match the protected names.
        assertEquals("Not allowed to delete Jar file", send("dellib SERVLET-API.JAR"));
        assertEquals("Not allowed to delete class file", send("delclass logging.properties"));
        assertEquals("Not allowed to delete Jar file", send("dellib ./servlet-api.jar"));
        assertEquals("Not allowed to delete class file", send("delclass ./logging.properties"));
        assertTrue(new File(lib, "servlet-api.jar").exists());
        assertTrue(new File(classes, "logging.properties").exists());
    }

    @Test
    public void namesLeavingWebappsAreRefused() throws Exception {
        // A name climbing out of webapps must fail for both create and deploy and leave nothing
        // beside webapps or in the manager.
        assertEquals("Create - Failed", send("create ../outside"));
        assertEquals("Install - Failed", send("changeit", "deploy ../outside", new byte[] {1}));
        assertFalse(Stream.of(webapps.getParentFile().list()).anyMatch(f -> f.startsWith("outside")));
        assertFalse(send("list").contains("outside"));
    }
}
