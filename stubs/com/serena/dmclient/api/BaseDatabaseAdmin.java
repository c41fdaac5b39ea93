// Stand-in for the Dimensions client API, which can't be had here: only the members that the
// interpreter's scripts call. It is on the classpath of the tests and the README's start command,
// never in the interpreter's own classes or jar.
package com.serena.dmclient.api;

/**
 * Stand-in: the database a connection was opened to. Its text names the database, data source
 * name and server taken from the login details.
 */
public class BaseDatabaseAdmin
{
  private DimensionsConnectionDetails details;

  BaseDatabaseAdmin (DimensionsConnectionDetails details)
  {
    this.details = details;
  }

  public String toString ()
  {
    String server = details.server != null ? details.server : "(default server)";
    return "database " + details.dbName + " on " + details.dbConn + " at " + server;
  } // toString
} // BaseDatabaseAdmin
