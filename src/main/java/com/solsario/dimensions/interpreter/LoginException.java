/*
 * Login failure exception that can hold a reason throwable, whose message getMessage appends.
 */
package com.solsario.dimensions.interpreter;

public class LoginException extends Exception
{
	private Throwable reason;

  public LoginException()
  {
  } // LoginException

  public LoginException(String message)
  {
    super(message);
  } // LoginException
  
  public LoginException(String message, Throwable reason)
  {
    super(message);
    this.reason = reason;
  } // LoginException

  public String getMessage()
  {
    String message = super.getMessage();
    // With message denied and reason message timeout, the result is denied, a newline, then
    // Reason: timeout.
    if(reason != null && reason.getMessage() != null)
      message += "\nReason: " + reason.getMessage();
    return message;
  }
} // LoginException
