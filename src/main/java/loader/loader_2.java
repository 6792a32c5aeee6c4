/*
 * Runs an SSL listener that hands each accepted connection to a processRequest, and offers that
 * handler operations for managing web applications on a local Tomcat. Settings come from a
 * resource bundle loaded once in a static block, then copied into instance fields when the object
 * is built. File work on archives, directories and server config runs external commands (mv, rm,
 * mkdir, cp, jar) and waits for their exit codes. Manager actions are HTTP GETs to the loopback
 * address with basic authorization. Callers set warFile, commonLibFile or commonClassFile through
 * setters before calling the operations that read them; most of those operations are synchronized
 * on this instance.
 */
package loader;

import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.ModuleException;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import loader.process.processRequest;
import loader.util.StreamGobbler;

public class loader_2 { 

    /**
     * Keystore file path, opened with FileInputStream in getServer and so resolved against the
     * process working directory.
     */
    static String keystore = "LicenseKey"; 
    /**
     * Opens the keystore in getServer; keypassword below is passed separately to the
     * KeyManagerFactory to recover the private key.
     */
    static char[] keystorepass = "KEYSTORE_PASSWORD".toCharArray(); 
    static char[] keypassword = "KEYSTORE_PASSWORD".toCharArray(); 
    /**
     * Replaces every newline in the manager list and in getServerXml output, so multi-line text
     * comes back as a single line.
     */
    private char nextLine = '|';
    
    /**
     * Filled by the static block, which runs before any instance field initializer reads it.
     */
    static ResourceBundle config;
    /**
     * Manager path prefix used to build every Tomcat request URI; run() resets it from
     * tomcatVersion before any connection is accepted.
     */
    private String TomcatBase = "/manager/html";
    
    // Configuration parameters
    
    String password = config.getString("password");
    /**
     * Each getString throws MissingResourceException if its key is absent, so a missing setting
     * makes construction fail rather than leaving a null field.
     */
    String tomcatAdmin = config.getString("tomcatAdmin");
    String tomcatRealm = config.getString("tomcatRealm");
    String tomcatPassword = config.getString("tomcatPassword");
    String tomcatVersion = config.getString("tomcatVersion");
    /**
     * Both lists are split on whitespace by tokenize; canDeleteJar and canDeleteClass check
     * requested names against them.
     */
    String protectedJar[] = tokenize(config.getString("protectedLibs"));
    String protectedClass[] = tokenize(config.getString("protectedClasses"));
    String loaderHome = config.getString("loaderHome");
    String webappsDir = config.getString("webappsDir");
    String commonLib = config.getString("commonLibsDir");
    String commonClasses = config.getString("commonClassesDir");
    String logDir = config.getString("logDir");
    String resourceFactory = config.getString("resourceFactory");
    
    /**
     * Integer.parseInt throws NumberFormatException on a non-numeric value, so a bad port also
     * makes construction fail.
     */
    int port = Integer.parseInt(config.getString("port"));
    int tomcatPort = Integer.parseInt(config.getString("tomcatPort"));
    
    String fs = System.getProperty("file.separator");
    /**
     * Every manager request goes to this loopback address, so Tomcat must run on the same host.
     */
    String domain = "127.0.0.1";
    /**
     * Instance initializers run in textual order, so webappsDir is already set when it is copied
     * here.
     */
    String installPath = webappsDir;
    /**
     * These hold per-request state written by the setters and read by the file and manager
     * operations, so a setter must run before the operation that uses its value.
     */
    String command;
    String warFile;
    String commonLibFile;
    String commonClassFile;
    
    static {
        try {
            // A missing bundle ends the process with status 1, because every instance field
            // initializer depends on config.
            config = ResourceBundle.getBundle("conf.server", 
                          Locale.getDefault());
        } catch (MissingResourceException mre) {
            System.err.println(mre.toString());
            System.exit(1);
        } 
    }


