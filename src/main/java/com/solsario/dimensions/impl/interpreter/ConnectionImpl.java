/*
 * Opens and closes a connection by running script code in a Rhino context and scope that the
 * caller supplies. connect takes the context and scope from the environment map. It then builds a
 * script that fills a DimensionsConnectionDetails object from the login entries and stores the
 * result of DimensionsConnectionManager.getConnection in the script variable defaultConnection.
 * disconnect later closes that variable in the same scope, so connect must run first; before it
 * the context is null and disconnect throws NullPointerException.
 */
package com.solsario.dimensions.impl.interpreter;

import com.solsario.dimensions.interpreter.Connection;
import com.solsario.dimensions.interpreter.LoginException;

import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

public class ConnectionImpl extends Connection
{
  //------------------------------------------------ 
  // Fields and accessors
  //------------------------------------------------ 
  private Context context = null;
  /**
   * Set from the map in connect and reused by disconnect, which relies on the script variables
   * left in this scope.
   */
  private Scriptable scope = null;
  private Context getContext ()
  {
    return context;
  } // getContext
  
  private Scriptable getScope ()
  {
    return scope;
  } // getScope

  protected void setScope(Scriptable scope)
  {
    this.scope = scope;
  }
  
  protected void setContext(Context context)
  {
    this.context = context;
  }

  // Escapes a value so it can be embedded in a single-quoted script literal
  private static String escape (String value)
  {
    // A backslash or single quote gets a backslash in front, and CR and LF become \r and \n, so
    // O'Neil becomes O\'Neil and the value cannot close the quoted literal or split the line.
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      if (c == '\\' || c == '\'')
      {
        buf.append('\\').append(c);
      }
      else if (c == '\n')
      {
        buf.append("\\n");
      }
      else if (c == '\r')
      {
        buf.append("\\r");
      }
      else
      {
        buf.append(c);
      }
    }
    return buf.toString();
  } // escape

  //------------------------------------------------ 
  // Methods overriding methods in superclass
  //------------------------------------------------ 
  public void connect (Map environment) throws LoginException
  {
    // Each entry may be absent, and a null value skips its setter line below; a value that is not
    // a String throws ClassCastException here.
    String username = (String)environment.get("login.username");
    String password = (String)environment.get("login.password");
    String database = (String)environment.get("login.database");
    String hostname = (String)environment.get("login.hostname");
    String datasource = (String)environment.get("login.datasource");
    // A missing context leaves getContext() null below, so connect throws NullPointerException
    // rather than LoginException.
    setContext((Context)environment.get("context"));
    setScope((Scriptable)environment.get("scope"));
    String sourceName = "<initConnection>";
    String source;
    System.err.flush();
    try
    {
    StringBuffer sourceBuf = new StringBuffer();

    // The script assigns without var, so defaultDetails and defaultConnection are kept in the
    // given scope for disconnect to use.
    sourceBuf.append("defaultDetails = new DimensionsConnectionDetails();\n");
    if (username != null)
    {
      sourceBuf.append("defaultDetails.setUsername('" + escape(username) + "');\n");
    }
    if (password != null)
    {
      sourceBuf.append("defaultDetails.setPassword('" + escape(password) + "');\n");
    }
    if (database != null)
    {
      sourceBuf.append("defaultDetails.setDbName('" + escape(database) + "');\n");
    }
    if (datasource != null)
    {
      sourceBuf.append("defaultDetails.setDbConn('" + escape(datasource) + "');\n");
    }
    if (hostname != null)
    {
      sourceBuf.append("defaultDetails.setServer('" + escape(hostname) + "');\n");
    }
    sourceBuf.append("defaultConnection = DimensionsConnectionManager.getConnection(defaultDetails);\n");
    source = sourceBuf.toString();
    // If the text is not a complete compilable unit, nothing is evaluated and connect returns
    // without error.
    if (getContext().stringIsCompilableUnit(source))
    {
      getContext().evaluateString(getScope(), source, sourceName, 1, null);
    }
    }
    catch(RhinoException e)
    {
      // Script errors, including exceptions thrown by getConnection, become a LoginException
      // carrying only the Rhino message.
      throw new LoginException(e.getMessage());
    }
  } // connect
  
  public void disconnect ()
  {
    String sourceName = "<disconnect>";
    String source;
    System.err.flush();
    source = "defaultConnection.close();\n";
    if (getContext().stringIsCompilableUnit(source))
    {
      Object result = getContext().evaluateString(getScope(), source, sourceName, 1, null);
      // Any value that close() returns, other than undefined, is printed to standard error.
      if (result != Context.getUndefinedValue())
      {
        System.err.println(Context.toString(result));
      }
    }
  } // disconnect

} // ConnectionImpl
