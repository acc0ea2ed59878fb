/*
 * Contract by which a tool exposes, labels and sets a shortcut on its menu item.
 */
package com.velnevo.opal.tools;

import javax.swing.JMenuItem;

public interface ToolInterface {
  public JMenuItem getMenu();
  
  public void setMenu(JMenuItem jmi);

  public void setAccelerator();

  public void setName();
}