    /**
     * Loads the JKS keystore, builds SunX509 key managers from it, and creates an SSL server
     * socket on the configured port; any failure propagates to run(), which then stops.
     */
    public ServerSocket getServer() throws Exception { 
    
        KeyStore ks = KeyStore.getInstance("JKS"); 
        ks.load(new FileInputStream(keystore), keystorepass); 
        KeyManagerFactory kmf =  KeyManagerFactory.getInstance("SunX509"); 
        kmf.init(ks, keypassword); 
        SSLContext sslcontext = SSLContext.getInstance("SSLv3"); 
        // Null trust managers and a null random source make SSLContext use its default trust
        // managers and SecureRandom.
        sslcontext.init(kmf.getKeyManagers(), null, null); 
        ServerSocketFactory ssf = sslcontext.getServerSocketFactory(); 
        SSLServerSocket serversocket =
          (SSLServerSocket) ssf.createServerSocket(port); 
        return serversocket; 
    }
        
    /**
     * Picks the manager prefix from tomcatVersion, where "4" gives "/manager" and any other value
     * gives "/manager/html", prints the settings, then serves connections until an exception
     * occurs.
     */
    public void run() {
        if ( tomcatVersion.equalsIgnoreCase("4") ) {
            TomcatBase = "/manager";
        }
        else if ( tomcatVersion.equalsIgnoreCase("5") ) {
            TomcatBase = "/manager/html";
        }
        else {
            // default
            TomcatBase = "/manager/html";
        }
        displayConfig();
        try { 
            ServerSocket listen = getServer();
            // The loop never waits for a handler; each accepted socket goes straight to a new
            // processRequest built with this instance, so handlers share its state.
            while (true) {
                Socket client = listen.accept();
                new processRequest(this, client);
            } // endwhile
        } catch (Exception e) {
            System.out.println(e.toString());
        } // end try
    } // run()
    
    public static void main(String[] args) {
        new loader_2().run();
    }
    
    /**
     * Splits on whitespace: "a.jar  b.jar" gives {"a.jar", "b.jar"}, and an empty or blank string
     * gives a zero-length array.
     */
    public String[] tokenize(String s) {
        StringTokenizer tokenString = new StringTokenizer(s);
        String[] returnValue = new String[tokenString.countTokens()];
        int i = 0;
        while (tokenString.hasMoreTokens()) {
            returnValue[i++] = tokenString.nextToken();
        }
        return returnValue;
    }
    
    /**
     * Resolves both paths with getCanonicalPath, so ".." and symbolic links are followed before
     * the prefix test.
     */
    private static boolean isWithin(String base, File file) {
        try {
            String dir = new File(base).getCanonicalPath();
            // The trailing separator stops a sibling from matching by prefix: with base
            // "/srv/webapps", "/srv/webapps2/x" does not start with "/srv/webapps/" and is
            // rejected.
            if (!dir.endsWith(File.separator)) {
                dir += File.separator;
            }
            return file.getCanonicalPath().startsWith(dir);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside the base, so the calling operation
            // refuses it.
            return false;
        }
    }
    
    // true when both names reach the same file of the folder base
    
    private static boolean isSameFile(String base, String name, String other) {
        // The comparison ignores case, so "servlet.jar" and "./SERVLET.JAR" under the same base
        // count as the same file.
        try {
            return new File(base + File.separator + name).getCanonicalPath().equalsIgnoreCase(
                       new File(base + File.separator + other).getCanonicalPath());
        } catch (IOException e) {
            // An unresolvable path counts as a match, so the delete checks treat the file as
            // protected and refuse it.
            return true;
        }
    }
    
    /**
     * Stores the command for later reads through getCommand; nothing else in this class reads it.
     */
    public void setCommand(String cmd) {
        command = cmd;
    }
    
    public String getCommonClassesPath() {
        return commonClasses;
    }
        
    public String getCommand() {
        return command;
    }
    
    public String getWebApplicationDir() {
        return webappsDir;
    }
    
    public void setWarFile(String war) {
        warFile = war;
    }
    
    public String getWarFile() {
        return warFile;
    }
    
    public String getCommonLibPath() {
        return commonLib;
    }
    
    public void setCommonLib(String jarFile) {
        commonLibFile = jarFile;
    }
    
    public void setCommonClass(String classFile) {
        commonClassFile = classFile;
    }
    
