/*
 * Parses the command-line options with args4j into the nested Flags object and records whether
 * anything went wrong. The constructor does all the work, and callers then read hasErrors and the
 * flags fields. The five path options are all-or-nothing: once any of them is given, each missing
 * or empty one is reported. Empty arguments or the help option print usage and exit the process
 * before the constructor returns.
 */
package telreTo;

import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.kohsuke.args4j.OptionDef;
import org.kohsuke.args4j.spi.BooleanOptionHandler;
import org.kohsuke.args4j.spi.Setter;

public class CommandLineArgsExtractor {
  /**
   * Set by reportError and never cleared.
   */
  private boolean errors = false;

  /**
   * Current parsed flags from the command line in {@link #initConfigFromFlags(String[], PrintStream, PrintStream)}.
   */
  protected final Flags flags = new Flags();
  /**
   * Non-null only while initConfigFromFlags runs, which is the only time reportError may be
   * called.
   */
  private PrintStream errorStream;

  public CommandLineArgsExtractor(String[] args) {
    initConfigFromFlags(args, System.out, System.err);
  }

  /**
   * Parses the command line arguments into {@link #flags} and reports missing arguments.
   */
  private void initConfigFromFlags(String[] args, PrintStream out, PrintStream err) {
    errorStream = err;
    try {
      // After a parse error, checking continues with whatever options were already set.
      flags.parse(args);
    } catch (CmdLineException e) {
    	reportError(e.getMessage());
    }
    // Example: only --apkpath given gives four separate missing-argument errors.
    if (flags.workSpacePath != null || flags.apkPath != null || flags.javaHome != null || flags.sdkHome!=null || flags.buildToolsVersion!=null) {
      if (flags.workSpacePath == null || flags.workSpacePath.length() == 0) {
    	  reportError("ERROR - workSpacePath  argument is missing.");
      }

      if (flags.apkPath == null || flags.apkPath.length() == 0) {
    	  reportError("ERROR - apkPath  argument is missing.");
      }
      
      if (flags.javaHome == null || flags.javaHome.length() == 0) {
    	  reportError("ERROR - javaHome argument is missing.");
      }
      
      if (flags.sdkHome == null || flags.sdkHome.length() == 0) {
    	  reportError("ERROR - sdkHome argument is missing.");
      }
      
      if (flags.buildToolsVersion == null || flags.buildToolsVersion.length() == 0) {
    	  reportError("ERROR - buildToolsVersion argument is missing.");
      }
    }

    // Exits even if errors were reported. Exit status -1 is the same one ApkSigner uses for
    // errors.
    if (flags.displayHelp || args.length == 0) {
    	flags.printUsage(out);
    	System.exit(-1);
    }

    errorStream = null;
  }

  /**
   * Report the specified error message to the console, and set the error flag.
   * 
   * @param message Error message
   */
  private void reportError(String message) {
	  // Printed once per error, so several missing options print this line several times.
	  System.out.println("##############Could not sign the apk");
    errors = true;
    errorStream.println("\n" + message);
    errorStream.flush();
  }

  public boolean hasErrors() {
    return errors;
  }

  static class Flags {
    private final CmdLineParser parser;

    Flags() {
      parser = new CmdLineParser(this);
    }

    @Option(name = "--help", aliases = "-h", handler = HelpOptionHandler.class,
        usage = "Show the command line usage for an action", metaVar = "")
    private boolean displayHelp = false;
    
    @Option(name = "--workspacepath", usage = "Path of the workspace", metaVar = "<workSpacePath>")
    protected String workSpacePath;

    @Option(name = "--apkpath", usage = "Path of the apk file", metaVar = "<apkPath>")
    protected String apkPath;

    @Option(name = "--javahome", usage = "Path of the java home", metaVar = "<javaHome>")
    protected String javaHome;
    
    @Option(name = "--sdkhome", usage = "Path of the android sdk", metaVar = "<sdkHome>")
    protected String sdkHome;
    
    @Option(name = "--buildtoolsversion", usage = "Build tools version", metaVar = "<buildToolsVersion>")
    protected String buildToolsVersion;
    
    /**
     * Returning null keeps any default value out of the --help line in the usage text.
     */
    public static class HelpOptionHandler extends BooleanOptionHandler {
        public HelpOptionHandler(CmdLineParser parser, OptionDef option, Setter<Boolean> setter) {
          super(parser, option, setter);
        }

        @Override
        public String printDefaultValue() {
          return null;
        }
      }

    private void parse(String[] args) throws CmdLineException {
      parser.parseArgument(args);
    }
  


   
    private void printUsage(PrintStream ps) {
      // The args4j option list is written through a UTF-8 writer over the same stream, after the
      // sample command.
      OutputStreamWriter writer = new OutputStreamWriter(ps, StandardCharsets.UTF_8);

      ps.println("\nSample Command to sign APK  \n\n java -jar APKSigner.jar --workspacepath  C:/Workspace/ --apkpath  C:/Sample/build/Sample-debug.apk  --javahome   C:/java/jdk --sdkhome C:/android-sdk-windows --buildtoolsversion 29.0.2");
      ps.println("\nOptions:");
      parser.printUsage(writer, null);
      ps.flush();
    }
  }

}
