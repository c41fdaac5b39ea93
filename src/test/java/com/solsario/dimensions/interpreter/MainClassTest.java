/*
 * Runs MainClass.main end to end with standard output, error and input redirected, then checks
 * what was printed, the reported errors and the listener's events. MainClass keeps options, flags,
 * handlers and the connection in static fields that outlast a run, so reset clears handlers and
 * the connection before each test and the private main helper clears the login options before each
 * start. restore puts back the process streams and the connection property. Other helpers build
 * login arguments, write scripts into a temporary folder, record listener events and evaluate
 * checks in the global scope that the last run left.
 */
package com.solsario.dimensions.interpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.RhinoException;

/**
 * Runs the interpreter's jobs through MainClass in test mode, against the client API stand-in in
 * stubs/, and reads what they print.
 */
public class MainClassTest
{
  /**
   * Each test gets a fresh directory for its script and parameter files, deleted after the test.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The four pairs a login needs; DimensionsConnectionManager refuses a login that lacks any of
   * user name, password, database or data source name.
   */
  private static final String[] LOGIN = {"-user", "u", "-pass", "p", "-dbname", "db", "-dsn", "dsn"};
  /**
   * These are captured when the test object is built, before any redirection, so the real streams
   * can be put back.
   */
  private final PrintStream stdout = System.out;
  private final PrintStream stderr = System.err;
  private final InputStream stdin = System.in;
  private String out;
  private String err;

  /** A connection class chosen by the system property; it records what it was asked. */
  public static class RecordingConnection extends Connection
  {
    /**
     * Static so the test can read the record without holding the instance that gets created; the
     * test clears it before use.
     */
    static List<String> calls = new ArrayList<String>();

    public void connect (Map map)
    {
      // Only the user name under "login.username" is recorded, so LOGIN yields "connect u".
      calls.add("connect " + map.get("login.username"));
    }

    public void disconnect ()
    {
      calls.add("disconnect");
    }
  }

  @Before
  public void reset () throws Exception
  {
    // Without this reset, a reporter, listener or cached connection set by an earlier test would
    // carry into this one; the null reporter sends errors down the default path.
    MainClass.setInTestMode(true);
    MainClass.setErrorReporter(null);
    MainClass.setInterpreterListener(null);
    // The field is written by reflection; clearing it makes the next run choose its connection
    // class again.
    setStatic(Connection.class, "instance", null);
    System.clearProperty("com.solsario.dimensions.Connection");
  }

  @After
  public void restore ()
  {
    System.setOut(stdout);
    System.setErr(stderr);
    System.setIn(stdin);
    // This is cleared again afterwards, so a test that sets the property and then fails cannot
    // steer the connection class of later tests.
    System.clearProperty("com.solsario.dimensions.Connection");
  }

  /**
   * setAccessible lets the write pass access checks; the null target works only because the field
   * is static.
   */
  private static void setStatic (Class<?> c, String name, Object value) throws Exception
  {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    f.set(null, value);
  }

  /** Runs main as a new start would: the options and flags of the last run are cleared. */
  private void main (String input, String... args) throws Exception
  {
    // Options are only overwritten when given, so leftovers from the last run are cleared here;
    // loginFailed is set by reflection.
    MainClass.username = MainClass.password = MainClass.database = null;
    MainClass.hostname = MainClass.datasource = MainClass.file = MainClass.paramfile = null;
    MainClass.scriptArgs = null;
    MainClass.quitting = false;
    setStatic(MainClass.class, "loginFailed", false);
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    ByteArrayOutputStream e = new ByteArrayOutputStream();
    System.setOut(new PrintStream(o, true));
    System.setErr(new PrintStream(e, true));
    // The given text becomes the interactive session's input; standard input is put back only in
    // restore.
    System.setIn(new ByteArrayInputStream(input.getBytes()));
    try
    {
      MainClass.main(args);
    }
    finally
    {
      // The streams are put back even when main throws, so a failure does not leave JUnit's own
      // output captured.
      System.setOut(stdout);
      System.setErr(stderr);
    }
    out = o.toString();
    err = e.toString();
  }

  private static String[] login (String... more)
  {
    // For example, login("-host", "h1") gives the eight LOGIN items followed by -host h1, ten in
    // all.
    String[] args = new String[LOGIN.length + more.length];
    System.arraycopy(LOGIN, 0, args, 0, LOGIN.length);
    System.arraycopy(more, 0, args, LOGIN.length, more.length);
    return args;
  }

  private String script (String name, String source) throws Exception
  {
    // newFile fails on a name already used in this test's folder, so each script in one test needs
    // its own name.
    File f = tmp.newFile(name);
    Files.write(f.toPath(), source.getBytes());
    return f.getPath();
  }

  /** Registers a listener; the list it returns fills with its events. */
  private static List<String> listenForEvents ()
  {
    final List<String> events = new ArrayList<String>();
    // The anonymous listener appends to the captured list, so its order, such as [started,
    // exited], shows the order of the calls.
    MainClass.setInterpreterListener(new InterpreterListener()
    {
      public void interpreterStarted () { events.add("started"); }
      public void interpreterExited () { events.add("exited"); }
    });
    return events;
  }

