// Stand-in for the Dimensions client API, which can't be had here: only the members that the
// interpreter's scripts call. It is on the classpath of the tests and the README's start command,
// never in the interpreter's own classes or jar.
package com.serena.dmclient.api;

/**
 * Stand-in: hands out the objects of one connection.
 */
public class DimensionsObjectFactory
{
  private DimensionsConnectionDetails details;

  DimensionsObjectFactory (DimensionsConnectionDetails details)
  {
    this.details = details;
  }

  public BaseDatabaseAdmin getBaseDatabaseAdmin ()
  {
    return new BaseDatabaseAdmin(details);
  } // getBaseDatabaseAdmin
} // DimensionsObjectFactory
