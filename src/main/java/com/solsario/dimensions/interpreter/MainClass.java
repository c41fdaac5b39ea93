package com.solsario.dimensions.interpreter;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;

/**
 * The DMScripter main class. The Main class is a driver for scripting the 
 * Dimensions CM Java Client API. This class is intended to be instantiated from the command line.
 * <p>
 * This scripting engine allows Dimensions users to automate many tasks using
 * JavaScript. The class is divided into
 * two general parts: methods that register, initialize and test 
 * to get the JavaScript/Interpreter running and methods that enable scripting
 * of the Dimensions CM Java Client API.
 */
public class MainClass extends ImporterTopLevel {
 
	/**
	 * The InterpreterListener registered.
	 */
	private static InterpreterListener interpreterListener = null;
	
	/**
	 * Flag indicates if the login fail or not.
	 */
	private static boolean loginFailed = false;
	
	/**
	 * Flag indicates if running in test mode or not.
	 */
	private static boolean inTestMode = false;
	
	/**
	 * Creates the global scope.
	 * @param cx
	 */
	MainClass(Context cx) {
		// This initializes the standard JavaScript objects plus importPackage and importClass on
		// this scope. The shell functions are added afterwards in main.
		super(cx);
	}
	
	/**
	 * Sets whether running in test mode.
	 * @param inTestMode set or clear the test mode flag.
	 */
	public static void setInTestMode(boolean inTestMode) {
		MainClass.inTestMode = inTestMode;
	}
	
	/**
	 * Registers the InterpreterListener.
	 * @param interpreterListener the new InterpreterListener instance.
	 */
	public static void setInterpreterListener(InterpreterListener interpreterListener) {
		MainClass.interpreterListener = interpreterListener;
	}
	
	/**
	 * Returns the registered InterpreterListener.
	 * @return the InterpreterListener registered.
	 */
	private static InterpreterListener getInterpreterListener() {
		return MainClass.interpreterListener;
	}

	/**
	 * Registers ErrorReporter.
	 * <p>
	 * The caller has to make sure to call this method before an instance of
	 * MainClass is created.
	 * 
	 * @param errorReporter the error reporter or <code>null</code>.
	 */
	public static void setErrorReporter(ErrorReporter errorReporter) {
		reporter = errorReporter;
	}

	/**
	 * Returns the ErrorReporter registered.
	 * 
	 * @return the registered ErrorReporter instance for this Main. 
	 */
	private static ErrorReporter getErrorReporter() {		
		return reporter;
	}
	
