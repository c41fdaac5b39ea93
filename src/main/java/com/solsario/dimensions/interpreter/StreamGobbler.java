package com.solsario.dimensions.interpreter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies one stream of a process started by a Command to the given stream until the end, then
 * counts the Command's done down. The given stream is flushed but not closed.
 */
class StreamGobbler extends Thread
{
  //--------------------------------------------------------------------
  // Fields
  // 
  //--------------------------------------------------------------------
  private InputStream in;
  private Command command;
  private OutputStream out;

  //--------------------------------------------------------------------
  // Constructors
  // 
  //--------------------------------------------------------------------
  StreamGobbler (InputStream in, Command command, OutputStream out)
  {
    this.in = in;
    this.command = command;
    this.out = out;
  }

  //--------------------------------------------------------------------
  // Methods overriding methods in superclass
  // 
  //--------------------------------------------------------------------
  public void run ()
  {
    byte[] buf = new byte[4096];
    try
    {
      for (int n = in.read(buf); n != -1; n = in.read(buf))
      {
        out.write(buf, 0, n);
        out.flush();
      }
    }
    catch (IOException ioe)
    {
      // the process's stream ended abnormally; what was read has been copied
    }
    finally
    {
      synchronized (command)
      {
        command.done--;
      }
    }
  } // run
} // StreamGobbler
