/*
 * Starts the log analyzer. It sets up file locations, preferences, debugging and session state,
 * restores the working directory saved in roaming preferences, and then builds and shows the main
 * frame on the Swing event thread. Its static sets hold the header keys users may not edit and the
 * full list of known header keys.
 */
package com.t4l.debug.logs;

import com.t4l.debug.Debugger;
import com.t4l.debug.logs.ui.LogAppFrame;
import com.t4l.io.FileManager;
import com.t4l.io.SessionManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.ObservableList;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class LogApp
{
   public static final float VERSION=1.0f;

   public static void main(String[] args)
   {
      // initialize libraries
      FileManager.initialize("Log Analyzer");   // initialize the proper directories
      PreferenceManager.initialize("Log Analyzer", "sysclock.cfg");   // initialize the preferences for this app
      Debugger.setDebugging(true);      // enable debugging
      SessionManager.initialize("log-analyzer", VERSION, true);
      String lastSpecifiedWorkingDir = PreferenceManager.roaming.getString("working directory",null);
      // setWorkingDirectory is called only when a directory was saved in the preferences.
      if(lastSpecifiedWorkingDir!=null)
      {
         LogReport.setWorkingDirectory(new File(lastSpecifiedWorkingDir));
      }
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            try
            {
               // A failure to set the system look and feel is only printed, and the frame is then
               // built with the default one.
               String lf=UIManager.getSystemLookAndFeelClassName();
               UIManager.setLookAndFeel(lf);
            }
            catch(Throwable e)
            {
               e.printStackTrace();
            }
            LogAppFrame app=new LogAppFrame();
            app.pack();
            app.setVisible(true);
            // Closing the main window ends the whole process.
            app.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
         }
      });
   }
   // keys that should not be editable by users
   public static final Set<String> UNEDITABLE_KEYS = new HashSet<String>();
   /**
    * Filled once in the static block below, holding keys in the order they are added.
    */
   public static final ObservableList<String> allHeaderKeys;
   static
   {
      UNEDITABLE_KEYS.add("Application");
      UNEDITABLE_KEYS.add("Domain");
      UNEDITABLE_KEYS.add("IP");
      UNEDITABLE_KEYS.add("Index");
      UNEDITABLE_KEYS.add("JRE");
      UNEDITABLE_KEYS.add("Message");
      UNEDITABLE_KEYS.add("Platform");
      UNEDITABLE_KEYS.add("Type");
      UNEDITABLE_KEYS.add("Version");
      UNEDITABLE_KEYS.add("Date");

      // Index and Type appear in both sets, while keys such as Bug and Comment appear only in this
      // list, so they stay editable.
      allHeaderKeys=new ObservableList<String>();
      allHeaderKeys.add("Domain");
      allHeaderKeys.add("Message");
      allHeaderKeys.add("Date");
      allHeaderKeys.add("Bug");
      allHeaderKeys.add("Type");
      allHeaderKeys.add("IP");
      allHeaderKeys.add("Application");
      allHeaderKeys.add("Version");
      allHeaderKeys.add("Version-Major");
      allHeaderKeys.add("JRE");
      allHeaderKeys.add("Platform");
      allHeaderKeys.add("Throwable");
      allHeaderKeys.add("Collaboration");
      allHeaderKeys.add("Index");
      allHeaderKeys.add("Recursion");
      allHeaderKeys.add("Process-ID");
      allHeaderKeys.add("Registration-Code");
      allHeaderKeys.add("Language");
      allHeaderKeys.add("Locale");
      allHeaderKeys.add("Stack-trace");
      allHeaderKeys.add("Comment");
      allHeaderKeys.add("Comment-Author");
   }
}
