/*
 * Shows a small undecorated frame, centred on screen, with an indeterminate progress bar as soon
 * as it is constructed. The frame is not kept in a field, so nothing here can hide or close it. In
 * headless mode the constructor returns before creating any Swing component, and setToolTip then
 * does nothing.
 */
package ch.abacus.abaclient.lib.view;

import ch.abacus.abaclient.lib.ViewHelper;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nullable;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JProgressBar;

/**
 * A small frame with an indeterminate progress bar, shown at once. It stays until the program exits.
 * Without a display (headless) nothing is shown.
 */
public class AbaClientProgressFrame {

    private static final Logger LOG = Logger.getLogger(AbaClientProgressFrame.class.getSimpleName());

    @Nullable
    private JProgressBar mProgressBar;

    public AbaClientProgressFrame() {
        if (GraphicsEnvironment.isHeadless()) {
            LOG.log(Level.INFO, "Headless: no progress frame");
            return;
        }
        mProgressBar = new JProgressBar();
        mProgressBar.setIndeterminate(true);
        mProgressBar.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JFrame frame = new JFrame("AbaClient");
        // No title bar, so the user cannot close or move it.
        frame.setUndecorated(true);
        frame.setContentPane(mProgressBar);
        Dimension size = new Dimension(300, 40);
        frame.setSize(size);
        ViewTools.moveFrameToMiddle(frame, size);
        ViewHelper.setIconToFrame(frame);
        frame.setVisible(true);
    }

    public void setToolTip(String toolTip) {
        // Null only in headless mode, where the tool tip is silently ignored.
        if (mProgressBar != null) {
            mProgressBar.setToolTipText(toolTip);
        }
    }
}