    /**
     * Moves webappsDir/warFile into logDir under a name with a timestamp suffix. It returns true
     * when the move exits 0 or when there was nothing to move.
     */
    public synchronized boolean backup()
    {
        boolean rvalue = false;
        
        File target = new File(webappsDir + fs + warFile);
        // Timestamp.toString gives "date hh:mm:ss.fraction"; the next line turns the space into
        // '_' and each ':' into '-' and adds a leading '.', so the suffix holds no spaces or
        // colons.
        String timestamp = new Timestamp(Calendar.getInstance().getTimeInMillis()).toString();
        
        timestamp = '.' + timestamp.replace(' ', '_').replace(':', '-');
        
        File backupdir = new File(logDir + fs + warFile + timestamp );
        // Both the source and the destination must resolve inside their own base directories
        // before any command runs.
        if ( !isWithin(webappsDir, target) || !isWithin(logDir, backupdir) ) {
            System.out.println(target.toString() + " is not inside " + webappsDir);
            return false;
        }
        
        if ( target.exists() ) {
        
            // A non-null environment array replaces the JVM's environment, so the child sees only
            // this one variable.
            String[] envp = new String[1];
            envp[0] = "dummy=dummy";
            File workDir = new File(webappsDir);
            
            String[] execArgs = {"mv", target.toString(), backupdir.toString()};
            
            try {
                Runtime rt = Runtime.getRuntime();
                Process proc = rt.exec(execArgs, envp, workDir);
                
                // Drive process I/O streams
            
                StreamGobbler errorGobbler = 
                    new StreamGobbler(proc.getErrorStream(), "ERROR");
                            
                StreamGobbler outputGobbler = 
                    new StreamGobbler(proc.getInputStream(), "OUTPUT");
                // Both gobblers are started before waitFor, so the child's output and error
                // streams are taken care of while it runs.
                errorGobbler.start();
                outputGobbler.start();
                
                int exit = proc.waitFor();
                
                System.out.println(warFile + " was moved to logs directory." + " [exit value = " + exit + "]");
                
                // Only exit code 0 counts as success; a non-zero code still reaches the log line
                // above.
                rvalue = exit == 0;
                
            }
            catch (Throwable t)
            {
                rvalue = false;
                t.printStackTrace();
            }
        }
        else {
            System.out.println(target.toString() + " does not exist");
            // An absent archive counts as already backed up, so a first deployment can go on.
            rvalue = true;
        }
        return rvalue;
    }

    
    // delete a war file
    
    public synchronized boolean removeArchive()
    {
        // Runs rm on webappsDir/warFile after checking that the path stays inside webappsDir. It
        // returns true when rm exits 0 or when the file is already absent.
        boolean rvalue = false;
        
        String[] envp = new String[1];
        envp[0] = "dummy=dummy";
        File workDir = new File(webappsDir);
        
        File file = new File(webappsDir + fs + warFile);
        
        // The rm argument is an absolute path, so the result does not depend on workDir.
        String[] execArgs = {"rm", webappsDir + fs + warFile};
        if ( !isWithin(webappsDir, file) ) {
            System.out.println(file.toString() + " is not inside " + webappsDir);
            return false;
        }
        
        if ( file.exists() ) {
            try {
                Runtime rt = Runtime.getRuntime();
                Process proc = rt.exec(execArgs, envp, workDir);
                
                // Drive process I/O streams
            
                StreamGobbler errorGobbler = 
                    new StreamGobbler(proc.getErrorStream(), "ERROR");
                            
                StreamGobbler outputGobbler = 
                    new StreamGobbler(proc.getInputStream(), "OUTPUT");
                errorGobbler.start();
                outputGobbler.start();
                
                int exit = proc.waitFor();
                
                System.out.println(warFile + " was deleted." + " [exit value = " + exit + "]");
                
                rvalue = exit == 0;
            }
            catch (Throwable t)
            {
                rvalue = false;
                t.printStackTrace();
            }
        }
        else {
            System.out.println(file.toString() + " does not exist");
            rvalue = true;
        }
        return rvalue;
    }
    
    
    // make a directory named after the war file
    
