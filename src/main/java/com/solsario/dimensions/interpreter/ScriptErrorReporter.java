package com.solsario.dimensions.interpreter;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

/**
 * The default ErrorReporter. Warnings and errors are printed to standard error with the source
 * name and line when known, followed by the line's text when given. An error does not stop the
 * interpreter; a runtime error is handed back to Rhino as an EvaluatorException to throw.
 */
public class ScriptErrorReporter implements ErrorReporter
{
  //--------------------------------------------------------------------
  // Methods implementing the ErrorReporter interface
  // 
  //--------------------------------------------------------------------
  public void warning (String message, String sourceName, int line, String lineSource,
                       int lineOffset)
  {
    report("warning: " + message, sourceName, line, lineSource);
  } // warning

  public void error (String message, String sourceName, int line, String lineSource,
                     int lineOffset)
  {
    report(message, sourceName, line, lineSource);
  } // error

  public EvaluatorException runtimeError (String message, String sourceName, int line,
                                          String lineSource, int lineOffset)
  {
    return new EvaluatorException(message, sourceName, line, lineSource, lineOffset);
  } // runtimeError

  //--------------------------------------------------------------------
  // Utility Methods
  // 
  //--------------------------------------------------------------------
  private static void report (String message, String sourceName, int line, String lineSource)
  {
    StringBuffer buf = new StringBuffer("js: ");
    if (sourceName != null)
    {
      buf.append(sourceName);
      if (line > 0)
      {
        buf.append(", line ").append(line);
      }
      buf.append(": ");
    }
    buf.append(message);
    System.err.println(buf.toString());
    if (lineSource != null)
    {
      System.err.println(lineSource);
    }
    System.err.flush();
  } // report
} // ScriptErrorReporter
