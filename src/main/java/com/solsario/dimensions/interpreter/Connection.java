package com.solsario.dimensions.interpreter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Abstract login entry point. getInstance picks the concrete class by name, first from a system
 * property and then from a properties resource.
 */
public abstract class Connection
{
  //--------------------------------------------------------------------
  // Fields
  // 
  //--------------------------------------------------------------------
  static private Connection instance = null;

  //--------------------------------------------------------------------
  // Methods for sub classes
  // 
  //--------------------------------------------------------------------

  /**
   * Protected Constructor
   */
  protected Connection ()
  {
    super();
  }

  /**
   * Connect to Dimensions.
   *
   * @param map Map containing implementation specific information needed
   *            to connect to Dimensions. 
   * @exception LoginException
   */
  public abstract void connect (Map map) throws LoginException;

  /**
   * Disconnect from Dimensions
   */
  public abstract void disconnect();
  //--------------------------------------------------------------------
  // Methods for consumer
  // 
  //--------------------------------------------------------------------
  /**
   * Returns the shared Connection implementation, loading it on first use.
   */
  static synchronized public Connection getInstance ()
    throws ClassNotFoundException
  {
    // The instance is created once and shared. Synchronization stops concurrent first calls from
    // creating two.
    if (instance == null) 
    {
      Connection connectionImpl = null;

      // Get the system property 
      String className = System.getProperty(Constants.CONNECTION_FACTORY);
    
      if (className != null)
      {  
        // A class that fails to load or instantiate gives null, so the lookup falls through to the
        // properties file.
        connectionImpl = findImpl(className);
      }
      
      // if the system property does not yield an implementation
      // then the properties file is examined
      if (connectionImpl == null) 
      {
        ClassLoader cl = Connection.class.getClassLoader();
        // The resource name has no path, so it is looked up at the root of this class's loader.
        InputStream is = cl.getResourceAsStream(Constants.CONNECTION_FACTORY_PROPS);
        if (is != null)
        {
          try (is)
          {
            Properties props = new Properties();
            props.load(is);
            // The file's value, when it has one, replaces the property name, so the exception
            // below names the last class tried.
            className = props.getProperty(Constants.CONNECTION_FACTORY, className);
            if (className != null)
            {  
              connectionImpl = findImpl(className);
            }
          }
          catch (IOException e)
          {
          }
        }

        if (connectionImpl == null) 
        {
          if (className != null)
          {  
            throw new ClassNotFoundException(className);
          }
          else
          {
            // Neither source named a class. The exception carries the property key.
            throw new NullPointerException(Constants.CONNECTION_FACTORY);
          }
        }
      }
      
      // Only a successfully created instance is cached. After a failure, each call tries again.
      instance = connectionImpl;
    }  
    return instance;
  } // getInstance

  //--------------------------------------------------------------------
  // Utility Methods
  // <p>
  //--------------------------------------------------------------------
  private static Connection findImpl (String className)
  {
    Connection factoryImpl = null;
    if (className != null) 
    {
      try
      {
        Class factoryImplClass = Class.forName(className);
        // The class needs an accessible no-argument constructor. Any failure, including a class
        // that is not a Connection, returns null.
        factoryImpl = (Connection) factoryImplClass.newInstance();
      }
      catch (Exception e)
      {
        factoryImpl = null;
      }
    }
    return factoryImpl;
  } // findImpl

  //--------------------------------------------------------------------
  // Class Attributes
  // 
  //--------------------------------------------------------------------
  private static interface Constants
  {
    static final String CONNECTION_FACTORY = "com.solsario.dimensions.Connection";
    static final String CONNECTION_FACTORY_PROPS = "Connection.properties";
  } // Constants
} // Connection
