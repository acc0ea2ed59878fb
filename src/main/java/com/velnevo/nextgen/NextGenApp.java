package com.velnevo.nextgen;

import java.awt.Window;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main class of the application.
 */
public class NextGenApp extends SingleFrameApplication {

    /**
     * At startup create and show the main frame of the application.
     */
    @Override protected void startup() {
        // The framework calls startup after launch, and the main view is built here.
        show(new NextGenView(this));
        }

    /**
     * This method is to initialize the specified window by injecting resources.
     * Windows shown in our application come fully initialized from the GUI
     * builder, so this additional configuration is not needed.
     */
    @Override protected void configureWindow(Window root) {
        }

    /**
     * A convenient static getter for the application instance.
     * @return the instance of NextGenApp
     */
    public static NextGenApp getApplication() {
        // Returns the instance created by launch, so it is only meaningful after main has run.
        return Application.getInstance(NextGenApp.class);
        }

    /**
     * Main method launching the application.
     */
    public static void main(String[] args) {
        // launch returns right away, and startup then runs on the Swing event thread.
        launch(NextGenApp.class, args);
        }
}
