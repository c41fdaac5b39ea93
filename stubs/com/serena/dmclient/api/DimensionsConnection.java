// Stand-in for the Dimensions client API, which can't be had here: only the members that the
// interpreter's scripts call. It is on the classpath of the tests and the README's start command,
// never in the interpreter's own classes or jar.
package com.serena.dmclient.api;

/**
 * Stand-in: an open connection, made from its login details. Once closed it refuses further use.
 */
public class DimensionsConnection
{
  private DimensionsConnectionDetails details;
  private boolean closed = false;

  DimensionsConnection (DimensionsConnectionDetails details)
  {
    this.details = details;
  }

  public DimensionsObjectFactory getObjectFactory ()
  {
    checkOpen();
    return new DimensionsObjectFactory(details);
  } // getObjectFactory

  public void close ()
  {
    checkOpen();
    closed = true;
  } // close

  private void checkOpen ()
  {
    if (closed)
    {
      throw new IllegalStateException("The connection is closed");
    }
  } // checkOpen
} // DimensionsConnection