  /** The message of the failure of the script in the last run's global scope, or null. */
  private static String failureOf (String source)
  {
    // A new Context evaluates in MainClass.global, so the last run's variables are visible; a
    // Rhino failure returns its message instead of propagating.
    Context cx = Context.enter();
    try
    {
      cx.evaluateString(MainClass.global, source, "check", 1, null);
      return null;
    }
    catch (RhinoException e)
    {
      return e.getMessage();
    }
    finally
    {
      Context.exit();
    }
  }

  //--------------------------------------------------------------------
  // One test a job
  //--------------------------------------------------------------------
  @Test
  public void interactiveSessionEvaluatesUntilQuitAndCloses () throws Exception
  {
    // The statement spans two lines, so 3 is echoed only once it is complete; quit() stops input,
    // so 'late' never prints, and arguments is empty here.
    main("var x = 1 +\n 2;\nx\nnoSuch()\nprint(defaultDatabase, arguments.length)\nquit()\nprint('late')\n",
         login("-host", "h1"));
    // The prompt goes to standard error, which leaves only print's text in out.
    assertTrue(err, err.startsWith("js> "));
    assertTrue(err, err.contains("js> 3\n"));
    assertTrue(err, err.contains("\"noSuch\" is not defined"));
    assertEquals("database db on dsn at h1 0\n", out);
    // The session closed the connection on its way out, so the check hits the connection's closed
    // state.
    assertTrue(failureOf("defaultConnection.getObjectFactory()").contains("closed"));
  }

  @Test
  public void interactiveSessionEndsAtEndOfInputAndOnExit () throws Exception
  {
    // exit() ends the session like quit(); the second run shows that end of input alone ends it
    // too.
    main("print(1)\nexit()\nprint(2)\n", LOGIN);
    assertEquals("1\n", out);
    main("print(3)\n", LOGIN);
    assertEquals("3\n", out);
    assertTrue(failureOf("defaultConnection.close()").contains("closed"));
  }

  @Test
  public void scriptFileGetsItsArguments () throws Exception
  {
    // Words after the -file path become the script's arguments.
    main("", login("-file", script("a.js", "print(arguments.length, arguments[0], arguments[1])"), "a", "b"));
    assertEquals("2 a b\n", out);
    assertEquals("", err);
    // quit() ends the script even inside try and catch, so 2 never prints.
    main("", login("-file", script("q.js", "print(1);\ntry { quit(); } catch (e) { }\nprint(2);")));
    assertEquals("1\n", out);
  }

  @Test
  public void parameterFileLinesAreTrimmedAndMixWithOptions () throws Exception
  {
    // The expected pdb shows that the last -dbname wins and that neither the bare -dbname line nor
    // "noise" leaves a mark.
    String params = script("p.txt", "  -user   pu \n-pass pp\n-dbname\n-dbname first\n-dbname pdb\n-host ph\n-dsn pdsn\nnoise\n");
    main("", "-param", params, "-file", script("a.js", "print(defaultDatabase)"));
    assertEquals("database pdb on pdsn at ph\n", out);
    // A -dsn given after -param replaces the file's pdsn.
    main("", "-param", params, "-dsn", "other", "-file", script("b.js", "print(defaultDatabase)"));
    assertEquals("database pdb on other at ph\n", out);
  }

  @Test
  public void usageVersionAndOptionErrors () throws Exception
  {
    main("", "-help");
    assertTrue(out, out.startsWith("Usage:"));
    main("");
    assertTrue(out, out.contains("-param <file>"));
    main("", login("-bogus"));
    assertTrue(out, out.startsWith("Usage:"));
    main("", "-version");
    assertTrue(out, out.startsWith("The interpreter 1.0, based on Rhino 1.7.15"));
    main("", "-user", "u", "-pass");
    assertTrue(err, err.contains("No password given"));
    main("", "-user", "u", "-pass", "p", "-dsn", "s");
    assertTrue(err, err.contains("No database given"));
    // A missing parameter file is named on standard error.
    main("", "-param", new File(tmp.getRoot(), "none.txt").getPath());
    assertTrue(err, err.contains("none.txt\" not found"));
  }

  @Test
  public void refusedLoginIsReportedWithoutLogout () throws Exception
  {
    List<String> events = listenForEvents();
    // The empty password reaches the connection manager and is refused; the listener sees only
    // exited.
    main("print('never')", "-user", "u", "-pass", "", "-dbname", "d", "-dsn", "s");
    assertTrue(err, err.contains("Login refused: no password given"));
    assertEquals("", out);
    assertEquals("[exited]", events.toString());
  }

  @Test
  public void shellFunctions () throws Exception
  {
    // version(170) returns the previous version, 0, and version() then returns 170, both echoed
    // after the prompt.
    main("help()\nprint('a', 1, true)\nprint()\nversion(170)\nversion()\n", LOGIN);
    assertTrue(out, out.contains("system(cmd, ...)"));
    assertTrue(out, out.endsWith("a 1 true\n\n"));
    assertTrue(err, err.contains("js> 0\njs> 170\n"));
  }

