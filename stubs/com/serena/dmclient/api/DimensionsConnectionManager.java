// Stand-in for the Dimensions client API, which can't be had here: only the members that the
// interpreter's scripts call. It is on the classpath of the tests and the README's start command,
// never in the interpreter's own classes or jar.
package com.serena.dmclient.api;

/**
 * Stand-in: opens a connection from login details, refusing a login that lacks a user name,
 * password, database or data source name.
 */
public class DimensionsConnectionManager
{
  public static DimensionsConnection getConnection (DimensionsConnectionDetails details)
  {
    require(details.username, "user name");
    require(details.password, "password");
    require(details.dbName, "database");
    require(details.dbConn, "data source name");
    return new DimensionsConnection(details);
  } // getConnection

  private static void require (String value, String what)
  {
    if (value == null || value.length() == 0)
    {
      throw new IllegalArgumentException("Login refused: no " + what + " given");
    }
  } // require
} // DimensionsConnectionManager