    /**
	 * The Main method. Processes the command line arguments to login
	 * to the Dimensions API. Parameters are required. Objects are instantiated.
	 * Properties and methods are defined. The source files from the command line
	 * are run. The user is able to input JavaScript at the prompt.
	 *
	 * @param args arguments from the command line
     */
    public static void main(String args[]) {
    	Context cx = null;
    	int exitCode = 0;
    	
    	try {
    		cx = Context.enter();
    		// setErrorReporter must be called before main. The default reporter is stored back
    		// into the static field, so every later getErrorReporter() call in this run returns
    		// it.
    		reporter = getErrorReporter();
    		if (reporter == null) {
    			reporter = new ScriptErrorReporter();
    		}
    		cx.setErrorReporter(reporter);

         	global = new MainClass(cx);
 
             String[] names = { "system", "source", "run", "print", "quit", "version", "help", "exit" };
             // Each name must match a public static method of MainClass, which Rhino looks up by
             // name and exposes as a global function. DONTENUM keeps these functions out of for-in
             // loops over the global object.
             global.defineFunctionProperties(names, MainClass.class, ScriptableObject.DONTENUM);

     		// process options
    		processOptions(cx, args);

     		// process additional default imports
    		processDefaultImports(cx, global);

    		try {        		 
     			// process -connect
    			// Ask for a connection 		
    			processConnect(cx, global);

     			// process additional default variables
    			processDefaultVariables(cx, global);
         		
         		Object[] array = null;
         		// The arguments are copied into an Object[] for cx.newArray. With no script
         		// arguments, the script still gets an empty arguments array.
         		if (scriptArgs != null && scriptArgs.length != 0) {
         			int length = scriptArgs.length;
         			array = new Object[length];
         			System.arraycopy(scriptArgs, 0, array, 0, length);
         		} else {
         			array = new Object[0];
         		}
         		
         		Scriptable argsObj = cx.newArray(global, array);
         		global.defineProperty("arguments", argsObj,
                                 ScriptableObject.DONTENUM);
         		
         		// This fires only after login and the default variables have been set up.
         		if (MainClass.getInterpreterListener() != null) {
         			MainClass.getInterpreterListener().interpreterStarted();
         		}
         		
         		// A null file, meaning no -file option was given, starts the interactive prompt on
         		// stdin.
         		processSource(cx, global, file);
    		} catch (QuitError qe) {
    			// quit() or exit() halted the script; the session ends normally.
    		} catch (LoginException le) {
    			exitCode = 1;
    			// No connection exists at this point, so the finally block skips the disconnect.
    			// Exit codes are 0 on success, 1 on login failure and 2 for any other error
    			// reaching the outer catch. Option errors exit earlier with 1.
    			loginFailed = true;
    			if (MainClass.getErrorReporter() != null) {
    				MainClass.getErrorReporter().error(
        					le.getMessage(), null, -1, null, -1);
    			} else {
    				MainClass.pe(le.getMessage());
    			}
    		} finally {
    			if (!loginFailed) {
    				// Disconnect failures are swallowed so they cannot change exitCode or hide the
    				// error already reported.
    				try {        						
    					// process -disconnect
    					processDisconnect();
    				} catch (Throwable t) {
    					// Ignore any exception
    				}
    			}
    		}
    	} catch (Throwable t) {
    		exitCode = 2;
    		if (MainClass.getErrorReporter() != null) {
				MainClass.getErrorReporter().error(
    					t.getMessage(), null, -1, null, -1);
    		} else {
    			MainClass.pe(t.getMessage());
    		}
    	}  finally {
    		if (cx != null) {
    			// The Context is left only if enter() succeeded, which keeps enter and exit
    			// paired.
    			Context.exit();
    		}

     		if (MainClass.getInterpreterListener() != null) {
     			// This also runs after a failed login, and after quit() or exit() have already
     			// fired interpreterExited. A listener can therefore see this event more than once,
     			// or without an earlier interpreterStarted.
     			MainClass.getInterpreterListener().interpreterExited();
     		}
 			
    		// In test mode the JVM must survive so a harness can call main again. The static
    		// fields then keep their values from the previous call, because main never resets
    		// them.
    		if (!inTestMode) {
    			System.exit(exitCode);
    		}
    	}
    }

	/**
	 * Processing Connect, connects to Dimensions CM with the login details.
	 * @param context
	 * @param scope
	 * @throws LoginException if the login fails.
	 * @see org.mozilla.javascript.Context
	 * @see org.mozilla.javascript.Scriptable
	 */
	public static void processConnect(Context context, Scriptable scope) throws LoginException {
		// set up a map with all the arguments
		HashMap<String, Object> env = new HashMap<String, Object>();
		env.put("login.username", username);
		env.put("login.password", password);
		env.put("login.database", database);
		env.put("login.hostname", hostname);
		env.put("login.datasource", datasource);
		env.put("context", context);
		env.put("scope", scope);
		
        try {     		
			// Get an instance of the Connection
			com.solsario.dimensions.interpreter.Connection.getInstance().connect(env);
		} catch (ClassNotFoundException cnfe) {
			// Failed to find a class.
            IllegalStateException ise = new IllegalStateException(
            		Messager.getMessage("msg.class.not.found", cnfe.getMessage()));
            // ClassNotFoundException is a checked exception. Wrapping it keeps the cause and lets
            // main's outer catch report it with exit code 2.
            ise.initCause(cnfe);
            throw ise;
		}
	}

	/**
	 * Processing Disconnect, close the connection to CM.
 	 */
	public static void processDisconnect() {
		try {
			// close the connection
			com.solsario.dimensions.interpreter.Connection.getInstance().disconnect();
		} catch (ClassNotFoundException cnfe) {
			// Failed to find a class.
            IllegalStateException ise = new IllegalStateException(
            		Messager.getMessage("msg.class.not.found", cnfe.getMessage()));
            ise.initCause(cnfe);
            throw ise;
		}
	}

