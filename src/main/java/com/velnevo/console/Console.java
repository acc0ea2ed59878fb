/*
 * Captures the program's standard output and error into a Swing text area and sets up log4j
 * logging on top of that capture. The constructor swaps System.out and System.err for streams that
 * write into pipes, then starts two daemon threads that both run the same run method. Each thread
 * polls its own pipe and appends whatever text is waiting to the shared text area, holding that
 * area's lock. After that, the root logger gets an appender writing to the redirected System.out,
 * plus a file appender after rotating numbered log files in the user's home directory. Startup
 * details are logged last.
 */
package com.velnevo.console;

import com.velnevo.config.Param;
import com.velnevo.nextgen.NextGenAboutBox;
import com.velnevo.nextgen.NextGenApp;
import com.velnevo.nextgen.NextGenView;

import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.Set;

import javax.swing.JTextArea;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

public class Console implements Runnable {
    
    public Console() {

        // Redirect STDOUT and STDERR
        try
        {
            // The PrintStream flushes on each println, so a line reaches the pipe right away
            // instead of waiting in a buffer.
            PipedOutputStream poutOut = new PipedOutputStream(pinOut);
            System.setOut(new PrintStream(poutOut, true));
        }
        catch (java.io.IOException ex)
        {
            // When redirection fails, System.out keeps its previous target and the error goes
            // straight into the text area.
            output.append("Cannot redirect STDOUT to this console\n "
                    + ex.getMessage());
        }

        try
        {
            PipedOutputStream poutErr = new PipedOutputStream(pinErr);
            System.setErr(new PrintStream(poutErr, true));
        }
        catch (java.io.IOException ex)
        {
            output.append("Cannot redirect STDERR to this console\n "
                    + ex.getMessage());
        }

        // Daemon threads do not keep the JVM alive once the rest of the program ends.
        readerOut = new Thread(this);
        readerOut.setPriority(Thread.MAX_PRIORITY);
        readerOut.setDaemon(true);
        readerOut.start();

        // Each thread field is assigned before its thread starts. run tells the threads apart by
        // comparing against these fields, so a thread started before its field was set would match
        // neither loop and end at once.
        readErr = new Thread(this);
        readErr.setPriority(Thread.MAX_PRIORITY);
        readErr.setDaemon(true);
        readErr.start();

        // Configure Log4j handlers
        
        WriterAppender appender = null;
        Layout l = new SimpleLayout();
        // System.out is already redirected at this point, so every log line goes through the pipe
        // into the text area. Redirection must therefore come first.
        appender = new WriterAppender(l,System.out);
        appender.setImmediateFlush(true);
        Logger.getRootLogger().addAppender (appender);
        Logger.getRootLogger().setLevel(Level.ALL);

        // Rotate log files and add a file handler
        int max_file = 10;
        // Rotation keeps up to ten files. The tenth is deleted, 9 is renamed to 10, 8 to 9, and so
        // on down to 1 to 2, and then file 1 is opened fresh.
        String userhome = System.getProperty("user.home");
        String separator = System.getProperty("file.separator");
        String fname = userhome+ separator + "SonexaHDLog%d.log";
        try {
                File f =  new File(String.format(fname, max_file));
                if (f.exists()) {
                        f.delete();
                }
                // The loop counts down so that each rename's target has already been moved out of
                // the way. Counting up would overwrite newer files with older ones.
                for (int fnb=max_file-1; fnb>0; fnb--) {
                        File oldf =  new File(String.format(fname, fnb));
                        if (oldf.exists()) {
                                File newf =  new File(String.format(fname, fnb+1));
                                oldf.renameTo(newf);
                        }
                }
                // With append set to false, file 1 is created or truncated for this run.
                FileAppender handler = new FileAppender(l, String.format(fname, 1), false);
                Logger.getRootLogger().addAppender (handler);
        } catch (IOException ex) {
                // If the file cannot be opened, logging still goes to the console appender added
                // above.
                Logger.getLogger(Console.class).error("Cannot write the log file " + String.format(fname, 1), ex);
        }


        Calendar cal = Calendar.getInstance();
        String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
        Logger.getLogger(Console.class).info("Logger started at "+sdf.format(cal.getTime()));
        // The version string is read from the about box's resource map under the key
        // Application.version.
        ResourceMap resourceMap = Application.getInstance(NextGenApp.class).getContext().getResourceMap(NextGenAboutBox.class);
        Logger.getLogger(Console.class).info("Control panel version: "+ resourceMap.getString("Application.version")) ;
        // Each system property is logged as its own info line.
        Set<Map.Entry<Object,Object>> e = System.getProperties().entrySet();
        for (Map.Entry entrie : e)
            Logger.getLogger(Console.class).info(entrie);


    }

    /**
     * Reads whatever is available in chunks, without blocking, until the text ends in a newline or
     * the pipe is empty. It returns an empty string if nothing is waiting, and a partial line if
     * the writer has not finished one: with "abc" buffered and no newline, it returns "abc". Bytes
     * are decoded with the platform default charset.
     */
    public static String readLine(PipedInputStream in) throws IOException {
        String input = "";
        do {
            int available = in.available();
            if (available == 0) break;
            byte b[] = new byte[available];
            in.read(b);
            input = input + new String(b,0,b.length);
        } while(!input.endsWith("\n") &&  !input.endsWith("\n"));
        return input;
    }

    /**
     * The text area is trimmed before appending: at 102401 characters, the first 51200 are
     * removed. Moving the caret to the end keeps the newest output in view.
     */
    private void appendToConsole(String text) {
        if (output.getText().length() > Param.MaxOutputChat) {
            output.replaceRange("",0,Param.MaxOutputChat / 2 );
        }
        output.append(text);
        output.setCaretPosition(output.getText().length());
    }
    /**
     * A single method serves both threads. The stdout thread stays in the first loop forever, so
     * only the stderr thread reaches the second.
     */
    public void run()
    {
        try
        {
            while (Thread.currentThread() == readerOut)
            {
                try
                {
                    // sleep is static, so this pauses whichever thread is running. An interrupt is
                    // ignored and polling simply continues.
                    this.readerOut.sleep(Param.sleepTimeConsole);
                } catch (InterruptedException ex) { }

                // Both threads lock the same text area object, so one thread's chunk is never
                // interleaved with the other's, and trimming never overlaps an append.
                synchronized(output) {
                    if (pinOut.available() != 0)
                    {                        
                        String input = this.readLine(pinOut);
                        appendToConsole(input);
                    }
                }
            }
            while (Thread.currentThread() == readErr)
            {
                try
                {
                    this.readErr.sleep(Param.sleepTimeConsole);
                } catch (InterruptedException ex) { }

                synchronized(output) {
                    if (pinErr.available() != 0)
                    {
                        String input = this.readLine(pinErr);
                        appendToConsole(input);
                    }
                }
            }
        }
        catch (java.io.IOException ex)
        {
            // An IOException from either pipe ends that thread's loop for good. Only its message
            // is shown in the console.
            appendToConsole("Console error: "
                    + ex.getMessage());
        }
    }

    /**
     * A PipedInputStream holds 1024 bytes by default. Once the buffer is full, writers to
     * System.out or System.err block until the reader thread drains it.
     */
    private final PipedInputStream pinOut = new PipedInputStream();
    private final PipedInputStream pinErr = new PipedInputStream();
    private Thread readerOut;
    private Thread readErr;
    /**
     * This is read when the object is created, before the constructor body runs, so
     * NextGenView.textConsole must already hold the text area. Both the constructor's error paths
     * and run write to it.
     */
    private JTextArea output = NextGenView.textConsole;
}
