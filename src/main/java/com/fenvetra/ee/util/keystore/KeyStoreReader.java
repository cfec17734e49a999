package com.fenvetra.ee.util.keystore;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;

public abstract class KeyStoreReader {

  public static final String DEFAULT_KEYSTORE_FILE_NAME = "cacerts.jks";

  public static KeyStore getKeyStore(String keystoreFileName, String keystorePassword, String configRoot, boolean allowMissingPasswordToRead)
      throws CertificateException,
             NoSuchAlgorithmException,
             KeyStoreException,
             IOException
  {
    if (null == keystoreFileName || keystoreFileName.length() == 0)
    {
      // An empty or null name falls back to the default file under configRoot.
      keystoreFileName = configRoot + File.separator + DEFAULT_KEYSTORE_FILE_NAME;
    }

    KeyStore returnValue = KeyStoreReader.readKeyStoreFile(keystoreFileName, keystorePassword, allowMissingPasswordToRead);

    return returnValue;
  }

  public static KeyStore readKeyStoreFile(String keystoreFileName, String password)
      throws IOException,
             KeyStoreException,
             CertificateException,
             NoSuchAlgorithmException
  {
    return readKeyStoreFile(keystoreFileName, password, true);
  }

  /**
   *
   * @param keystoreFileName - Name of the keystore file
   * @param password - Password for the keystore file
   * @param allowMissingPasswordToRead - if loading with an empty password fails, should we re-read
   * the keystore without a password? Valid values here are:
   *      <li> <code>true</code>    - the keystore is re-read without a password.
   *      <li> <code>false</code>  - the failure is rethrown and the keystore is not read.
   */
  public static KeyStore readKeyStoreFile(String keystoreFileName, String password, boolean allowMissingPasswordToRead)
      throws IOException,
             KeyStoreException,
             CertificateException,
             NoSuchAlgorithmException
  {
    File keystoreFile = new File(keystoreFileName);
    // The stream is closed below, on success or on failure.
    KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
    FileInputStream fis = new FileInputStream(keystoreFile);

    try {
      keystore.load (
          fis,
          ((password != null)? password.toCharArray() : null)
      );
    } catch(IOException ioe) {
      // A failed load does not tell whether the password or the file is wrong; with an empty
      // password, retry without one so that no integrity check is performed.
      if(password != null && password.length() == 0 && allowMissingPasswordToRead) {
        // A new stream and KeyStore are needed because the failed load consumed the first stream
        // and left the keystore unusable.
        fis.close();
        fis = new FileInputStream(keystoreFile);
        keystore = KeyStore.getInstance(KeyStore.getDefaultType());
        keystore.load(
            fis,
            null
        );
      }
      else {
        // Missing password not allowed
        throw ioe;
      }
    } finally {
      fis.close();
    }

    return keystore;
  }
  
  public static void main(String[] args)
      throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException
  {
    String inFile = (args.length > 0 ? args[0] : readUserInput("Enter input keystore file name: ").trim() );
    if (null == inFile || inFile.length() == 0)
    {
      System.out.println("Input keystore file name missing");
      return;
    }
    
    String outFile = (args.length > 1 ? args[1] : readUserInput("Enter output agent truststore file name: ").trim() );
    if (null == outFile || outFile.length() == 0)
    {
      System.out.println("Output truststore file name missing");
      return;
    }
    
    // This prompt is also trimmed, so a password with surrounding spaces cannot be entered
    // interactively.
    String password = (args.length > 2 ? args[2] : readUserInput("Enter password for keystore files, if unknown Enter Default Java Keystore Password").trim() );
    if (null == password || password.length() == 0)
    {
      System.out.println("Password missing");
      return;
    }
    
    
    KeyStore ks = readKeyStoreFile(inFile, password);
    KeyStore agentTruststore = KeyStore.getInstance(ks.getType(), ks.getProvider());
    // Loading null creates an empty keystore of the same type and provider as the input.
    agentTruststore.load(null, (password != null ? password.toCharArray() : null));
    
    for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();)
    {
      String keyName = e.nextElement();
      // For key entries this returns the entry's certificate, so only certificates reach the
      // truststore, never private keys.
      Certificate c = ks.getCertificate(keyName);
      agentTruststore.setCertificateEntry(keyName, c);
    }
    
    BufferedOutputStream bos = null;
    try
    {
      bos = new BufferedOutputStream(new FileOutputStream(outFile));      
      agentTruststore.store(bos, password.toCharArray());
    }
    finally
    {
      if (null != bos)
      {
        bos.close();
      }
    }

    System.out.println("Certificates from keystore file " + inFile + " have been copied to " + outFile);
  }
  
  
  private static String readUserInput(String msg)
  {
    BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
    String line = null;
    try
    {
      System.out.print(msg + " ");
      line = br.readLine();
    }
    catch (IOException ioe)
    {
      // A read failure ends the whole process with status 1 instead of returning.
      System.exit(1);
    }
    // At end of input this is null, and the callers' trim() then throws.
    return line;
  }
}