	/**
	 * Processes the command line arguments. Set the user name, password, database and
	 * hostname. Check for the help or version strings. Displays the usage or a fatal
	 * message if options are not correct or complete.
	 * @param cx the Context
	 * @param args the command line arguments
	 */
	public static void processOptions(Context cx, String args[])
    {
    	// Every consumed argument is counted, two per option with a value. For example, "-user u
    	// -pass p -dbname d -dsn s" counts 8 for 8 args. -help, -version and unknown options are
    	// not counted, so they also trip the mismatch check after the loop.
    	int numParametersProcessed = 0;
		if (args.length == 0) {
			displayUsage();
		} else {
        for (int i=0; i < args.length; i++) {
			String arg = args[i];
			if (arg.equals(HELP_PARAM)) {
            	displayUsage();
        	} else if (arg.equals(VERSION_PARAM)) {
            	displayVersion(cx.getImplementationVersion());
        	} else if (arg.equals(USER_PARAM)) {
            	numParametersProcessed++;
				i++;
				// An option given as the last argument has no value, which is fatal.
				if (i >= args.length) {
					fatal(Messager.getMessage("args.nousername"));
				}
            	numParametersProcessed++;
               	username = args[i];
               	continue;
        	} else if (arg.equals(PASS_PARAM)) {
            	numParametersProcessed++;
				i++;
				if (i >= args.length) {
					fatal(Messager.getMessage("args.nopassword"));
				}
            	numParametersProcessed++;
               	password = args[i];
               	continue;
        	} else if (arg.equals(HOSTNAME_PARAM)) {
            	numParametersProcessed++;
				i++;
				if (i >= args.length) {
					fatal(Messager.getMessage("args.nohost"));
				}
            	numParametersProcessed++;
               	hostname = args[i];
               	continue;
         	} else if (arg.equals(DBNAME_PARAM)) {
            	numParametersProcessed++;
				i++;
				if (i >= args.length) {
					fatal(Messager.getMessage("args.nodatabase"));
				}
            	numParametersProcessed++;
               	database = args[i];
               	continue;
         	} else if (arg.equals(DSNNAME_PARAM)) {
            	numParametersProcessed++;
				i++;
				if (i >= args.length) {
					fatal(Messager.getMessage("args.nodsn"));
				}
            	numParametersProcessed++;
               	datasource = args[i];
               	continue;
         	} else if (arg.equals(FILE_PARAM)) {
            	numParametersProcessed++;
				i++;
				if (i >= args.length) {
					fatal(Messager.getMessage("args.nofilename"));
				}
            	numParametersProcessed++;
				file = args[i];
				continue;
			} else if (arg.equals(PARAM_PARAM)) {
            	numParametersProcessed++;
				i++;
				if (i >= args.length) {
					fatal(Messager.getMessage("args.noparamfile"));
				}
            	numParametersProcessed++;
				paramfile = args[i];
				
				// read parameter file to populate username, password, database and hostname
				processParamFile(paramfile);
				continue;
            	
			} else if (!arg.startsWith("-")) {
				// the first non-option argument starts the arguments for the script.
				int count = args.length - i;
				scriptArgs = new String[count];
				for (int j = i; j < args.length; j++) {
					numParametersProcessed++;
					scriptArgs[j - i] = args[j];
				}
				break;
			}
			// reached for -help, -version and unknown options
			displayUsage();
		}	
		if (args.length != numParametersProcessed) {
			displayUsage();
		}
		// hostname is not checked, so it may stay null and is passed to the connection as null.
		if (username == null) {
			fatal(Messager.getMessage("args.nousername"));
		}
		if (password == null) {
			fatal(Messager.getMessage("args.nopassword"));
		}
		if (database == null) {
			fatal(Messager.getMessage("args.nodatabase"));
		}
		if (datasource == null) {
			fatal(Messager.getMessage("args.nodsn"));
		}

		}
    }

    /**
     * Reads the parameter file for login information.
	 *
	 * @param paramFile
     */
	public static void processParamFile(String paramFile) {
		try (BufferedReader br = new BufferedReader(new FileReader(paramFile))) {
			for (;;) {
				// read in username, password, database, host name and dsn
				String line = br.readLine();
				if (line == null) {
					break;
				}
				line = line.trim();				// get back input, stripped of any whitespaces. 
				
				// This is a prefix match on the trimmed line, and the rest of the line, trimmed
				// again, is the value: "  -dsn   mydsn " gives "mydsn". A line holding only the
				// option name is ignored, as are unmatched lines. A later matching line overrides
				// an earlier one.
				if (line.startsWith(USER_PARAM) && line.length() > USER_PARAM.length()) {
					username = line.substring(USER_PARAM.length()).trim();
				} else if (line.startsWith(PASS_PARAM) && line.length() > PASS_PARAM.length()) {
					password = line.substring(PASS_PARAM.length()).trim();
                } else if (line.startsWith(DBNAME_PARAM) && line.length() > DBNAME_PARAM.length()) {
					database = line.substring(DBNAME_PARAM.length()).trim();
				} else if (line.startsWith(HOSTNAME_PARAM) && line.length() > HOSTNAME_PARAM.length()) {
					hostname = line.substring(HOSTNAME_PARAM.length()).trim();
				} else if (line.startsWith(DSNNAME_PARAM) && line.length() > DSNNAME_PARAM.length()) {
					datasource = line.substring(DSNNAME_PARAM.length()).trim();
				}
			}
		} catch (FileNotFoundException fnfe) {
			fatal(Messager.getMessage("paramfile.notfound", paramFile));
		} catch (IOException ioe) {
			fatal(Messager.getMessage("paramfile.ioerror", ioe.getMessage()));
		}
	}

