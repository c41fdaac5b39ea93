// Stand-in for the Dimensions client API, which can't be had here: only the members that the
// interpreter's scripts call. It is on the classpath of the tests and the README's start command,
// never in the interpreter's own classes or jar.
package com.serena.dmclient.api;

/**
 * Stand-in: the login details that DimensionsConnectionManager opens a connection with.
 */
public class DimensionsConnectionDetails
{
  String username;
  String password;
  String dbName;
  String dbConn;
  String server;

  public void setUsername (String username)
  {
    this.username = username;
  }

  public void setPassword (String password)
  {
    this.password = password;
  }

  public void setDbName (String dbName)
  {
    this.dbName = dbName;
  }

  public void setDbConn (String dbConn)
  {
    this.dbConn = dbConn;
  }

  public void setServer (String server)
  {
    this.server = server;
  }
} // DimensionsConnectionDetails
