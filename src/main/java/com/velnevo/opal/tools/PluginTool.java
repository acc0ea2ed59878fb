/*
 * Base for menu tools: creates the tool's menu item and routes its clicks to the subclass's
 * actionPerformed.
 */
package com.velnevo.opal.tools;

import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

public abstract class PluginTool implements ActionListener {
  protected JMenuItem jmi;

  public PluginTool() {
    jmi = new JMenuItem();
    jmi.addActionListener(this);
  }
}