	/**
	 * Returns the string representation of this type.
	 *
	 * @return the string "global"
	 */
	public String getClassName() {
		// Rhino uses this name in Object.prototype.toString, giving "[object global]".
		return "global";
	}

	/**
	 * Displays the usage and exit.
	 *
	 */
	public static void displayUsage() {
		p(Messager.getMessage("display.usage"));
		// In test mode the usage is printed but parsing continues.
		if (!inTestMode) {
			System.exit(1);
		}
	}
	
	/**
	 * Displays the version and exits.
	 * Displays the dmscripter version. Shows the JavaScript engine
	 * that this interpreter is based on.
	 *
	 * @param basedOn
	 */
	public static void displayVersion(String basedOn) {
		p(Messager.getMessage("display.version", basedOn));
		if (!inTestMode) {
			// This exits with status 1 even though the version was shown.
			System.exit(1);
		}
	}
	
	/**
	 * Displays help.
	 * <p>Displays the help statements for using an interpreter. Shows a list of the
	 * JavaScript commands. A method to perform the interpreter functionality.
	 *
	 */
	public static void help() {
		p(Messager.getMessage("display.help1"));
	}
	
	/**
	 * Prints the arguments to the console to be displayed to the user. The statement 
	 * is evaluated as a string.
	 * @param cx the Context 
	 * @param thisObj
	 * @param args The object to be displayed.
	 * @param funObj
	 * @see org.mozilla.javascript.Context
	 * @see org.mozilla.javascript.Scriptable
	 * @see org.mozilla.javascript.Function
	 */
	public static void print(Context cx, Scriptable thisObj,
							 Object[] args, Function funObj)
	{
		// Arguments are separated by single spaces and a newline always follows, so print() with
		// no arguments emits an empty line.
		for (int i=0; i < args.length; i++) {
			if (i > 0)
				System.out.print(" ");

			// Convert the arguments to a string and print them.
			String s = Context.toString(args[i]);
			System.out.print(s);
		}
		System.out.println();
	}
    
	/**
	 * Sets up and executes quit to halt the interpreter.
	 */
    public static void quit() {
			// Besides setting the flag, the QuitError halts the running script, file or prompt
			// statement alike. The prompt loop in processSource then stops on the flag.
			quitting = true;
			if (MainClass.getInterpreterListener() != null) {
				MainClass.getInterpreterListener().interpreterExited();
			}
			throw new QuitError();
	}


	/**
	 * Sets up and executes exit to halt the interpreter.
	 */
    public static void exit() {
		quitting = true;
		if (MainClass.getInterpreterListener() != null) {
			MainClass.getInterpreterListener().interpreterExited();
		}
		throw new QuitError();
	}

	/**
	 * Thrown by quit() and exit() to halt the interpreter. Being an Error, it passes through the
	 * script's own try and catch, up to the caller that started the script.
	 */
	static class QuitError extends Error {
	}

	/**
	 * Sets and gets the current language version.
	 *
	 * @param cx the Context
	 * @param thisObj
	 * @param args the new version number, optional
	 * @param funObj
	 * @return the language version before the call
	 */
	public static double version(Context cx, Scriptable thisObj,
								 Object[] args, Function funObj) {
		double result = cx.getLanguageVersion();
		if (args.length > 0) {
			double d = Context.toNumber(args[0]);
			// The argument is truncated to int, so 170.9 sets 170. The previous version is
			// returned either way, so version() with no argument only reads it.
			cx.setLanguageVersion((int) d);
		}
		return result;
	}