    public synchronized boolean createdir() {
        // Runs mkdir with the relative name warFile in webappsDir. There is no existence check, so
        // when mkdir exits non-zero, for example because the directory already exists, the method
        // returns false.
        boolean rvalue = false;
        String[] execArgs = {"mkdir", warFile};
        if ( !isWithin(webappsDir, new File(webappsDir + fs + warFile)) ) {
            System.out.println(webappsDir + fs + warFile + " is not inside " + webappsDir);
            return false;
        }
        String[] envp = new String[1];
        envp[0] = "dummy=dummy";
        File workDir = new File(webappsDir);
        try {
            Runtime rt = Runtime.getRuntime();
            Process proc = rt.exec(execArgs, envp, workDir);
            
            // Drive process I/O streams
        
            StreamGobbler errorGobbler = 
                new StreamGobbler(proc.getErrorStream(), "ERROR");
                        
            StreamGobbler outputGobbler = 
                new StreamGobbler(proc.getInputStream(), "OUTPUT");
            errorGobbler.start();
            outputGobbler.start();
            
            int exit = proc.waitFor();
            
            System.out.println(warFile + " directory was created." + " [exit value = " + exit + "]");
            
            rvalue = exit == 0;
        }
        catch (Throwable t)
        {
            rvalue = false;
            t.printStackTrace();
        }
        return rvalue;
    }
    
    // copy war file over
    
    public synchronized boolean copywar() {
        // Copies webappsDir/warFile.war into webappsDir/warFile; if that is the directory made by
        // createdir, the copy lands inside it as warFile.war. A missing source archive returns
        // false.
        boolean rvalue = false;

        String[] execArgs = {"cp", webappsDir + fs + warFile + ".war", webappsDir + fs + warFile};
        String[] envp = new String[1];
        envp[0] = "dummy=dummy";
        File file = new File (webappsDir + fs + warFile + ".war");
        if ( !isWithin(webappsDir, file) || !isWithin(webappsDir, new File(webappsDir + fs + warFile)) ) {
            System.out.println(file.toString() + " is not inside " + webappsDir);
            return false;
        }
        File workDir = new File(webappsDir);
        if ( file.exists() ) {
            
            try {
                Runtime rt = Runtime.getRuntime();
                Process proc = rt.exec(execArgs, envp, workDir);
                
                // Drive process I/O streams
            
                StreamGobbler errorGobbler = 
                    new StreamGobbler(proc.getErrorStream(), "ERROR");
                            
                StreamGobbler outputGobbler = 
                    new StreamGobbler(proc.getInputStream(), "OUTPUT");
                errorGobbler.start();
                outputGobbler.start();
                
                int exit = proc.waitFor();
                
                System.out.println(warFile + " was copied." + " [exit value = " + exit + "]");
                
                rvalue = exit == 0;
            }
            catch (Throwable t)
            {
                rvalue = false;
                t.printStackTrace();
            }
            
        }
        else {
            System.out.println(file.toString() + " does not exist");
            rvalue = false;
        }
        return rvalue;
    }
    

    // unwar war file for existing archives
    
    public synchronized boolean unwar()
    {
        // Extracts warFile.war with "jar xf" inside webappsDir/warFile. The file it checks for is
        // the copy that copywar places in the directory createdir makes, so those two must have
        // run first.
        boolean rvalue = false;
        
        String[] execArgs = {"jar", "xf", warFile + ".war"};
        String[] envp = new String[1];
        envp[0] = "dummy=dummy";
        // The working directory is the application directory, so jar writes the extracted entries
        // there.
        File workDir = new File(webappsDir + fs + warFile);
        File file = new File(webappsDir + fs + warFile + fs + warFile + ".war");
        if ( !isWithin(webappsDir, workDir) || !isWithin(webappsDir, file) ) {
            System.out.println(file.toString() + " is not inside " + webappsDir);
            return false;
        }
        if ( file.exists() ) {
        
            try {
                Runtime rt = Runtime.getRuntime();
                Process proc = rt.exec(execArgs, envp, workDir);
                
                // Drive process I/O streams
            
                StreamGobbler errorGobbler = 
                    new StreamGobbler(proc.getErrorStream(), "ERROR");
                            
                StreamGobbler outputGobbler = 
                    new StreamGobbler(proc.getInputStream(), "OUTPUT");
                errorGobbler.start();
                outputGobbler.start();
                
                int exit = proc.waitFor();
                
                System.out.println(warFile + " file was refreshed. exit value = " + exit + "]");
                
                rvalue = exit == 0;
            }
            catch (Throwable t)
            {
                rvalue = false;
                t.printStackTrace();
            }
        }
        else {
            System.out.println(file.toString() + " does not exist");
            rvalue = false;
        }
        return rvalue;
    }
    
    
    // copy dummy as warfile
    
