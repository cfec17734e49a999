/*
 * Lists the agent versions available on disk and extracts agent zip archives into a directory.
 * getAgentVersions scans either the install directory, taking subdirectories named "ver…", or,
 * when there is no install directory, the binaries directory for matching zip names. It caches the
 * result for ten minutes in agentVersions, which getAgentVersionsNotInstalled reads through a set.
 * unzipAgentBinaryToDir opens an archive and copies the entries under the target directory's name,
 * resolving each output path against that directory. Subclasses supply the binaries directory and
 * may supply an install directory.
 */
package com.fenvetra.ee.util.version;

import com.fenvetra.ee.util.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public abstract class JavaAgentBinaryManager {

  /**
   * Cache lifetime in milliseconds: 600000 ms is 10 minutes.
   */
  private static final long AGENT_MIN_TIME_BETWEEN_SCANS = 600000L;  // 10 minutes

  /**
   * These initializers call overridable methods during superclass construction, before any
   * subclass field initializers have run, so overrides must not depend on subclass state.
   */
  protected final File javaBinaryDirectory = getJavaAgentBinariesDir();
  protected final File javaInstallDirectory = getJavaInstallDir();
  protected String[] agentVersions;

  private long lastTimeAgentDirectoryScanned;

  //e.g. app-server-agent-obfuscated-7.2.0.1797.zip

  private static final Pattern fileNamePattern = Pattern.compile("app-server-agent-obfuscated-.*\\.zip");

  private static final String OBFUSCATED_PART = "obfuscated-";
  
  protected JavaAgentBinaryManager()
  {
    super();
  }

  public abstract File getJavaAgentBinariesDir();

  public File getJavaInstallDir() { return null; }

  public String[] getAgentVersions(){
    long currentTime = System.currentTimeMillis();

    // A rescan runs on the first call or when more than 10 minutes have passed since the last
    // scan; otherwise the cached array is returned as is.
    if (agentVersions == null || (currentTime - lastTimeAgentDirectoryScanned > AGENT_MIN_TIME_BETWEEN_SCANS))
    {
      Set<String> setOfAllAgentVersions = new HashSet<>();

      // The binaries directory is scanned only when no install directory exists, so with both
      // present only "ver" subdirectories count.
      if (javaInstallDirectory == null && javaBinaryDirectory != null && javaBinaryDirectory.isDirectory())
      {
        File[] filesInDir = javaBinaryDirectory.listFiles();

        if (filesInDir != null)
        {
          for (File nextFile : filesInDir)
          {
            if (!nextFile.isDirectory())
            {
              String fileName = nextFile.getName();
              // Pre-install directory
              Matcher matcher = fileNamePattern.matcher(fileName);

              if(matcher.matches()) {
                int index = fileName.indexOf(OBFUSCATED_PART);
                // The version is the text between the fixed prefix and the trailing ".zip". For
                // example, the prefix followed by "7.2.0.1797.zip" yields "7.2.0.1797".
                String versionNum = fileName.substring(index + OBFUSCATED_PART.length(), fileName.length() - 4); // Remove '.zip' part
                setOfAllAgentVersions.add(versionNum);
              }
            }
          }
        }
      }

      if (javaInstallDirectory != null && javaInstallDirectory.isDirectory())
      {
        File[] filesInJavaInstallDir = javaInstallDirectory.listFiles();

        if (filesInJavaInstallDir != null)
        {
          for (File nextFile : filesInJavaInstallDir)
          {
            // A subdirectory "ver4.5.1" contributes "4.5.1", because the first three characters
            // are dropped.
            if (nextFile.isDirectory() && nextFile.getName().startsWith("ver"))
            {
              // Start after the ver part
              setOfAllAgentVersions.add(nextFile.getName().substring(3));
            }
          }
        }
      }

      // A set removes duplicates found across files. Array order follows HashSet iteration, so
      // callers must not rely on sorted output.
      agentVersions = setOfAllAgentVersions.toArray(new String[setOfAllAgentVersions.size()]);
      lastTimeAgentDirectoryScanned = currentTime;
    }

    return agentVersions;
  }

  /**
   * Returns null, not an empty array, when every tested version is present. Comparison is exact
   * string equality with the scanned names.
   */
  public String[] getAgentVersionsNotInstalled(String[] versionsToTest){
    Set<String> setOfAgentVersions = getAgentVersionsAsSet();
    List<String> listOfMissingVersions = new ArrayList<String>();
    for(String nextVersionToTest : versionsToTest){
      if(!setOfAgentVersions.contains(nextVersionToTest)){
        listOfMissingVersions.add(nextVersionToTest);
      }
    }
    String[] returnMissingVersions = null;
    if(listOfMissingVersions.size() > 0){
      returnMissingVersions = listOfMissingVersions.toArray(new String[listOfMissingVersions.size()]);
    }
    return returnMissingVersions;
  }

  private Set<String> getAgentVersionsAsSet(){
    // Called for its side effect of refreshing agentVersions if the cache has expired; the field
    // is read directly afterward.
    getAgentVersions();
    Set<String> returnSet = new HashSet<String>(agentVersions.length);
    for(String nextAgentVersion : agentVersions){
      returnSet.add(nextAgentVersion);
    }
    return returnSet;
  }

  /**
   * This method is used to unzip the source zipped installer file
   * @param shouldDeleteSource If true, the source zip file is deleted after extracting
   */
  public void unzipAgentBinaryToDir(File sourceFile, File targetDirectory, boolean shouldDeleteSource)
  {
    if (sourceFile.exists() && !sourceFile.isDirectory())
    {
      try
      {
        // The archive is closed before the optional delete, so the source is removed only after
        // every entry was copied without an exception.
        try (ZipFile zipFile = new ZipFile(sourceFile))
        {
          unzipFileToDir(zipFile, targetDirectory);
        }
        if (shouldDeleteSource)
        {
          sourceFile.delete();
        }
      }
      catch (Exception e)
      {
        // Any failure, including an invalid entry path, reaches callers as an unchecked
        // RuntimeException wrapping the cause.
        throw new RuntimeException(e);
      }
    }
    else
    {
      throw new RuntimeException(String.format("File %s does not exist in %s or is a directory", sourceFile.getAbsolutePath(), javaBinaryDirectory.getAbsolutePath()));
    }
  }

  /**
   * This method is used to unzip the contents of the source zippedFile into the targetDirectory
   */
  private void unzipFileToDir(ZipFile zipFile, File targetDirectory) throws IOException
  {
    Enumeration<? extends ZipEntry> zipEnum = zipFile.entries();
    while (zipEnum.hasMoreElements())
    {
      ZipEntry zipEntry = zipEnum.nextElement();
      // Only file entries whose names begin with the target directory's name are copied. That name
      // stays in the output path, so an entry "lib/x.jar" with target "lib" lands in
      // lib/lib/x.jar.
      if (!zipEntry.isDirectory() && zipEntry.getName().startsWith(targetDirectory.getName()))
      {
        copyZipEntryToDir(zipEntry, zipFile, targetDirectory);
      }
    }
  }

  /**
   * This method is used to copy a zip entry to a directory
   */
  private void copyZipEntryToDir(ZipEntry zipEntry, ZipFile zipFile, File targetDirectory) throws IOException
  {
    // Get InputStream of the ZipEntry in the ZipFile
    InputStream is = zipFile.getInputStream(zipEntry);

    // Sanitize file name to prevent path traversal
    String originalName = zipEntry.getName();
    // Removes every ".." and maps both slash styles to the platform separator before the path is
    // built.
    String sanitizedFileName = sanitizeFileName(originalName);

    // Create File to copy i/s to
    File outputFile = new File(targetDirectory, sanitizedFileName);

    // Ensure the file path is within the target directory
    if (!outputFile.getCanonicalPath().startsWith(targetDirectory.getCanonicalPath() + File.separator)) {
      // Rejects an entry whose canonical path does not lie strictly inside the target directory.
      throw new IOException("Invalid file path: " + outputFile.getCanonicalPath());
    }

    // Get directory structure from the ZipEntry
    outputFile.getParentFile().mkdirs();

    // The output file is overwritten if present. The entry stream is closed in the finally block
    // even when copying fails.
    try (FileOutputStream fos = new FileOutputStream(outputFile)) {
      IOUtils.copy(is, fos);
    } finally {
      is.close();
    }
  }

  private String sanitizeFileName(String fileName)
  {
    // Remove any ".." and normalize separators to the platform separator
    return fileName.replace("..", "").replace("/", File.separator).replace("\\", File.separator);
  }

  /**
   * Produces names that fileNamePattern matches and that getAgentVersions maps back to
   * versionNumber.
   */
  public static String createZippedAgentFileName(String versionNumber)
  {
    return String.format("app-server-agent-obfuscated-%s.zip", versionNumber);
  }

}