	/**
	 * Runs the source scripts listed as the command line arguments. The arguments are entered as strings.
	 * @param cx the Context
	 * @param thisObj
	 * @param args the list of scripts to run
	 * @param funObj
	 * @see #processSource(Context, Scriptable, String)
	 */
	public static void runScripts(Context cx, Scriptable thisObj,
								 Object[] args, Function funObj) {

		for (int i = 0; i < args.length; i++) {
			try {
				processSource(cx, global, Context.toString(args[i]));
			} catch (QuitError qe) {
				// quit() or exit() halted the interpreter, so no later script runs.
				break;
			}
		}
	}
	
	/**
	 * The script is evaluated as a string.
	 * The script name, followed by the arguments is passed to processSource. 
	 * If there are no arguments, nothing is run. The current arguments are stored so they can be restored.
	 * New arguments are set.
	 * @param cx the Context
	 * @param thisObj
	 * @param args the script name followed by any arguments.
	 * @param funObj
	 * @see #processSource(Context, Scriptable, String)
	 */
	public static void runScript(Context cx, Scriptable thisObj,
								 Object[] args, Function funObj) {
		if (args == null || args.length <= 0) {
			// no script name was passed!
			return;
		}
		
		String filename = Context.toString(args[0]);
		
		// save off the current arguments property of global (if it exists)
		// and run the script.  Pass the arguments for the script to the
		// script in a new arguments object on the global object.

		Object[] scriptArgs = new Object[args.length - 1];
		for (int j = 1; j < args.length; j++) {
			scriptArgs[j - 1] = Context.toString(args[j]);
		}
		
		// save off the current arguments
		Object oldArgsObj = ScriptableObject.getProperty(global, "arguments");
		
		// create the new arguments
		Scriptable argsObj = cx.newArray(global, scriptArgs);
		// The global arguments property is replaced for the called script and put back afterwards
		// when a previous value was found.
		ScriptableObject.putProperty(global, "arguments", argsObj);
		
		try {
			processSource(cx, global, filename);
		} catch (QuitError qe) {
			// quit() or exit() halted the script.
		}

		// restore the old arguments
		if (oldArgsObj != null) {
			ScriptableObject.putProperty(global, "arguments", oldArgsObj);
		}
	}	

	/**
	 * Runs a script in a new scope and reports its errors.
	 * The script name, followed by the arguments is passed to processSource. 
	 * If there are no arguments, nothing is run. 
	 * Original arguments, if any, are restored afterwards.
	 * @param cx the Context
	 * @param thisObj
	 * @param args the script name followed by any arguments.
	 * @param funObj
	 * @see #processSource(Context, Scriptable, String)
	 */
	public static void run(Context cx, Scriptable thisObj,
								 Object[] args, Function funObj) {
		if (args == null || args.length <= 0) {
			// no script name was passed!
			return;
		}
		
		String filename = Context.toString(args[0]);
		Object oldArgsObj = null;

		Object[] scriptArgs = new Object[args.length - 1];
		for (int j = 1; j < args.length; j++) {
			scriptArgs[j - 1] = Context.toString(args[j]);
		}
		
		// save off the current arguments (if they exist);
		if (thisObj instanceof ScriptableObject) {
			oldArgsObj = ScriptableObject.getProperty(thisObj, "arguments");
		}
				
		try {
			//try to create the scope
			ScriptableObject scope =
					(ScriptableObject) cx.newObject(thisObj);
			// The new scope finds thisObj's properties through its prototype. Its null parent
			// makes it top-level, so the script's top-level definitions land in the new scope and
			// not in thisObj.
			scope.setPrototype(thisObj);
			// Scope should be it's own scope
			scope.setParentScope(null);

			// create the new arguments
			Scriptable argsObj = cx.newArray(scope, scriptArgs);

			// if this in an instance of ScriptableObject
			if (thisObj instanceof ScriptableObject) {
				// new arguments in new scope
				ScriptableObject.putProperty(scope, "arguments", argsObj);
			}

			
			processSource(cx, scope, filename);

		} catch (org.mozilla.javascript.JavaScriptException jse) {
			if (MainClass.getErrorReporter() != null) {
				MainClass.getErrorReporter().error(
    					jse.getMessage(), jse.sourceName(), jse.lineNumber(), null, -1);
			}
		} catch (org.mozilla.javascript.WrappedException we) {
			if (MainClass.getErrorReporter() != null) {
				MainClass.getErrorReporter().error(
    					we.getMessage(), we.sourceName(), we.lineNumber(), we.lineSource(), -1);
			}
		}
		
		// restore the old arguments
		if (oldArgsObj != null && thisObj instanceof ScriptableObject) {
			ScriptableObject.putProperty(thisObj, "arguments", oldArgsObj);
		}
	}	

