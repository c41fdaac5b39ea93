package com.solsario.dimensions.interpreter;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Looks up the interpreter's texts by key in the Messages properties resource beside this class.
 * Every text goes through MessageFormat, so the arguments fill {0}, {1} and so on, and an
 * apostrophe in a text is written twice.
 */
public class Messager
{
  //--------------------------------------------------------------------
  // Fields
  // 
  //--------------------------------------------------------------------
  private static final ResourceBundle messages =
    ResourceBundle.getBundle("com.solsario.dimensions.interpreter.Messages");

  //--------------------------------------------------------------------
  // Methods
  // 
  //--------------------------------------------------------------------
  public static String getMessage (String key, Object... args)
  {
    return MessageFormat.format(messages.getString(key), args);
  } // getMessage
} // Messager