    public synchronized boolean copydummy() {
        // Copies loaderHome/templates/dummy.war to webappsDir/warFile.war. Only the destination is
        // checked against webappsDir, and the source is not checked for existence; a failed cp
        // shows up as a non-zero exit and a false result.
        String dummyHome = "/templates";
        boolean rvalue = false;

        // Only printed after the command finishes; the copy itself runs from execArgs, without a
        // shell.
        String execStr = "cp " + loaderHome + dummyHome + fs + "dummy.war " + webappsDir
        						            + fs + warFile + ".war";
        String[] execArgs = {"cp", loaderHome + dummyHome + fs + "dummy.war", webappsDir + fs + warFile + ".war"};
        if ( !isWithin(webappsDir, new File(webappsDir + fs + warFile + ".war")) ) {
            System.out.println(webappsDir + fs + warFile + ".war" + " is not inside " + webappsDir);
            return false;
        }
        String[] envp = new String[1];
        envp[0] = "dummy=dummy";
        File workDir = new File(webappsDir);
        
        try {
            Runtime rt = Runtime.getRuntime();
            Process proc = rt.exec(execArgs, envp, workDir);
            
            // Drive process I/O streams
        
            StreamGobbler errorGobbler = 
                new StreamGobbler(proc.getErrorStream(), "ERROR");
                        
            StreamGobbler outputGobbler = 
                new StreamGobbler(proc.getInputStream(), "OUTPUT");
            errorGobbler.start();
            outputGobbler.start();
            
            int exit = proc.waitFor();
            
            System.out.println(execStr);
            System.out.println(warFile + " was copied." + " [exit value = " + exit + "]");
            
            rvalue = exit == 0;
        }
        catch (Throwable t)
        {
            rvalue = false;
            t.printStackTrace();
        }
        
        return rvalue;
    }

    
    /**
     * Asks the Tomcat manager to install an archive from installPath and returns the response
     * body. An IOException or ModuleException is printed and yields "".
     */
    public synchronized String installArchive(String archive) {
        String rvalue = "";
        try {
            HTTPConnection con = new HTTPConnection(domain, tomcatPort);
            con.addBasicAuthorization(tomcatRealm, tomcatAdmin, tomcatPassword);
            con.setAllowUserInteraction(false);
            // With warFile "shop", installPath "/srv/webapps" and archive "shop.war", this gives
            // "/manager/html/install?path=/shop&war=file:/srv/webapps/shop.war". The '/' before
            // archive is literal, not fs.
            String URI = TomcatBase + "/install?path=/" + warFile + "&war=file:" + installPath + '/' + archive;
            System.out.println(URI);
            HTTPResponse rsp = con.Get(URI);
            rvalue = new String(rsp.getData());
            con.stop();
        }
        catch(IOException ioe) {
            System.out.println(ioe.toString());
        }
        catch(ModuleException me) {
            System.out.println(me.toString());
        }

        return rvalue;
    }
    