	/**
	 * The script is evaluated.
	 * The script and arguments are passed to processSource. The current 
	 * arguments are stored to reset later. 
	 * @param cx the Context
	 * @param thisObj
	 * @param args script followed by arguments to be executed
	 * @param funObj
	 * @see #processSource(Context, Scriptable, String)
	 */
	public static void source(Context cx, Scriptable thisObj,
								 Object[] args, Function funObj) {
		if (args != null && args.length > 0) {
			String filename = Context.toString(args[0]);
			Object[] scriptArgs = new Object[args.length - 1];
			for (int j = 1; j < args.length; j++) {
				scriptArgs[j - 1] = Context.toString(args[j]);
			}

			// save off the current arguments (if they exist);
			Object oldArgsObj = null;
			if (thisObj instanceof ScriptableObject) {
				oldArgsObj = ScriptableObject.getProperty(thisObj, "arguments");
			}

			Scriptable argsObj = cx.newArray(thisObj, scriptArgs);

			// set the new arguments on the current scope
			if (thisObj instanceof ScriptableObject) {
				// Unlike run, the script is evaluated in thisObj itself, so its definitions stay
				// visible to the caller. Only arguments is swapped while it runs.
				ScriptableObject.putProperty(thisObj, "arguments", argsObj);
			}

			processSource(cx, thisObj, filename);

			// restore the old arguments
			if (oldArgsObj != null && thisObj instanceof ScriptableObject) {
				ScriptableObject.putProperty(thisObj, "arguments", oldArgsObj);
			}
		}
	}

	/**
	 * Executes the OS/Shell command(s). The arguments are passed to executeOSCommand. 
	 * @param cx the Context.
	 * @param thisObj
	 * @param args The text for the command, entered as one or more strings.
	 * @param funObj
	 */
	public static void system(Context cx, Scriptable thisObj,
								 Object[] args, Function funObj) {
		if (args != null && args.length > 0) {
			// Each argument is a separate command, run in order. Blank ones are skipped by
			// executeOSCommand.
			for (int i=0;i<args.length;i++) {
				executeOSCommand(Context.toString(args[i]));
			}
		}

	}
	
	/**
	 * Executes text as an OS command. The command is passed to the CommandRunner. 
	 * Does nothing if no command is entered.
	 * @param cmd The text for the command.
	 */
	private static void executeOSCommand(String cmd) {
		if (cmd == null || cmd.trim().length() == 0) {
			return;
		}

		CommandRunner cr = new CommandRunner(cmd, System.err, System.out);
		// run() is called directly, not through a new thread, so the command is handled before the
		// next argument is taken.
		cr.run();
	}
	
    /**
	 * Imports the default Dimensions client packages and classes into the scope.
	 * @param cx the Context of the JavaScript scripting engine
	 * @param scope the top level global
	 */
	public static void processDefaultImports(Context cx, Scriptable scope)
	{
		String sourceName = "<initDefaultPackages>";
		System.err.flush();
		
		try {
			// importPackage and importClass are available because MainClass extends
			// ImporterTopLevel. Failures are printed and startup continues.
			String sourceIn = "importPackage(Packages.com.serena.dmclient.objects);\n" +
				"importClass(Packages.com.serena.dmclient.api.DimensionsConnectionManager);\n" +
				"importClass(Packages.com.serena.dmclient.api.DimensionsConnectionDetails);\n";
			
			if (cx.stringIsCompilableUnit(sourceIn)) {
				Object result = cx.evaluateString(scope, sourceIn, sourceName, 1, null);
				if (result != Context.getUndefinedValue()) {
					System.err.println(Context.toString(result));
				}
			}
		} catch (WrappedException we) {
			System.err.println(we.getWrappedException().toString());
			we.printStackTrace();
		} catch (org.mozilla.javascript.EcmaError ee) {
			String errorMessage = Messager.getMessage("msg.uncaughtJSException", ee.toString());
			if (ee.sourceName() != null) {
				Context.reportError(errorMessage,ee.sourceName(), 
						ee.lineNumber(), ee.lineSource(), ee.columnNumber());
			} else {
				Context.reportError(errorMessage);
			}
		} catch (org.mozilla.javascript.EvaluatorException ee) {
			System.err.println("js: " + ee.getMessage());
		} catch (org.mozilla.javascript.JavaScriptException jse) {
			System.err.println("js: " + jse.getMessage());
		}

		System.gc();
	}
	
