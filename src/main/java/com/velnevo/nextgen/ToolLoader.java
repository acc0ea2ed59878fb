/*
 * Creates menu tools by reflection: it loads a class named by root plus a path, builds it with its
 * public no-argument constructor and binds it to a menu item.
 */
package com.velnevo.nextgen;

import com.velnevo.opal.tools.ToolInterface;

import java.lang.reflect.InvocationTargetException;

import javax.swing.ActionMap;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.jdesktop.application.Application;

public class ToolLoader {

	private String root;
	private Application app;
	private JMenu MenuTop;
	private ActionMap actionMap;

	public ToolLoader(String root, Application app, ActionMap actionMap, JMenu menuTop) {
		this.root = root;
		this.app = app;
		this.MenuTop = menuTop;
		this.actionMap = actionMap;
	}

	public ToolInterface loadTool(JMenuItem jmi, String path) {
		ToolInterface ti = null;
		try {
			// root and path are joined with no separator, so root must end with a dot; for
			// example, root tools. and path Grep give tools.Grep. The class must implement
			// ToolInterface, or the cast throws ClassCastException, which none of the handlers
			// below catch.
			ti = (ToolInterface) Class.forName(root + path).getConstructor().newInstance();
			ti.setMenu(jmi);
			ti.setAccelerator();
			ti.setName();
		}
		catch (InstantiationException ex) {
			// Each reflection failure is logged with the path and leaves ti null, so callers get
			// null for a tool that could not be built.
			NextGenView.theLogger.error("Cannot load " + path,ex);
		}
		catch (IllegalAccessException ex) {
			NextGenView.theLogger.error("Cannot load " + path,ex);
		}
		catch (IllegalArgumentException ex) {
			NextGenView.theLogger.error("Cannot load " + path,ex);
		}
		catch (InvocationTargetException ex) {
			NextGenView.theLogger.error("Cannot load " + path,ex);
		}
		catch (NoSuchMethodException ex) {
			NextGenView.theLogger.error("Cannot load " + path,ex);
		}
		catch (SecurityException ex) {
			NextGenView.theLogger.error("Cannot load " + path,ex);
		}
		catch (ClassNotFoundException ex) {
			NextGenView.theLogger.error("Cannot load " + path,ex);
		}
		return ti;
	}
}
