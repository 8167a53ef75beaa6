// Stand-in for the embedded browser engine's Swing view. It renders nothing: it shows the text of
// the page that its browser loaded last.
package com.teamdev.jxbrowser.view.swing;

import com.teamdev.jxbrowser.browser.Browser;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public final class BrowserView extends JScrollPane {

    private final JTextArea mPage;

    private BrowserView(JTextArea page) {
        super(page);
        mPage = page;
        page.setEditable(false);
    }

    public static BrowserView newInstance(Browser browser) {
        BrowserView view = new BrowserView(new JTextArea());
        browser.setPageListener(text -> SwingUtilities.invokeLater(() -> {
            view.mPage.setText(text);
            view.mPage.setCaretPosition(0);
        }));
        return view;
    }
}