    /**
	 * Initialize some default globals. In particular defaultDatabase, taken from
	 * the default connection.
	 * @param cx the Context of the JavaScript scripting engine
	 * @param scope the top level global
	 */
	public static void processDefaultVariables(Context cx, Scriptable scope)
	{
		String sourceName = "<initDefaultVariables>;";
		System.err.flush();
		
		try {
			// This must run after processConnect because it reads defaultConnection, which this
			// class never defines. If that name is missing, the resulting EcmaError is reported
			// and defaultDatabase is not created.
			String sourceIn = "defaultDatabase = " +
					"defaultConnection.getObjectFactory().getBaseDatabaseAdmin();\n";
			
			if (cx.stringIsCompilableUnit(sourceIn)) {
				cx.evaluateString(scope, sourceIn, sourceName, 1, null);
			}
		} catch (WrappedException we) {
			System.err.println(we.getWrappedException().toString());
			we.printStackTrace();
		} catch (org.mozilla.javascript.EcmaError ee) {
			String errorMessage = Messager.getMessage("msg.uncaughtJSException", ee.toString());
			if (ee.sourceName() != null) {
				Context.reportError(errorMessage,ee.sourceName(), 
						ee.lineNumber(), ee.lineSource(), ee.columnNumber());
			} else {
				Context.reportError(errorMessage);
			}
		} catch (org.mozilla.javascript.EvaluatorException ee) {
			System.err.println("js: " + ee.getMessage());
		} catch (org.mozilla.javascript.JavaScriptException jse) {
			System.err.println("js: " + jse.getMessage());
		}

		System.gc();
	}
	
