/*
 * Shows a small window that owns a JdbcServer and lets the user start or stop it on a chosen port,
 * and load jar or zip libraries. Only the start button changes server state, through serverAction,
 * which flips the button icon only after the start or stop succeeds. Closing the window goes
 * through quit. When the frame was opened by main, quit stops the server and exits the JVM;
 * otherwise it only hides the window and the server keeps running. showFrame keeps one shared
 * frame and runs SysMgr.init once, before the first frame is created.
 */
package com.hg.jdbc;

import com.hg.swing.ActionBase;
import com.hg.swing.Dialogs;
import com.hg.swing.ExtensionFilter;
import com.hg.swing.Resource;
import com.hg.swing.StatusBar;
import com.hg.swing.TextField;
import com.hg.util.HgException;
import com.hg.util.LibraryLoader;
import com.hg.util.SysMgr;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Window for starting and stopping the JDBC server
 */
public class JdbcServerFrame extends JFrame {
    public JdbcServer server;

    //true when started from main; closing the window then exits the application
    public boolean bMain = false;
    private JButton addJarButton;
    private JButton startButton;
    private TextField portField;
    /**
     * Creates the JdbcServerFrame
     */
    public JdbcServerFrame() {
        super("JDBC\u670d\u52a1\u56688.0.6");
        this.setIconImage(Resource.getIcon("hgsql").getImage());
        this.setSize(240, 100);
        // Centering depends on the window size, so it must come after setSize.
        center();

        //create the server
        try {
            server = new JdbcServer();
        } catch (HgException ex) {
            showErr(ex);
            // Showing the error and then throwing means no frame is ever built without a server.
            throw new IllegalStateException(ex);
        }

        addJarButton = new JButton(Resource.getIcon("addjar"));
        addJarButton.setToolTipText("\u52a0\u8f7djava\u7a0b\u5e8f\u5e93");
        addJarButton.addActionListener(new ActionBase(this) {

            public void actionPerformed(ActionEvent e) {
                //choose the library files to load
                JFileChooser ff = new JFileChooser();

                ExtensionFilter jarFilter = new ExtensionFilter("jar", "jar\u7a0b\u5e8f\u5305");
                ff.addChoosableFileFilter(jarFilter);
                ff.addChoosableFileFilter(new ExtensionFilter("zip", "zip\u7a0b\u5e8f\u5305"));
                ff.setFileFilter(jarFilter);

                ff.setDialogTitle("\u6253\u5f00");
                // Each selected file is loaded on its own. A failed file is reported and the loop
                // goes on, and the completion message still appears after the loop even if some
                // files failed.
                ff.setMultiSelectionEnabled(true);
                int result = ff.showOpenDialog(null);
                if (result == JFileChooser.APPROVE_OPTION) {
                    File[] fs = ff.getSelectedFiles();
                    for (int i = 0; i < fs.length; i++) {
                        try {
                            //load the library
                            LibraryLoader.load(fs[i].getPath());
                        } catch (Exception e1) {
                            Dialogs.showError(e1);
                        }
                    }
                    JOptionPane.showMessageDialog(null, "\u52a0\u8f7d\u5b8c\u6210");
                }
            }
        });

        startButton = new JButton(Resource.getIcon("start"));
        startButton.addActionListener(new ActionBase(this) {

            public void actionPerformed(ActionEvent e) {
                serverAction();
            }
        });


        // The field starts with the server's current port; serverAction reads it again on every
        // click.
        portField = new TextField(String.valueOf(server.getPort()));

        //layout
        JPanel jp = new JPanel();
        jp.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 100;
        c.gridheight = 1;
        c.gridwidth = 1;
        c.gridx = 0;
        c.gridy = 0;
        //Label
        c.weightx = 10;
        jp.add(new JLabel("  \u670d\u52a1\u7aef\u53e3:"), c);

        //port field
        c.weightx = 80;
        c.gridx = 1;
        jp.add(portField, c);
        //add jar button
        c.weightx = 0;
        c.gridx = 2;
        jp.add(addJarButton, c);

        //start button
        c.gridx = 0;
        c.gridy = 1;
        // Rows 1 and 2 span all three columns, so the start button and status bar run the full
        // width.
        c.gridwidth = 3;
        jp.add(startButton, c);
        
        //status bar
        c.gridx = 0;
        c.gridy = 2;
        c.gridwidth = 3;
        jp.add(new StatusBar(), c);
        
        getContentPane().add(jp, BorderLayout.CENTER);

        // The window does not close by itself; windowClosing sends every close request to quit,
        // which decides whether to exit or hide.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        this.addWindowListener(new WindowListener() {
            public void windowOpened(WindowEvent e) {
            }

            public void windowClosing(WindowEvent e) {
                quit();
            }

            public void windowClosed(WindowEvent e) {
            }

            public void windowIconified(WindowEvent e) {
            }

            public void windowDeiconified(WindowEvent e) {
            }

            public void windowActivated(WindowEvent e) {
            }

            public void windowDeactivated(WindowEvent e) {
            }
        });
    }

    /**
     * Starts the server on the entered port, or stops it when it is running
     */
    public void serverAction() {
        server.getPort();

        int newpport = 0;
        try {
            // The port is parsed even when the click will stop the server. Bad input returns
            // before the server is touched.
            newpport = Integer.parseInt(portField.getText());
        } catch (Exception e) {
            showErr(new Exception("\u670d\u52a1\u7aef\u53e3\u8f93\u5165\u9519\u8bef", e));
            return;
        }

        //toggle the server state
        if (!server.isStart()) {
            try {
                server.start(newpport);
            } catch (HgException ex) {
                showErr(ex);
                return;
            }
            // The icon and tooltip change only after start succeeds, so the button always shows
            // the action the next click will take.
            startButton.setIcon(Resource.getIcon("stop"));
            startButton.setToolTipText("\u505c\u6b62\u670d\u52a1");
        } else {
            try {
                server.stop();
            } catch (HgException ex) {
                showErr(ex);
                return;
            }
            startButton.setIcon(Resource.getIcon("start"));
            startButton.setToolTipText("\u542f\u52a8\u670d\u52a1");
        }

    }

    /**
     * Exits the application after confirmation when started from main, otherwise hides the window
     */
    public void quit() {
        if (bMain) {
            if (JOptionPane.showConfirmDialog(null, "\u786e\u5b9e\u8981\u9000\u51fa\u5417?", "\u9000\u51fa", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                try {
                    if (server.isStart()) {
                        // A failure to stop is shown, but System.exit still runs.
                        server.stop();
                    }
                } catch (Exception ee) {
                    showErr(ee);
                }
                System.exit(0);
            }
        } else {
            // Hiding keeps the server and the shared frame alive, so showFrame can show the same
            // window again.
            this.setVisible(false);
        }
    }
    public static JdbcServerFrame serverFrame;

    /**
     * Shows the shared frame, creating it on first use
     */
    public static void showFrame() {
        if (serverFrame == null) {
            SysMgr.init();
            serverFrame = new JdbcServerFrame();
        }
        serverFrame.setVisible(true);
    }

    /**
     * Runs the frame as a standalone application
     */
    public static void main(String[] args) {
        showFrame();
        // Set after showFrame returns, so only the frame created for main exits the application
        // when closed.
        serverFrame.bMain = true;
    }

    /**
     * Centers the window on the screen
     */
    public void center() {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        this.setLocation((screenSize.width - this.getWidth()) / 2,
                (screenSize.height - this.getHeight()) / 2);
    }

    /**
     * Shows a message dialog
     */
    public void showMsg(String msg) {
        JOptionPane.showMessageDialog(JdbcServerFrame.this, msg);
    }

    public void showErr(Exception e) {
        Dialogs.showError(this, e);
    }
}