    /**
     * Undeploys the context named by archive and returns the manager's response body, or "" on an
     * I/O or module error.
     */
    public synchronized String tomcatRemoveArchive(String archive) 
    {
        String rvalue = "";
        try {
            HTTPConnection con = new HTTPConnection(domain, tomcatPort);
            con.addBasicAuthorization(tomcatRealm, tomcatAdmin, tomcatPassword);
            con.setAllowUserInteraction(false);
            // Version "4" uses the remove command; "5" and any other value use undeploy.
            String URI = TomcatBase + "/undeploy?path=/" + archive;
            if ( tomcatVersion.equalsIgnoreCase("4") ) {
                URI = TomcatBase + "/remove?path=/" + archive;
            }
            else if ( tomcatVersion.equalsIgnoreCase("5") ) {
                URI = TomcatBase + "/undeploy?path=/" + archive;
            }
            System.out.println(URI);
            HTTPResponse rsp = con.Get(URI);
            rvalue = new String(rsp.getData());
            con.stop();
        }
        catch(IOException ioe) {
            System.out.println(ioe.toString());
        }
        catch(ModuleException me) {
            System.out.println(me.toString());
        }

        return rvalue;
    }
    
    
    /**
     * Sends a manager command and condenses the result into one string: the reason line on an
     * error status, the list body with '|' for newlines for "list", and "action - Ok" otherwise.
     */
    public synchronized String tomcatManagerAction(String action) {
    
        String rvalue = "";
        
        try {
            // Create and configure the connection
            HTTPConnection con = new HTTPConnection(domain, tomcatPort);
            con.addBasicAuthorization(tomcatRealm, tomcatAdmin, tomcatPassword);
            con.setAllowUserInteraction(false);
            
            // send the request to Tomcat Manager
            HTTPResponse rsp;
            // Only "list", in any case, is sent without a path; every other action targets the
            // context named by warFile, for example "stop" gives TomcatBase + "/stop?path=/shop".
            if ( action.equalsIgnoreCase("list") ) {
                rsp = con.Get(TomcatBase + '/' + action);
                System.out.println(TomcatBase + '/' + action);
            }
            else {
                rsp = con.Get(TomcatBase + '/' + action + "?path=/" + warFile);
                System.out.println(TomcatBase + '/' + action + "?path=/" + warFile);
            }
            
            
            
            // Any status of 300 or higher, redirects included, is reported as an error using only
            // the reason line.
            if (rsp.getStatusCode() >= 300) {
                String response = rsp.getReasonLine();
                System.out.println("Received Error: " + response);
                rvalue = response;
            }
            else {
                if ( action.equalsIgnoreCase("list")) {
                    String list = new String(rsp.getData());
                    System.out.println("OK - Listing current web applications");
                    rvalue = list.replace('\n', this.nextLine);
                }
                else {
                    rvalue = action + " - Ok" ;
                }
            } 
        }
        catch(IOException ioe) {
            System.out.println(ioe.toString());
            // On failure the exception text becomes the return value, so the caller gets a message
            // instead of an empty string.
            rvalue = ioe.toString();
        }
        catch(ModuleException me) {
            System.out.println("Error handling request: " + me.toString());
            rvalue = me.toString();
        }
        
        return rvalue;
    }
    
    /**
     * Joins the directory's entry names, each followed by " | ", so {"a.jar", "b.jar"} gives
     * "a.jar | b.jar | ". A missing or empty directory gives "No files found".
     */
    public String listCommonLib() {
        String rvalue = "No files found";
        File lib = new File(this.commonLib);
        String[] files;
        if ( lib.exists() ) {
            files = lib.list();
            
            if ( files.length > 0 ) {
                rvalue = "";
                for (int i = 0; i < files.length; i++) {
                    rvalue += files[i] + " | " ;
                }
            }
        }
        
        return rvalue;
    }
    
    /**
     * Same output format as listCommonLib, but for the common classes directory.
     */
    public String listCommonClasses() {
        String rvalue = "No files found";
        File lib = new File(this.commonClasses);
        String[] files;
        if ( lib.exists() ) {
            files = lib.list();
            
            if ( files.length > 0 ) {
                rvalue = "";
                for (int i = 0; i < files.length; i++) {
                    rvalue += files[i] + " | " ;
                }
            }
        }
        
        return rvalue;
    }
    
