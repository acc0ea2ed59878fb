package com.velnevo;

import com.velnevo.nextgen.NextGenApp;
import com.velnevo.nextgen.NextGenView;

import java.awt.EventQueue;

import org.jdesktop.application.Application;

/**
 * Starts the program once for the whole test run, as its main does, and hands out its main view.
 */
public class AppFixture
{
	private static NextGenView view;

	public static synchronized NextGenView start() throws Exception
	{
		if (view == null)
		{
			Application.launch(NextGenApp.class, new String[0]);
			long end = System.currentTimeMillis() + 20000;
			while (view == null && System.currentTimeMillis() < end)
			{
				Thread.sleep(100);
				EventQueue.invokeAndWait(new Runnable()
				{
					public void run()
					{
						if (NextGenApp.getApplication().getMainFrame().isVisible())
							view = (NextGenView) NextGenApp.getApplication().getMainView();
					}
				});
			}
		}
		return view;
	}
}
