// Stand-in for the launched client's main class (ch.abacus.ulc.client.CloudLauncher in the jar
// signed_atk_ulc_client.jar): it reports its start and exits, so that a run shows what the client got.
package ch.abacus.ulc.client;

import java.io.File;

public class CloudLauncher {

    /** Deletes the close file (the splash is "closed"), prints the close token and then the arguments, one per line. */
    public static void main(String[] args) {
        String closeFile = System.getProperty("ch.abaclient.closeFile");
        if (closeFile != null) {
            new File(closeFile).delete();
        }
        System.out.println(System.getProperty("ch.abaclient.closeToken"));
        for (String arg : args) {
            System.out.println(arg);
        }
        System.out.flush();
        System.exit(0);
    }
}
