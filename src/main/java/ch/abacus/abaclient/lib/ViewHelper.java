/*
 * Gives frames the program icon, loaded from a resource in this class's package.
 */
package ch.abacus.abaclient.lib;

import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.swing.ImageIcon;
import javax.swing.JFrame;

public class ViewHelper {

    private static final Logger LOG = Logger.getLogger(ViewHelper.class.getSimpleName());

    private ViewHelper() {
    }

    /**
     * Sets the program icon (resource abaclient.png beside this class) to the frame.
     */
    public static void setIconToFrame(@Nonnull JFrame frame) {
        URL icon = ViewHelper.class.getResource("abaclient.png");
        // A missing resource is only logged, and the frame keeps its default icon.
        if (icon == null) {
            LOG.log(Level.WARNING, "Icon abaclient.png not found");
            return;
        }
        frame.setIconImage(new ImageIcon(icon).getImage());
    }
}
