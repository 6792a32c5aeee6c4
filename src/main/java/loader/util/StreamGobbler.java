/*
 * Drains one stream of a child process on its own thread, echoing each line to standard output
 * with type and '>' in front until end of stream, so the child never stalls on a full pipe.
 */
package loader.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

// reads a child process's stream line by line so that the process never blocks

public class StreamGobbler extends Thread {

    InputStream is;
    String type;

    public StreamGobbler(InputStream is, String type) {
        this.is = is;
        this.type = type;
    }

    public void run() {
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = br.readLine()) != null) {
                System.out.println(type + ">" + line);
            }
        }
        catch (IOException ioe) {
            System.out.println(ioe.toString());
        }
    }
}
