package com.solsario.dimensions.interpreter;

import java.io.File;
import java.io.OutputStream;

/**
 * Runs a command line through the platform shell. run returns once the command has ended and its
 * output has been copied.
 */
public class CommandRunner
{
  //--------------------------------------------------------------------
  // Fields
  // 
  //--------------------------------------------------------------------
  private String command;
  OutputStream err;
  OutputStream out;

  //--------------------------------------------------------------------
  // Methods 
  // 
  //--------------------------------------------------------------------
  public CommandRunner (String externalCommand, OutputStream err, OutputStream out)
  {
    this.command = externalCommand;
    this.err = err != null ? err :  System.err;
    this.out = out != null ? out : System.out;
  }

  public void run ()
  {
    String[] arr = null;
    String osName = System.getProperty("os.name");
    char fileSep = File.separatorChar;
  
    // cmd.exe is used only when the OS name starts with Windows and the separator is a backslash.
    // Otherwise /bin/sh is used, so the shell parses the whole string.
    if (osName != null && osName.startsWith("Windows") && fileSep == '\\')
    {
      arr = new String[] {"cmd.exe", "/c", command};
    }
    else
    {
      arr = new String[] {"/bin/sh", "-c", command};
    }
  
    new Command(arr, err, out).run();
  } // run

  
} // CommandRunner