    /**
     * Refuses names that match a protected entry; otherwise moves the file to logDir. "Delete - Ok
     * " is also returned when the file did not exist, because removeSelectedJar reports that case
     * as success.
     */
    public synchronized String deleteCommonLib() {
        String rvalue = "Delete - Ok ";
        
        if ( canDeleteJar(commonLibFile) ) {
            if ( !removeSelectedJar(commonLibFile) ) {
                rvalue = "Delete - Failed";
            }
        } else {
            rvalue = "Not allowed to delete Jar file";
        }
        
        return rvalue;
    }
    
    /**
     * Same flow as deleteCommonLib, but for the common classes directory and the protected class
     * list.
     */
    public synchronized String deleteCommonClass() {
        String rvalue = "Delete - Ok ";
        
        if ( canDeleteClass(commonClassFile) ) {
            if ( !removeSelectedClass(commonClassFile) ) {
                rvalue = "Delete - Failed";
            }
        } else {
            rvalue = "Not allowed to delete class file";
        }
        
        return rvalue;
    }
    
    /**
     * Checks every protected name without stopping at the first match; one match is enough to
     * forbid. An empty protected list allows every name.
     */
    public boolean canDeleteJar(String jarFile) {
        boolean rvalue = true;
        
        int len = protectedJar.length;
        
        for (int i = 0; i < len; i++) {
            if ( isSameFile(commonLib, protectedJar[i], jarFile) ) {
                rvalue = false;
            }
        }
        return rvalue;
    }
    
    public boolean canDeleteClass(String classFile) {
        boolean rvalue = true;
        
        int len = protectedClass.length;
        
        for (int i = 0; i < len; i++) {
            if ( isSameFile(commonClasses, protectedClass[i], classFile) ) {
                rvalue = false;
            }
        }
        return rvalue;
    }
    
    /**
     * Renames commonLib/selectedFile to logDir/selectedFile.timestamp, so the file is kept rather
     * than removed. Containment is checked for both the source and the un-suffixed logDir name
     * before any rename.
     */
    public synchronized boolean removeSelectedJar(String selectedFile)
    {
        boolean rvalue = false;
        
        File target = new File(commonLib + fs + selectedFile);
        if ( !isWithin(commonLib, target) || !isWithin(logDir, new File(logDir + fs + selectedFile)) ) {
            System.out.println(target.toString() + " is not inside " + commonLib);
            return false;
        }
        String timestamp = new Timestamp(Calendar.getInstance().getTimeInMillis()).toString();
        
        timestamp = '.' + timestamp.replace(' ', '_').replace(':', '-');
        
        File backupdir = new File(logDir + fs + selectedFile + timestamp );
        
        if ( target.exists() ) {
            // renameTo reports failure only as false, for example when logDir is on another file
            // system where a rename cannot move the file.
            if ( target.renameTo(backupdir) ) {
                System.out.println("Backed up : " + target.toString());
                rvalue = true;
            }
            else {
                System.out.println("Backup error : " + target.toString());
                rvalue = false;
            }
        }
        else {
            System.out.println(target.toString() + " does not exist");
            // A file that is already absent counts as removed.
            rvalue = true;
        }
        return rvalue;
    }

    
    // move a class file into the log directory
    
    public synchronized boolean removeSelectedClass(String selectedFile)
    {
        // Same checks, timestamp suffix and rename into logDir as removeSelectedJar, but rooted at
        // commonClasses.
        boolean rvalue = false;
        
        File target = new File(commonClasses + fs + selectedFile);
        if ( !isWithin(commonClasses, target) || !isWithin(logDir, new File(logDir + fs + selectedFile)) ) {
            System.out.println(target.toString() + " is not inside " + commonClasses);
            return false;
        }
        String timestamp = new Timestamp(Calendar.getInstance().getTimeInMillis()).toString();
        
        timestamp = '.' + timestamp.replace(' ', '_').replace(':', '-');
        
        File backupdir = new File(logDir + fs + selectedFile + timestamp );
        
        if ( target.exists() ) {
            if ( target.renameTo(backupdir) ) {
                System.out.println("Backed up : " + target.toString());
                rvalue = true;
            }
            else {
                System.out.println("Backup error : " + target.toString());
                rvalue = false;
            }
        }
        else {
            System.out.println(target.toString() + " does not exist");
            rvalue = true;
        }
        return rvalue;
    }
    
