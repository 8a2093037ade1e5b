/*
 * Locates, validates, generates and uses a debug keystore, running the JDK keytool and the SDK
 * apksigner as external processes. searchKeyOrCreateKey looks for debug.keystore in a folder and
 * keeps it only if keyValidityCheck accepts it. Otherwise it deletes the file and calls createKey.
 * getDefaultDebugKeyFolderPath picks the folder that holds the key from system properties and
 * environment variables. createKey and signApk each build an argument array for runCommand, which
 * succeeds only on exit status 0. Both read static fields of ApkSigner, so those must be assigned
 * first.
 */
package telreTo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;

public class ApkSigningUtil {
  public static final String FOLDER_DOT_ANDROID = ".android";

  /**
   * Each constant says whether its name is looked up as a system property, an environment
   * variable, or both.
   */
  public enum EnvVar {
    ANDROID_SDK_HOME("ANDROID_SDK_HOME", true, true),
    USER_HOME("user.home", true, false),
    HOME("HOME", false, true);

    final String mName;
    final boolean mIsSysProp;
    final boolean mIsEnvVar;

    private EnvVar(String name, boolean isSysProp, boolean isEnvVar) {
      mName = name;
      mIsSysProp = isSysProp;
      mIsEnvVar = isEnvVar;
    }

    public String getName() {
      return mName;
    }
  }

  /**
   * Returns the path of a usable debug.keystore inside the folder, or null. Exceptions from
   * loading an existing store propagate to the caller rather than triggering regeneration.
   */
  public static final String searchKeyOrCreateKey(String keyFolderPath) throws CertificateException, IOException {

	 String result = null;
	 System.out.println("Checking key folder Path = "+keyFolderPath);

    if (keyFolderPath==null){
      System.out.println("Could not find keyFolderPath="+keyFolderPath);
      return null;
    }

    String keyPath = keyFolderPath + File.separator + "debug.keystore";
    // An existing file is kept only if valid; otherwise it is replaced at the same path.
    if (checkFile(keyPath)!=null){
    	System.out.println("Debug key exists at "+keyPath);
    	if(keyValidityCheck(keyPath)){
    	
    	return keyPath;
    	}
    	else
    	{
    		File f = new File(keyPath);
    		// Removes the rejected store so that keytool writes a new one in its place.
    		f.delete();
    		result = createKey(keyPath);
    		if (result==null){
    	    	System.out.println("Key generation failed at location="+result);
    	    	return null;
    	    }
    	    else{
    	    	System.out.println("Key generation successful at location="+result);
    	    	return result;
    	    }
    	}
    	
    }

    // No file exists yet. Exit status 0 from keytool is not taken as proof, so the file is checked
    // afterwards.
    result = createKey(keyPath);
    if(result==null){
    System.out.println("Key generation failed at location="+result);
    return null;
    }
    else {
    	if (checkFile(result)!=null)
        {
    	System.out.println("Key generation successful at location="+result);
    	return result;
        }
        System.out.println("Key generation failed at location="+result);
        return null;
    	}
  }

  /**
   * Returns the default debug key folder path or <code>null</code> in case of error (such as no $HOME dir defined.)
   * The '.android' folder will be created if needed.
   */
  public static final String getDefaultDebugKeyFolderPath() {
    // Lookup order: ANDROID_SDK_HOME property, ANDROID_SDK_HOME variable, user.home property, HOME
    // variable. The first one that names an existing directory wins.
    String home = searchForValidPath(EnvVar.ANDROID_SDK_HOME, EnvVar.USER_HOME, EnvVar.HOME);
    if (home == null) {
    	return null;
    }
    String keyFolder = home;

    // Add trailing slash if necessary.
    if (!keyFolder.endsWith(File.separator)) {
    	keyFolder += File.separator;
    }
    keyFolder += FOLDER_DOT_ANDROID;

    // A null result means this is not a directory. mkdir only has to create the last component,
    // because home already passed checkPath.
    if (checkPath(keyFolder) == null) {
      // '.android' folder doesn't exist, create it.
      try {
        File f = new File(keyFolder);
        System.out.println("Creating directory="+keyFolder);
        boolean stat = f.mkdir();
        if(stat)
        	return keyFolder;
        System.out.println("Directory creation failed at location =  "+keyFolder);
        return null;
      } catch (SecurityException e) {
    	  System.out.println("Directory creation failed at location = "+keyFolder);
    	  e.printStackTrace();
        return null;
      }

    }
    return keyFolder;
  }

