/*
 * Shows a message dialog with one OK button and a read-only JEditorPane. setHTMLMode is optional
 * and switches the pane to HTML, and clicked links then open in the system browser. setTimeout is
 * optional and starts a TimerThread that closes the dialog once the given time has passed. The
 * button and the timer both close the dialog through OkClose. initComponents binds the button to
 * OkClose by its name in the application action map.
 */
package com.velnevo.nextgen;

import com.velnevo.thread.Util;

import java.awt.Desktop;
import java.net.URI;
import java.net.URL;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.log4j.Logger;
import org.jdesktop.application.Action;

/**
 * Simple OK dialog
 */
@SuppressWarnings("ClassWithoutLogger")
public class OkDialog extends javax.swing.JDialog {

static Logger theLogger = Logger.getRootLogger();                                    // Logger
    /**
     * Both values are written by setTimeout and read by every TimerThread this dialog has started.
     */
    private long starttime, timeout;
    /**
     * Construct Generic confirmation dialog
     */
    public OkDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);

        // This must run first because it creates jButton1 and text, which the next lines use.
        initComponents();
        setResizable(false);
        setLocationRelativeTo(parent);
        jButton1.requestFocus();
        // A read-only pane is what lets the HTML editor kit fire hyperlink events, which
        // setHTMLMode depends on.
        text.setEditable(false);
    }

    /**
     * Hyperlink browser
     * @param url the link to open in the system browser
     */
    private void browse(URL url) {
        // Each unsupported case is logged and the link is ignored. Failures while converting the
        // URL or opening the browser are logged only at debug level.
        if (!Desktop.isDesktopSupported()){
            theLogger.error("Desktop is not supported");
            return;
            }

        Desktop desktop = Desktop.getDesktop();

        if (!desktop.isSupported(Desktop.Action.BROWSE)){
            theLogger.error("Browsing is not supported");
            return;
            }

        try{
            URI uri = new URI(url.toString());
            desktop.browse(uri);
        }catch(Exception e){
            theLogger.debug("Browsing error", e);
            }
        }

    /**
     * Set down dialog into HTML mode. You may enter html tags in the message.
     */
    public void setHTMLMode() {
        // Changing the content type installs a new editor kit, so call this before setting the
        // message text.
        text.setContentType("text/html; charset=UTF-8");

        text.addHyperlinkListener(new HyperlinkListener() {
            @Override
            public void hyperlinkUpdate(HyperlinkEvent evt) {
                // Only clicks open a link. Hover enter and exit events are ignored.
                if(evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED){
                    browse(evt.getURL());
                    }
                }
            });
        }

    public void appendMessage(String message) {
        // The new text is the pane's full current text with the message added at the end.
        text.setText(text.getText()+message);
        }

    public void setMessage(String message) {
        text.setText(message);
        }

    public void setRTFMessage(String message) {
        // The markup is rendered only after setHTMLMode has switched the pane to HTML.
        text.setText("<html>"+message+"</html>");
        }

    /**
     * Each call starts another thread but overwrites the shared start time and timeout, so earlier
     * threads also use the newest deadline.
     */
    public void setTimeout(long timeoutms) {
       timeout = timeoutms;
       starttime = System.currentTimeMillis();
       new TimerThread().start();
       }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jButton1 = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        text = new javax.swing.JEditorPane();

        // Closing the window disposes of the dialog, the same result as the OK button.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setName("Form"); // NOI18N

        // The button's action is looked up by the string "OkClose", so renaming that method breaks
        // the binding.
        javax.swing.ActionMap actionMap = org.jdesktop.application.Application.getInstance(com.velnevo.nextgen.NextGenApp.class).getContext().getActionMap(OkDialog.class, this);
        jButton1.setAction(actionMap.get("OkClose")); // NOI18N
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(com.velnevo.nextgen.NextGenApp.class).getContext().getResourceMap(OkDialog.class);
        jButton1.setText(resourceMap.getString("jButton1.text")); // NOI18N
        jButton1.setName("jButton1"); // NOI18N

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        text.setName("text"); // NOI18N
        jScrollPane1.setViewportView(text);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap(276, Short.MAX_VALUE)
                .addComponent(jButton1)
                .addContainerGap())
            .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 333, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 149, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButton1)
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Standalone preview in which closing the dialog exits the JVM.
        java.awt.EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                OkDialog dialog = new OkDialog(new javax.swing.JFrame(), true);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                    @Override
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }

@Action
public void OkClose() {
    // Called both by the button and by TimerThread.
    setVisible(false);
    dispose();
    }


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButton1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JEditorPane text;
    // End of variables declaration//GEN-END:variables

private class TimerThread extends Thread {

    @Override
    public void run() {
        // The deadline is checked between Util.Sleep(2000) pauses, so closing can come up to one
        // pause after the deadline. Because the test is strictly greater than, a timeout of 0
        // still needs elapsed time above zero.
        while (true) {
            long dt = System.currentTimeMillis()-starttime;
            if (dt>timeout) {
                OkClose();
                break;
                }
            Util.Sleep(2000);
            }
        }     

    }
}
