/*
 * Provides shared steps for windows that show a web page in the embedded browser. Subclasses
 * create a Browser with initBrowser, put its BrowserView into a centred frame with
 * createAndShowBrowserFrame, and load a page with showUrl. The GlobalBase passed in is used when
 * closing an exit-on-close frame, to save the settings.
 */
package ch.abacus.abaclient.lib.view;

import ch.abacus.abaclient.lib.GlobalBase;
import ch.abacus.abaclient.lib.ViewHelper;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * Base of the windows that show a web page in the embedded browser.
 */
public abstract class AbstractBrowserView {

    private static final Logger LOG = Logger.getLogger(AbstractBrowserView.class.getSimpleName());

    protected final GlobalBase mGlobalBase;

    protected AbstractBrowserView(@Nonnull GlobalBase globalBase) {
        mGlobalBase = globalBase;
    }

    /**
     * A new browser that keeps its data in the given folder.
     */
    protected Browser initBrowser(@Nonnull String dataDir) throws IOException {
        // dataDir is turned into a Path as given; IOException is declared for the caller to
        // handle.
        return Browser.newInstance(Path.of(dataDir));
    }

    /**
     * Shows the view in a new frame in the middle of the screen. With exitOnClose the frame is the
     * program's only window and closing it saves the settings and ends the program; otherwise closing
     * only disposes it.
     */
    protected JFrame createAndShowBrowserFrame(@Nonnull BrowserView browserView, String title, int width, int height, boolean exitOnClose) {
        JFrame frame = new JFrame(title);
        // Always dispose on close; with exitOnClose, the listener below runs first, because
        // windowClosing fires before the default close operation.
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        if (exitOnClose) {
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent windowEvent) {
                    // Settings are saved before System.exit, because nothing runs after exit here.
                    mGlobalBase.saveAbaClientSettings();
                    System.exit(0);
                }
            });
        }
        frame.setContentPane(browserView);
        frame.setSize(width, height);
        ViewTools.moveFrameToMiddle(frame, new Dimension(width, height));
        ViewHelper.setIconToFrame(frame);
        frame.setVisible(true);
        return frame;
    }

    /**
     * Loads the address into the browser, whose page the view shows.
     */
    protected void showUrl(@Nonnull Browser browser, @Nonnull String url, @Nonnull BrowserView browserView) {
        LOG.log(Level.INFO, "Show " + url);
        // The view asks for focus before loading, so keyboard input goes to the page rather than
        // elsewhere in the window.
        browserView.requestFocusInWindow();
        browser.loadUrl(url);
    }
}