    /**
	 * Evaluates a script file, or, if no file is given, prompts the user
	 * for input on stdin and evaluates it.
	 * @param cx the Context of the JavaScript scripting engine
	 * @param scope the top level global
	 * @param filename the script file, or <code>null</code> to read from stdin
	 */
	public static void processSource(Context cx, Scriptable scope, String filename)
	{
		if (filename == null) {
			BufferedReader in = new BufferedReader
				(new InputStreamReader(System.in));
			
			String sourceName = "<stdin>";
			int lineno = 1;
			boolean hitEOF = false;
			// Lines are gathered until they form a compilable unit and are then evaluated
			// together. startline keeps reported line numbers counting across the whole stdin
			// session, so a statement on lines 1-2 makes the next one start at 3.
			do {
				int startline = lineno;
				System.err.print(Messager.getMessage("shell.prompt"));
				System.err.flush();		// Make sure error output is flushed to stderr.
				try {
					String source = "";

					// Collect lines of source to compile.
					while(true) {
						String newline;
						newline = in.readLine();
						if (newline == null) {
							// On EOF, the text gathered so far is still evaluated once before the
							// loop ends. An empty string evaluates to undefined, so nothing is
							// printed.
							hitEOF = true;
							break;
						}
						source = source + newline + "\n";
						lineno++;
						// Continue collecting as long as more lines
						// are needed to complete the current
						// statement.  stringIsCompilableUnit is also
						// true for string with errors so an
						// error will not cause collection to stop.
						if (cx.stringIsCompilableUnit(source))
							break;
					}

					Object result = cx.evaluateString(scope, source, sourceName, startline, null);
					// Results go to stderr like the prompt, leaving stdout to print().
					if (result != Context.getUndefinedValue())
						System.err.println(Context.toString(result));
				} catch (WrappedException we) {
					System.err.println(we.getWrappedException().toString());
					we.getWrappedException().printStackTrace();
				} catch (org.mozilla.javascript.EcmaError ee) {
					String errorMessage = Messager.getMessage("msg.uncaughtJSException", ee.toString()); 
					if (ee.sourceName() != null) {
						Context.reportError(errorMessage,ee.sourceName(), 
								ee.lineNumber(), ee.lineSource(), ee.columnNumber());
					} else {
						Context.reportError(errorMessage);
					}
				} catch (org.mozilla.javascript.EvaluatorException ee) {
					System.err.println("js: " + ee.getMessage());
				} catch (org.mozilla.javascript.JavaScriptException jse) {
					System.err.println("js: " + jse.getMessage());
				} catch (IOException ioe) {
					System.err.println(ioe.toString());
				} catch (QuitError qe) {
					// quit() or exit() was called; the loop ends on the flag.
				}
				// Catch EOF (control-D on unix, control-Z on windows)
			} while (!quitting && !hitEOF);
			System.err.println();
		} else {
			FileReader in = null;
			try {
				in = new FileReader(filename);
			} catch (FileNotFoundException ex) {
				Context.reportError(Messager.getMessage("msg.couldnt.open", filename));
				return;
			}

			try {
				String sourceName = filename;
				int lineno = 1;
				
				cx.evaluateReader(scope, in, sourceName, lineno, null);
			} catch (org.mozilla.javascript.WrappedException we){
				if (MainClass.getErrorReporter() != null) {
					MainClass.getErrorReporter().error(
	    					we.getMessage(), we.sourceName(), we.lineNumber(), we.lineSource(), -1);
				} else {
					System.err.println("js: " + we.getMessage());
				}
			} catch (org.mozilla.javascript.EvaluatorException ee) {
				if (MainClass.getErrorReporter() != null) {
					MainClass.getErrorReporter().error(
	    					ee.getMessage(), null, -1, null, -1);
				} else {
					System.err.println("js: " + ee.getMessage());
				}
			} catch (org.mozilla.javascript.JavaScriptException jse) {
			 	// Need to serialize the JavaScript exception value here so
			 	// it will be easier for the user to debug
			 	Object javaObject = null;
			 	if (jse.getValue() instanceof Scriptable) {
			 		// A thrown JavaScript object is converted to its default value, so the
			 		// reporter shows the object's own text rather than the generic exception
			 		// message.
			 		javaObject = ((Scriptable) jse.getValue()).getDefaultValue(null);
			 	}
				if (MainClass.getErrorReporter() != null) {
			 		String message = (javaObject == null) ? jse.getMessage() : ((String) javaObject);
					MainClass.getErrorReporter().error(
	    					message, jse.sourceName(), jse.lineNumber(), null, -1);
				} else {
					System.err.println("js: " + jse.getMessage());
				}
			} catch (org.mozilla.javascript.EcmaError ecErr) {
				if (MainClass.getErrorReporter() != null) {
					MainClass.getErrorReporter().error(
	    					ecErr.getMessage(), null, -1, null, -1);
				} else {
					System.err.println("js: " + ecErr.getMessage());
				}
			} catch (IOException ioe) {
				if (MainClass.getErrorReporter() != null) {
					MainClass.getErrorReporter().error(
	    					ioe.getMessage(), null, -1, null, -1);
				} else {
					System.err.println(ioe.toString());
				}
			} finally {
				try {
					// in is non-null here because a failed open returns before this try.
					in.close();
				} catch (IOException ioe) {
					System.err.println(ioe.toString());
				}
			}
		}

        System.gc();
	}
        
    /**
     * Prints string to stdout and flushes the stream. 
     * 
     *  @param s the String 
     */
    private static void p(String s) 
    {
        System.out.println(s);
        System.out.flush();
    }
    
    /**
     * Prints string to stderr and flushes the stream.  
     * 
     * @param s the String
     */
    private static void pe(String s) 
    {
        System.err.println(s);
        System.err.flush();
    }

    /**
     * Displays the statement and exits.
     * @param s the String to be displayed to the user.
     */
    private static void fatal(String s) 
    {
         pe(s);
         // In test mode fatal returns, and the caller carries on.
         if (!inTestMode) {
         	System.exit(1);
         }
    }

    /**
     * These fields are shared across the whole JVM and are filled by processOptions and
     * processParamFile.
     */
    static String username = null;
    static String password = null;
    static String database = null;
    static String hostname = null;
    static String datasource = null;
    static MainClass global;
    static boolean quitting;
	private static ErrorReporter reporter;
	static String file = null;
	static String paramfile = null;
	static String[] scriptArgs = null;
	private static final String USER_PARAM = "-user";
	private static final String PASS_PARAM = "-pass";
	private static final String DBNAME_PARAM = "-dbname";
	private static final String HOSTNAME_PARAM = "-host";
	private static final String DSNNAME_PARAM = "-dsn";
	private static final String HELP_PARAM = "-help";
	private static final String VERSION_PARAM = "-version";
	private static final String FILE_PARAM = "-file";
	private static final String PARAM_PARAM = "-param";
}
