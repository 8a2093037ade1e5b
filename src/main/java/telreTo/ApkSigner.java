/*
 * Finds or creates an Android debug keystore and then signs the APK named on the command line with
 * it. Arguments are parsed and checked first, and any error ends the process. The key is looked
 * for, or generated, in the .android folder under the home directory, then in the workspace
 * folder. The static fields are set before any ApkSigningUtil call because createKey and signApk
 * read them.
 */
package telreTo;

import java.io.IOException;
import java.security.cert.CertificateException;

public class ApkSigner {

	static String workspacePath;
	static String apkPath;
	/**
	 * Read by ApkSigningUtil: javaHome locates keytool, while sdkhome and buildtoolsversion build
	 * the apksigner path.
	 */
	static String javaHome;
	static String appId;
	static String sdkhome;
	static String buildtoolsversion;
		
	public static void main(String[] args) throws IOException, CertificateException  {
		CommandLineArgsExtractor signingArgsExtractor = new CommandLineArgsExtractor(args);
		// True when parsing failed or when some path options were given but others were missing or
		// empty.
		if (signingArgsExtractor.hasErrors()) {
			System.out.println("Could not sign the apk");
			System.exit(-1);
		}

		workspacePath = signingArgsExtractor.flags.workSpacePath;
		apkPath = signingArgsExtractor.flags.apkPath;
		javaHome = signingArgsExtractor.flags.javaHome;
		sdkhome = signingArgsExtractor.flags.sdkHome;
		buildtoolsversion = signingArgsExtractor.flags.buildToolsVersion;

		System.out.println("Getting .andorid folder location");
		
			String keyFolderPath = ApkSigningUtil.getDefaultDebugKeyFolderPath();
			String debugkeyLocation = null;
			if (keyFolderPath != null)
				debugkeyLocation = ApkSigningUtil.searchKeyOrCreateKey(keyFolderPath);

			// Falls back to the workspace when no home folder was usable or no valid key could be
			// found or generated there.
			if (debugkeyLocation == null) {
				if (workspacePath != null) {
					debugkeyLocation = ApkSigningUtil.searchKeyOrCreateKey(workspacePath);
				}
			}

			boolean result = false;
			if (debugkeyLocation != null) {
				System.out.println("Signing the Apk=" + apkPath + " with debugkey=" + debugkeyLocation);
				result = ApkSigningUtil.signApk(apkPath, debugkeyLocation);
				if (result)
					System.out.println("Signed the Apk=" + apkPath + "\tusing debugkey=" + debugkeyLocation);
				else
					System.out.println("Could not sign the Apk=" + apkPath + "\tusing debugkey=" + debugkeyLocation);
			} else {
				System.out.println("Key not found. Key generation also failed. Could not sign the apk.");
			}

		}

	}