    /**
     * Reads the file at resourceFactory line by line and returns its text. Any IOException message
     * is appended to what was read so far instead of being thrown.
     */
    public synchronized String getServerXml() {
        String rvalue = "";
        String s;
        
        try {
    		DataInputStream in = new DataInputStream(
    		                          new BufferedInputStream(
    		                              new FileInputStream(resourceFactory)));
			try {
				// Each line gets a '\n' back because readLine strips line ends; those are turned
				// into nextLine at the end.
				while ((s = in.readLine()) != null) { 
				    rvalue += s + '\n';
				} 
                try {
                    in.close();
                }
                catch (IOException exc) {
                    rvalue += exc.toString();
                }
            } 
            catch (IOException exc) {
                rvalue += exc.toString();
                in.close();
            }
        } 
        catch (IOException exc) {
            rvalue += exc.toString();
        }
                              
        // Newlines become '|', so a file with lines "a" and "b" is returned as "a|b|".
        rvalue = rvalue.replace('\n', this.nextLine);
        
        return rvalue;
    }
    
    /**
     * Copies resourceFactory to the same path plus a timestamp suffix, made as in backup. A
     * missing file returns true, so there is nothing to back up and the caller may go on.
     */
    public synchronized boolean backupServerXml()
    {
        boolean rvalue = false;
                
        String timestamp = new Timestamp(Calendar.getInstance().getTimeInMillis()).toString();
        
        timestamp = '.' + timestamp.replace(' ', '_').replace(':', '-');
        
        if ( (new File(resourceFactory)).exists() ) {
        
            String execStr = "cp " + resourceFactory + " " + resourceFactory + timestamp;
            // Both paths are absolute resourceFactory values, so the webappsDir working directory
            // does not affect where the copy goes.
            String[] execArgs = {"cp", resourceFactory, resourceFactory + timestamp};
            String[] envp = new String[1];
            envp[0] = "dummy=dummy";
            File workDir = new File(webappsDir);
            
            try {
                Runtime rt = Runtime.getRuntime();
                Process proc = rt.exec(execArgs, envp, workDir);
                
                // Drive process I/O streams
            
                StreamGobbler errorGobbler = 
                    new StreamGobbler(proc.getErrorStream(), "ERROR");
                            
                StreamGobbler outputGobbler = 
                    new StreamGobbler(proc.getInputStream(), "OUTPUT");
                errorGobbler.start();
                outputGobbler.start();
                
                int exit = proc.waitFor();
                
                System.out.println(execStr);
                System.out.println(warFile + " was copied." + " [exit value = " + exit + "]");
                
                rvalue = exit == 0;
            }
            catch (Throwable t)
            {
                rvalue = false;
                t.printStackTrace();
            }
        }
        else {
            System.out.println(resourceFactory + " does not exist");
            rvalue = true;
        }
        return rvalue;
    }
    
    /**
     * Returns everything before the last '/', so "/opt/tomcat/conf/server.xml" gives
     * "/opt/tomcat/conf". A value with no '/' makes lastIndexOf return -1 and substring throw
     * StringIndexOutOfBoundsException.
     */
    public String getServerXmlPath() {
        return resourceFactory.substring(0, resourceFactory.lastIndexOf('/'));
    }
    
    /**
     * Returns the configured "password" value exactly as read from the bundle.
     */
    public String getPasswordDigest() {
        return password;
    }
    
    /**
     * Prints the port, realm, version and directory settings at startup; neither password value is
     * printed.
     */
    public void displayConfig() {
        System.out.println("\nRALE port: " + port);
        System.out.println("Tomcat Realm: " + tomcatRealm);
        System.out.println("Tomcat Version: " + tomcatVersion);
        System.out.println("Loader Home: " + loaderHome);
        System.out.println("Web Application Directory: " + webappsDir);
        System.out.println("Tomcat Common Libraries Directory: " + commonLib);
        System.out.println("Tomcat Common Classes Directory: " + commonClasses);
        System.out.println("Loader Log Directory: " + logDir);
    }
    

}
