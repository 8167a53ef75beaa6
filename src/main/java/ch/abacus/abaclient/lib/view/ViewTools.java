/*
 * Static window-placement helper; the private constructor prevents instances.
 */
package ch.abacus.abaclient.lib.view;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

import javax.annotation.Nonnull;
import javax.swing.JFrame;

public class ViewTools {

    private ViewTools() {
    }

    /**
     * Places a frame of the given size in the middle of the usable screen area.
     */
    public static void moveFrameToMiddle(@Nonnull JFrame frame, @Nonnull Dimension size) {
        Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // The usable area excludes taskbars, and its x and y offsets are added. For a 1920×1040
        // area at (0,0) and a 300×40 frame, the result is (810, 500). A frame larger than the area
        // is placed at the area's edge instead of a negative position.
        frame.setLocation(screen.x + Math.max(0, (screen.width - size.width) / 2), screen.y + Math.max(0, (screen.height - size.height) / 2));
    }
}
