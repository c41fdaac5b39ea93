package com.solsario.dimensions.interpreter;

/**
 * Callback for interpreter start and stop. The methods take no arguments, so a listener cannot
 * tell which interpreter changed state.
 */
public interface InterpreterListener
{
   /**
    * This method is called whenever an Interpreter has been started.
    * NOTE: In GUI applications make sure that the notification is 
    * processed in the AWT dispatch thread.
    */
   void interpreterStarted ();

   /**
    * This method is called whenever an Interpreter has been stopped.
    * NOTE: In GUI applications make sure that the notification is 
    * processed in the AWT dispatch thread.
    */
   void interpreterExited ();
}
