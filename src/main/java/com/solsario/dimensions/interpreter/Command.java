/*
 * Runs an external process and copies its error and output streams to the given streams through
 * two StreamGobbler threads. run blocks until the process exits and until the done counter, which
 * both gobblers reach through this object, drops to zero. It then flushes both streams.
 */
package com.solsario.dimensions.interpreter;

import java.io.IOException;
import java.io.OutputStream;

class Command implements Runnable
{
  //--------------------------------------------------------------------
  // Fields
  // 
  //--------------------------------------------------------------------
  String[] cmd;
  OutputStream err;
  OutputStream out;
  /**
   * Starts at one count per gobbler; the wait loop in run ends only when the counter reaches zero
   * or less.
   */
  int done = 2;
  
  //--------------------------------------------------------------------
  // Constructors
  // 
  //--------------------------------------------------------------------
  public Command (String[] cmd, OutputStream err, OutputStream out)
  {
    this.cmd = cmd;
    // A null stream falls back to this JVM's own System.err or System.out.
    this.err = err != null ? err :  System.err;
    this.out = out != null ? out : System.out;
  }

  //--------------------------------------------------------------------
  // Methods implementing the Runnable interface
  // 
  //--------------------------------------------------------------------
  public void run ()
  {
    Process proc = null;
    try
    {
      // A failed exec surfaces as an unchecked exception that carries only the IOException
      // message.
      proc = Runtime.getRuntime().exec(cmd);
    }
    catch (IOException ioe)
    {
      // this should not happen but ...
      throw new RuntimeException(ioe.getMessage());
    }
    StreamGobbler errorGobbler  = new StreamGobbler (proc.getErrorStream(), this, err);
    StreamGobbler outputGobbler = new StreamGobbler (proc.getInputStream(),  this, out);
        
    errorGobbler.start();
    outputGobbler.start();

    // wait for the process to exit
    int exitCode = 0;
    try
    {
      exitCode = proc.waitFor(); 
    }
    catch (InterruptedException ie)
    {
    }
    
    // ensure all output from the process has been processed
    while (done > 0)
    {
      try
      {
        // Interrupts are swallowed, so only the done counter ends this 100 ms polling loop.
        Thread.sleep(100);
      }
      catch (IllegalArgumentException iae)
      {
      }
      catch (InterruptedException ie)
      {
      }
    }
    
    try
    {
      // Flushing comes last, so everything the gobblers wrote reaches the destinations before run
      // returns.
      err.flush();
      out.flush();
    }
    catch (IOException ioe)
    {
      // this should not happen but ...
      throw new RuntimeException(ioe.getMessage());
    }
  }
}
