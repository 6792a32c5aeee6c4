/*
 * Serves one client connection on its own thread: the first line is a password, checked by its
 * SHA-1 hex digest against the loader's, and the second line is a command with arguments, which
 * dispatch hands to the shared loader_2. Upload commands then read exactly the announced number of
 * raw bytes from the same stream, and install chains the loader's backup, unpack and install
 * steps. Whatever happens, including an exception, the client gets one reply line and the socket
 * is closed.
 */
package loader.process;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.HexFormat;

import loader.loader_2;

// serves one client's request: password line, command line, the bytes of an upload

public class processRequest extends Thread {

    loader_2 loader;
    Socket client;

    /**
     * The thread starts as soon as the object is built; both fields are set before start() so run
     * sees them.
     */
    public processRequest(loader_2 loader, Socket client) {
        this.loader = loader;
        this.client = client;
        start();
    }

    public void run() {
        String rvalue;
        try {
            DataInputStream in = new DataInputStream(
                                     new BufferedInputStream(client.getInputStream()));
            PrintStream out = new PrintStream(client.getOutputStream(), true);
            try {
                // If the client closes before sending a line, readLine gives null and the
                // resulting exception's text becomes the reply.
                byte[] digest = MessageDigest.getInstance("SHA-1").digest(in.readLine().getBytes());
                if ( !HexFormat.of().formatHex(digest).equals(loader.getPasswordDigest()) ) {
                    rvalue = "Access denied";
                }
                else {
                    // The loader keeps per-request state set through its setters, such as the
                    // command and war file name, so requests from different clients are run on it
                    // one at a time.
                    synchronized (loader) {
                        rvalue = dispatch(in);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                rvalue = e.toString();
            }
            out.println(rvalue);
            client.close();
        }
        catch (IOException ioe) {
            System.out.println(ioe.toString());
        }
    } // run()

    private String dispatch(DataInputStream in) throws IOException {
        String rvalue;
        String[] args = loader.tokenize(in.readLine());
        loader.setCommand(args[0]);
        String command = loader.getCommand();
        // A command with no argument gets an empty name; the upload commands also need the byte
        // count as the third token, and a missing one throws, which run turns into the reply.
        String name = args.length > 1 ? args[1] : "";
        
        if ( command.equalsIgnoreCase("list") ) {
            rvalue = loader.tomcatManagerAction("list");
        }
        else if ( command.equalsIgnoreCase("deploy") ) {
            upload(in, loader.getWebApplicationDir(), name + ".war", args[2]);
            rvalue = install(name);
        }
        else if ( command.equalsIgnoreCase("create") ) {
            loader.setWarFile(name);
            rvalue = loader.copydummy() ? install(name) : "Create - Failed";
        }
        else if ( command.equalsIgnoreCase("remove") ) {
            loader.setWarFile(name);
            // The reply is the manager's answer only; the results of backup and removeArchive are
            // not reported.
            rvalue = loader.tomcatRemoveArchive(name);
            loader.backup();
            loader.setWarFile(name + ".war");
            loader.removeArchive();
        }
        else if ( command.equalsIgnoreCase("listlib") ) {
            rvalue = loader.listCommonLib();
        }
        else if ( command.equalsIgnoreCase("listclasses") ) {
            rvalue = loader.listCommonClasses();
        }
        else if ( command.equalsIgnoreCase("putlib") ) {
            rvalue = upload(in, loader.getCommonLibPath(), name, args[2]);
        }
        else if ( command.equalsIgnoreCase("putclass") ) {
            rvalue = upload(in, loader.getCommonClassesPath(), name, args[2]);
        }
        else if ( command.equalsIgnoreCase("dellib") ) {
            loader.setCommonLib(name);
            rvalue = loader.deleteCommonLib();
        }
        else if ( command.equalsIgnoreCase("delclass") ) {
            loader.setCommonClass(name);
            rvalue = loader.deleteCommonClass();
        }
        else if ( command.equalsIgnoreCase("getxml") ) {
            rvalue = loader.getServerXml();
        }
        else if ( command.equalsIgnoreCase("putxml") ) {
            loader.backupServerXml();
            // The backup is taken before the upload so the previous content survives; the file
            // written is that path joined with the base name the client sends.
            rvalue = upload(in, loader.getServerXmlPath(), name, args[2]);
        }
        else {
            // start, stop, reload and any other word go to Tomcat's manager
            loader.setWarFile(name);
            rvalue = loader.tomcatManagerAction(command);
        }
        return rvalue;
    }

    // take an older copy out of Tomcat, unpack the war into its folder and install that

    private String install(String name) {
        String rvalue = "Install - Failed";
        loader.setWarFile(name);
        // Removing any older copy first lets a second deploy of the same name succeed; its result
        // is ignored so a first install, with nothing to remove, still goes on.
        loader.tomcatRemoveArchive(name);
        // The && chain stops at the first failing step and the reply stays "Install - Failed"; a
        // one-byte upload, for example, is not a war and never reaches installArchive.
        if ( loader.backup() && loader.createdir() && loader.copywar() && loader.unwar() ) {
            rvalue = loader.installArchive(name);
        }
        return rvalue;
    }

    // write exactly size bytes of the request into dir

    private String upload(DataInputStream in, String dir, String name, String size) throws IOException {
        // The size is the third token of the command line: a non-number or negative value throws,
        // and readFully blocks until that many bytes arrive or throws at end of stream. The whole
        // upload is held in memory.
        byte[] data = new byte[Integer.parseInt(size)];
        in.readFully(data);
        // getName drops any directory part, so x/new.jar is written as new.jar inside dir; an
        // existing file of that name is overwritten.
        FileOutputStream file = new FileOutputStream(dir + File.separator + new File(name).getName());
        file.write(data);
        file.close();
        return "Upload - Ok";
    }
}