  @Test
  public void systemRunsEachCommandToTheEndInOrder () throws Exception
  {
    // The blank command adds nothing; each command's output, split by stream, is complete before
    // the next command and before 'after'.
    main("", login("-file", script("s.js", "system('echo one', 'echo two >&2; echo three', ' '); print('after')")));
    assertEquals("one\nthree\nafter\n", out);
    assertEquals("two\n", err);
  }

  @Test
  public void sourceAndRunSwapArgumentsAndScope () throws Exception
  {
    // source runs lib.js in the caller's scope with x and y as arguments, then gives back the
    // caller's one argument; run also sees shared, but its libVar stays apart and 'kept' survives.
    String lib = script("lib.js", "var libVar = arguments.join('+'); print(arguments, shared);");
    main("", login("-file", script("main.js",
        "var shared = 's'; source(arguments[0], 'x', 'y'); print(arguments.length, libVar);"
        + "libVar = 'kept'; run(arguments[0], 'z'); print(arguments.length, libVar);"), lib));
    assertEquals("x,y s\n1 x+y\nz s\n1 kept\n", out);
  }

  @Test
  public void errorsGoToTheDefaultReporterWithSourceAndLine () throws Exception
  {
    String bad = script("bad.js", "var a = 1;\nvar b = ;\n");
    main("", login("-file", bad));
    // The line has the form that ScriptErrorReporter.report builds: "js: ", the source name, the
    // line number, the message, then the offending line.
    assertTrue(err, err.contains("js: " + bad + ", line 2: syntax error\nvar b = ;\n"));
  }

  @Test
  public void errorsGoToTheReporterThatWasSet () throws Exception
  {
    final List<String> errors = new ArrayList<String>();
    MainClass.setErrorReporter(new ErrorReporter()
    {
      public void warning (String m, String s, int l, String ls, int o) { }
      public void error (String m, String s, int l, String ls, int o) { errors.add(m); }
      public EvaluatorException runtimeError (String m, String s, int l, String ls, int o)
      {
        return new EvaluatorException(m, s, l, ls, o);
      }
    });
    // Four failures reach the set reporter's error once each: a thrown Error, an undefined name, a
    // missing file and an interactive call; the thrown string goes to standard error.
    main("", login("-file", script("t.js", "throw new Error('boom')")));
    main("", login("-file", script("r.js", "undefinedName.x")));
    main("", login("-file", new File(tmp.getRoot(), "missing.js").getPath()));
    main("noSuch()\nthrow 'raw'\n", LOGIN);
    assertEquals(errors.toString(), 4, errors.size());
    assertEquals("Error: boom", errors.get(0));
    assertTrue(errors.get(1), errors.get(1).contains("\"undefinedName\" is not defined"));
    assertTrue(errors.get(2), errors.get(2).startsWith("Couldn't open file"));
    assertTrue(errors.get(3), errors.get(3).contains("\"noSuch\" is not defined"));
    assertTrue(err, err.contains("js: raw"));
  }

  @Test
  public void connectionClassComesFromThePropertyThenTheFile () throws Exception
  {
    // The named class is the one used; in the second half no such class exists, and the run still
    // prints the database text.
    System.setProperty("com.solsario.dimensions.Connection", RecordingConnection.class.getName());
    RecordingConnection.calls.clear();
    main("", LOGIN);
    assertEquals("[connect u, disconnect]", RecordingConnection.calls.toString());

    setStatic(Connection.class, "instance", null);
    System.setProperty("com.solsario.dimensions.Connection", "no.such.Connection");
    main("print(defaultDatabase)", LOGIN);
    assertEquals("database db on dsn at (default server)\n", out);
  }

  @Test
  public void quotesAndBackslashesReachTheLogin () throws Exception
  {
    // The quote, backslash and newline arrive unchanged in the database text.
    main("print(defaultDatabase)", "-user", "u", "-pass", "it's\\", "-dbname", "o'b\\d\n2", "-dsn", "s");
    assertEquals("database o'b\\d\n2 on s at (default server)\n", out);
  }

  @Test
  public void embeddingCallerRunsScriptsInTheGlobalScope () throws Exception
  {
    List<String> events = listenForEvents();
    main("", LOGIN);
    assertEquals("[started, exited]", events.toString());

    String one = script("one.js", "var fromOne = arguments.join('-');");
    String two = script("two.js", "print(fromOne, arguments.length); exit(); print('late');");
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    System.setOut(new PrintStream(o, true));
    Context cx = Context.enter();
    try
    {
      // Both calls share global, so two.js sees fromOne; two.js gets no extra arguments, so length
      // is 0, and exit() stops it before 'late'.
      MainClass.runScript(cx, MainClass.global, new Object[] {one, "p", "q"}, null);
      MainClass.runScripts(cx, MainClass.global, new Object[] {two}, null);
    }
    finally
    {
      Context.exit();
      System.setOut(stdout);
    }
    assertEquals("p-q 0\n", o.toString());
  }
}