  /**
   * Searches a list of environment variables for validity.
   * @param vars The name of the system properties and environment variables to combine.
   * @return The path they represent or <code>null</code> if no environment variable is set.
   */
  private static String searchForValidPath(EnvVar...vars) {

    // A value that is set but is not a directory is skipped, and the search continues with the
    // next source.
    for (EnvVar envVar : vars) {
      if (envVar.mIsSysProp) {
        String path = checkPath(System.getProperty(envVar.mName));

        if (path != null) {
          return path;
        }
      }

      if (envVar.mIsEnvVar) {
        String path = checkPath(System.getenv(envVar.mName));
        if (path != null) {
          return path;
        }
      }
    }

    return null;
  }

  /**
   * Returns the input unchanged only when it names an existing directory. Null input gives null.
   */
  private static String checkPath(String path) {
    if (path != null) {
      File f = new File(path);
      if (f.isDirectory()) {
        return path;
      }
    }
    return null;
  }
  
  /**
   * Same as checkPath, but for an existing regular file.
   */
  private static String checkFile(String path) {
	    if (path != null) {
	      File f = new File(path);
	      if (f.isFile()) {
	        return path;
	      }
	    }
	    return null;
	  }

  /**
   * Accepts the store when it loads with password "android", holds a private key under
   * androiddebugkey, and any certificate has not expired. A missing certificate is reported but
   * still passes.
   */
  public static Boolean keyValidityCheck(String keystorePath) throws CertificateException, IOException{
	  char[] PASSWORD_CHAR = "android".toCharArray();
	  KeyStore.PrivateKeyEntry entry = null;
	  
	   // Opened outside the try, so a missing file surfaces as an IOException to the caller.
	   FileInputStream fis = new FileInputStream(keystorePath);
	   try {
	    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
	    keyStore.load(fis, PASSWORD_CHAR);
	    // Returns null when the alias is absent, which is handled below.
	    entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("androiddebugkey",
	        new KeyStore.PasswordProtection(PASSWORD_CHAR));
	   } catch (NoSuchAlgorithmException e) {
		   System.out.println("Reading debug signing key failed.");
		   e.printStackTrace();
		   return false;
	     }
	   catch (KeyStoreException e) {
		   System.out.println("Reading debug signing key failed.");
		   e.printStackTrace();
		   return false;
	    } 
	   catch (UnrecoverableEntryException e) {
		   System.out.println("Reading debug signing key failed.");
		   e.printStackTrace();
		   return false;
	     }
	   finally {
		   // Release the file so an invalid keystore can be deleted afterwards.
		   fis.close();
	   }

	   if (entry == null) {
		   System.out.println("Reading debug signing key failed.");
		   return false;
	   }
	   
	   PrivateKey key = entry.getPrivateKey();
	   X509Certificate cert = (X509Certificate) entry.getCertificate();

	    if (key == null) {
	    	System.out.println("Unable to get debug signing key.");
			return false;
	    }

	    if (cert != null) {
	      Date expDate = cert.getNotAfter();
	      // A negative result means the notAfter date is already in the past.
	      if(expDate.compareTo(new Date()) < 0){
	    	System.out.println("Debug Key expired");
			return false;
	      }
		  System.out.println("Debug Key not expired");

	    } else {
	      System.out.println("Reading debug key certificate failed.");
	    }

	    
	    return true;
	  
	  
  }

