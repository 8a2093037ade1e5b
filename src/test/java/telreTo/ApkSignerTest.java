/*
 * Tests the ApkSigner command line end to end by starting it as a separate java process whose
 * user.home is a fresh temporary folder. Each run's combined stdout and stderr go into a shared
 * field, and its exit status is returned. Tests then check the printed messages, the debug
 * keystore under .android, and whether Debian's apksigner accepts the result. Every test signs its
 * own copy of the sample APK, so the checked-in file stays unchanged.
 */
package telreTo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs telreTo.ApkSigner in a child JVM, since usage and argument errors end in System.exit, with
 * the real keytool of this JDK and the real apksigner of Debian's package.
 */
public class ApkSignerTest {
  /**
   * Serves both as --sdkhome and as the root for apksigner under build-tools/debian, matching the
   * "debian" build tools version passed when signing.
   */
  private static final String SDK_HOME = "/usr/lib/android-sdk";
  /**
   * Child processes and keytool come from the same JDK that runs the tests.
   */
  private static final String JAVA_HOME = System.getProperty("java.home");

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Overwritten by every run, so each assertion on it must follow the run it is meant to check.
   */
  private String output;

  /**
   * Overriding user.home makes the signer's ~/.android resolve inside the temporary folder, and
   * the test classpath lets the child load ApkSigner.
   */
  private int run(File home, String... args) throws Exception {
    List<String> cmd = new ArrayList<String>(Arrays.asList(JAVA_HOME + "/bin/java", "-Duser.home=" + home,
        "-cp", System.getProperty("java.class.path"), "telreTo.ApkSigner"));
    cmd.addAll(Arrays.asList(args));
    ProcessBuilder builder = new ProcessBuilder(cmd).redirectErrorStream(true);
    // The child starts without any ANDROID_SDK_HOME inherited from the test environment.
    builder.environment().remove("ANDROID_SDK_HOME");
    Process p = builder.start();
    // The \A delimiter makes next() return the whole stream as one token. Reading it before
    // waitFor drains the pipe, so a chatty child cannot block on a full buffer.
    output = new Scanner(p.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    return p.waitFor();
  }

  private int sign(File home, File workspace, File apk) throws Exception {
    return run(home, "--workspacepath", workspace.getPath(), "--apkpath", apk.getPath(),
        "--javahome", JAVA_HOME, "--sdkhome", SDK_HOME, "--buildtoolsversion", "debian");
  }

  private File unsignedApk() throws Exception {
    File apk = new File(tmp.newFolder(), "app.apk");
    Files.copy(new File("src/test/data/unsigned.apk").toPath(), apk.toPath());
    return apk;
  }

  private static boolean verifies(File apk) {
    return ApkSigningUtil.runCommand(
        new String[] { SDK_HOME + "/build-tools/debian/apksigner", "verify", apk.getPath() }, true);
  }

  @Test(timeout = 60000)
  public void signsWithANewDebugKeyThenReusesIt() throws Exception {
    File home = tmp.newFolder();
    File apk = unsignedApk();
    // A fresh home has no keystore yet, so this first signing must create .android/debug.keystore.
    assertEquals(0, sign(home, tmp.newFolder(), apk));
    File key = new File(home, ".android/debug.keystore");
    assertTrue(output, output.contains("Signed the Apk=" + apk));
    assertTrue(key.isFile());
    assertTrue(verifies(apk));

    // A second signing with the same home must reuse the key, so the keystore bytes have to stay
    // identical.
    byte[] before = Files.readAllBytes(key.toPath());
    File second = unsignedApk();
    assertEquals(0, sign(home, tmp.newFolder(), second));
    assertTrue(output, output.contains("Debug Key not expired"));
    assertArrayEquals(before, Files.readAllBytes(key.toPath()));
    assertTrue(verifies(second));

    // Output beyond a pipe's 64 KiB, on stdout and then on stderr, is read while the tool runs.
    assertTrue(ApkSigningUtil.runCommand(new String[] { "sh", "-c",
        "head -c 70000 /dev/zero | tr '\\0' x; head -c 70000 /dev/zero | tr '\\0' y >&2" }, true));
  }

  @Test
  public void renewsAnExpiredOrAliaslessKeyAndFallsBackToTheWorkspace() throws Exception {
    // Starting two days ago with one day of validity means the key expired a day ago.
    String[] expired = { "-alias", "androiddebugkey", "-startdate", "-2d", "-validity", "1" };
    // The second case is a valid keystore that lacks the androiddebugkey alias, which must also be
    // replaced.
    for (String[] bad : new String[][] { expired, { "-alias", "otheralias" } }) {
      File home = tmp.newFolder();
      File key = new File(home, ".android/debug.keystore");
      key.getParentFile().mkdir();
      List<String> keytool = new ArrayList<String>(Arrays.asList(JAVA_HOME + "/bin/keytool", "-genkey",
          "-keyalg", "RSA", "-dname", "CN=Test", "-keypass", "android", "-storepass", "android",
          "-keystore", key.getPath()));
      keytool.addAll(Arrays.asList(bad));
      assertTrue(ApkSigningUtil.runCommand(keytool.toArray(new String[0]), true));
      File apk = unsignedApk();
      sign(home, tmp.newFolder(), apk);
      assertTrue(output, output.contains("Key generation successful at location=" + key));
      assertTrue(ApkSigningUtil.keyValidityCheck(key.getPath()));
      assertTrue(verifies(apk));
    }

    File home = tmp.newFolder();
    // A plain file named .android keeps the directory from being created, so the signer must fall
    // back to debug.keystore in the workspace.
    assertTrue(new File(home, ".android").createNewFile());
    File workspace = tmp.newFolder();
    File apk = unsignedApk();
    sign(home, workspace, apk);
    assertTrue(output, output.contains("using debugkey=" + new File(workspace, "debug.keystore")));
    assertTrue(verifies(apk));
  }

  @Test
  public void printsUsageForNoOptionsAndHelp() throws Exception {
    for (String[] args : new String[][] { {}, { "--help" } }) {
      // Both an empty argument list and --help end with exit status 255 after printing usage.
      assertEquals(255, run(tmp.getRoot(), args));
      assertTrue(output, output.contains("java -jar APKSigner.jar --workspacepath"));
      assertTrue(output, output.contains("--buildtoolsversion <buildToolsVersion"));
    }
  }

  @Test
  public void reportsAMissingOrUnknownOptionAndSignsNothing() throws Exception {
    File home = tmp.newFolder();
    File apk = unsignedApk();
    byte[] before = Files.readAllBytes(apk.toPath());
    // --buildtoolsversion is left out. The APK must stay byte-for-byte unchanged, and no .android
    // may be created.
    assertEquals(255, run(home, "--workspacepath", home.getPath(), "--apkpath", apk.getPath(),
        "--javahome", JAVA_HOME, "--sdkhome", SDK_HOME));
    assertTrue(output, output.contains("ERROR - buildToolsVersion argument is missing."));
    assertTrue(output, output.contains("\nCould not sign the apk"));
    assertArrayEquals(before, Files.readAllBytes(apk.toPath()));
    assertFalse(new File(home, ".android").exists());

    assertEquals(255, run(home, "--bogus"));
    assertTrue(output, output.contains("\"--bogus\" is not a valid option"));
    assertTrue(output, output.contains("\nCould not sign the apk"));
  }

  @Test
  public void leavesAFileThatIsNoApkAsItWas() throws Exception {
    File notApk = tmp.newFile("not.apk");
    Files.write(notApk.toPath(), "not an apk".getBytes("UTF-8"));
    // The exit status is not checked here; only the failure message and the untouched contents
    // matter.
    sign(tmp.newFolder(), tmp.newFolder(), notApk);
    assertTrue(output, output.contains("Could not sign the Apk=" + notApk));
    assertEquals("not an apk", new String(Files.readAllBytes(notApk.toPath()), "UTF-8"));
  }
}