  public static String createKey(String location){
	  
	  System.out.println("Generating debug key in location = "+location);
	  
	  String keytoolCommand;
	  String os = System.getProperty("os.name");

		if (os.startsWith("Windows")) {
			keytoolCommand = "keytool.exe";
		} else {
			keytoolCommand = "keytool";
		}
		
		// Without javaHome, the bare command name is resolved from the PATH when the process
		// starts.
		if (ApkSigner.javaHome != null && !ApkSigner.javaHome.isEmpty()) {
			keytoolCommand = ApkSigner.javaHome + File.separator + "bin"  + File.separator + keytoolCommand;
		}
	  
	  ArrayList<String> commandList = new ArrayList<String>();

	  
		// The alias androiddebugkey and the passwords "android" must match those used by
		// keyValidityCheck and signApk.
		commandList.add(keytoolCommand);
		commandList.add("-genkey");
		commandList.add("-alias");
		commandList.add("androiddebugkey");
		commandList.add("-keyalg");
		commandList.add("RSA");
		commandList.add("-dname");
		commandList.add("CN=Android Debug,O=Android,C=US");
		commandList.add("-validity");
		// 30 * 365 = 10950 days of validity.
		commandList.add(Integer.toString(30 * 365));
		commandList.add("-keypass");
		commandList.add("android");
		commandList.add("-keystore");
		commandList.add(location);
		commandList.add("-storepass");
		commandList.add("android");
		
	  String[] commandArray = commandList.toArray(new String[commandList.size()]);
	  // Returns location on exit status 0 without checking the file; searchKeyOrCreateKey does
	  // that check.
	  if(runCommand(commandArray, true))
		  return location;
	  return null;
	    
  }

/**
 * With no --out argument, apksigner signs the given APK in place. Returns true only when apksigner
 * exits with status 0.
 */
public static Boolean signApk(String apkPath,String keyPath){

	String apksignerCommand;
	String os = System.getProperty("os.name");

	if (os.startsWith("Windows")) {
		apksignerCommand = "apksigner.bat";
	} else {
		apksignerCommand = "apksigner";
	}

	if (ApkSigner.sdkhome != null && !ApkSigner.sdkhome.isEmpty()) {

			
		// Example: sdkhome "C:/sdk" and version "29.0.2" give
		// C:/sdk\build-tools\29.0.2\apksigner.bat on Windows.
		apksignerCommand = ApkSigner.sdkhome + File.separator + "build-tools" + File.separator + ApkSigner.buildtoolsversion + File.separator + apksignerCommand;
	}
	
	
	if(!os.startsWith("Windows")){
		try {
			// Mode 774 makes the script executable. A failure here is only printed, and signing is
			// still attempted.
			Process p = Runtime.getRuntime().exec("chmod 774 "+apksignerCommand);
			p.waitFor();
		}
		catch(Exception e) {
				System.out.println(e.getMessage());
		}
	}
	
	ArrayList<String> commandList = new ArrayList<String>();

	
	commandList.add(apksignerCommand);
	commandList.add("sign");
	commandList.add("--ks");
	commandList.add(keyPath);
	commandList.add("--ks-pass");
	commandList.add("pass:android");
	commandList.add("--key-pass");
	commandList.add("pass:android");
	commandList.add("--ks-key-alias");
	commandList.add("androiddebugkey");
	commandList.add(apkPath);
	
	String[] commandArray = commandList.toArray(new String[commandList.size()]);

	return runCommand(commandArray,true);
  }

  /**
   * The joined string is only logged. The process receives the array itself, so arguments
   * containing spaces stay whole.
   */
  public static Boolean runCommand(String[] cmd, Boolean enableLogging) {
			
	  	String line = null;
		String output = "";
		int exitVal = -11;

		StringBuffer command = new StringBuffer();
		for (String part : cmd) {
			command.append(part + " ");
		}
		
		System.out.println("Running command =" + command);

		try {
			
			// stderr joins stdout, and both are read before waiting, so a full pipe can't stall the tool.
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();

			if (enableLogging) {
				BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
				while ((line = stdInput.readLine()) != null) {
					output = output.concat(line + "\n");
				}
			}

			p.waitFor();
			exitVal = p.exitValue();

		} catch (Exception e) {
			// A start or wait failure, such as a missing executable, leaves exitVal at -11, so the
			// call returns false.
			output = output.concat("exception occured " + e.getMessage() + "\n");
		}

		System.out.println(output);
		System.out.println("Process Exit status = " + exitVal);

		if (exitVal == 0) {
			return true;
		}
		return false;
	}
  
}
