/*
 * Packs log files into one zip archive at a given path and keeps a text report of what went in.
 * The constructor opens the zip stream at once. The archive methods then add entries to it, each
 * appending lines to the shared fileStats builder. includeFileStatsAndFinalizeArchive must come
 * last, since it adds that report as a FileStats.log entry and closes the stream. The size-limited
 * methods sort files into maps and hand them to processFileMap, which copies whole files while a
 * byte budget allows, keeps only the tail of the file that crosses it, and lists the rest as not
 * included.
 */
package com.fenvetra.ee.util.logcapture;

import com.fenvetra.ee.util.logging.ILogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogCompressor implements LogCompressorConstants {

    private ILogger logger ;

    private String zipFilePath;

    /**
     * Report text shared with the caller; every archive method appends to it, and the finalizing
     * call writes it into the zip.
     */
    private StringBuilder fileStats;

    /**
     * Set as soon as any file does not fit whole in the byte budget, whether part of its tail was
     * kept or it was left out; it is never reset.
     */
    private boolean fileContentsTruncated = false;

    /**
     * Orders the date keys, and the file names within a date when they come from embedded names,
     * from greatest to least string.
     */
    private DescendingComparator comparator = new DescendingComparator();

    /**
     * One 8192-byte copy buffer, reused by every method that streams file content into the zip.
     */
    private byte[] buffer;

    /**
     * Opened in the constructor and closed by includeFileStatsAndFinalizeArchive; writes after
     * that close fail.
     */
    private ZipOutputStream zipOut;

    public LogCompressor(String zipFilePath, StringBuilder fileStats,ILogger logger)
    {
      this.zipFilePath = zipFilePath;
      this.fileStats = fileStats;
      this.logger = logger;
      initialize();
    }

    public String getZipFilePath() {
      return zipFilePath;
    }

    public StringBuilder getFileStats() {
      return fileStats;
    }

    public boolean isFileContentsTruncated() {
      return fileContentsTruncated;
    }

    private void initialize() {
      try {
        buffer = new byte[8192];
        // Creating the FileOutputStream creates or truncates the zip file at zipFilePath right
        // away, before any entry is added.
        zipOut = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFilePath)));
      } catch(Throwable t) {
        // The failure is logged and rethrown, so no compressor is created without a stream.
        logger.error("Error occurred in attempting to initialize log compressor.",t);
        throw new RuntimeException(t);
      }
    }

    /**
     *
     * @param files - list of file names (absolute path) that needs to be archived
     *@return List<String> return the list of failed list of files, if they do not exist
     */
    public List<String> archiveFiles(List<String> files) {

      // Null or empty input returns null, which is the same value returned when every file exists.
      if ((files == null) || (files.isEmpty())) {
        return null;
      }

      String[] temp = files.toArray(new String[files.size()] );

      // Uses a fixed budget of 5242880 bytes (5 x 1024 x 1024) for this whole call.
      return archiveFiles(temp ,5242880);

    }

    public List<String> archiveFiles(String[] files, int maxSize) {
      List<String> fileWhichDNEList = null;

      if((files == null) || files.length == 0) {
          return null;
      }

      // Keyed by entry name, so processFileMap sees the names in natural ascending order.
      TreeMap<String,File> fileVsZipEntryName = new TreeMap<String,File>();

      Set<String> zipEntryFileNameSet = new LinkedHashSet<String>();


      for(String absoluteFilePath : files) {
        if(absoluteFilePath != null)  {
            File file = new File(absoluteFilePath);
            if(!file.exists()){
               // The missing-file list is created lazily, so the method returns null when every
               // path exists.
               if(fileWhichDNEList == null) {
                   fileWhichDNEList = new ArrayList<String>();
               }
               fileWhichDNEList.add(absoluteFilePath);
            }else{
               String zipEntryFileName = file.getName();
                int j=0;
                // Renames a clashing entry by appending "-j" to the name as already extended, so a
                // third "a.log" becomes "a.log-0-1". After 100 tries the name is kept as it is,
                // and put replaces the earlier file.
                while((j < 100) && zipEntryFileNameSet.contains(zipEntryFileName)) {
                   zipEntryFileName += ("-" + j);
                   j++;
                }
                fileVsZipEntryName.put(zipEntryFileName,file);
                zipEntryFileNameSet.add(zipEntryFileName);
            }

        }
      }

      // The budget starts at zero, so each call gets the full maxSize regardless of earlier calls.
      processFileMap(maxSize,0,fileVsZipEntryName);

      return fileWhichDNEList;
    }

    // Archives each file under its given zip entry name
    public void archiveFiles(Map<File,String> fileVsZipEntryName) {

      FileInputStream fileInputStream = null;
      BufferedInputStream bufferedInputStream = null;

      try {

        for(Map.Entry<File,String> entry : fileVsZipEntryName.entrySet()) {
          File file = entry.getKey();
          String zipName = entry.getValue();
          String fileName = file.getName();
          // Unlike processFileMap, this path has no size budget and records every file whole.
          fileStats.append(String.format("Compressed File : %s size[%d] bytes", fileName, file.length()));
          fileStats.append(LINE_SEP);

          fileInputStream = new FileInputStream(file);
          bufferedInputStream = new BufferedInputStream(fileInputStream,  8192);

          ZipEntry zipEntry =  new ZipEntry(zipName);
          zipOut.putNextEntry(zipEntry);

          int count;
          while((count =  bufferedInputStream.read(buffer, 0, 8192)) != -1){
             zipOut.write(buffer, 0, count);
          }
          zipOut.flush();
          zipOut.closeEntry();
          // Streams are closed after each entry. The finally block repeats the close for the last
          // pair opened, which covers a failure partway through an entry.
          closeQuietly(fileInputStream);
          closeQuietly(bufferedInputStream);
        }
      } catch(Throwable t) {
        throw new RuntimeException(t);
      } finally{
        if(bufferedInputStream != null) {
          closeQuietly(bufferedInputStream);
        }
        if(fileInputStream != null) {
          closeQuietly(fileInputStream);
        }
      }

    }

    /**
     * Close failures are only logged at debug level, so a failed close does not replace the result
     * of the work around it.
     */
    private void closeQuietly(Closeable closeable) {
      try {
        closeable.close();
      } catch(IOException ex) {
        if(logger.isDebugEnabled()) {
          logger.debug("Error closing - ", ex);
        }
      }
    }


    /**
     * Groups files by the text between the prefix separator and the first dot after it. The groups
     * are then archived in descending key order under one shared budget.
     */
    public void archiveFilesByEmbeddedFileNameDate(File[] files, int maxSize,String fileNamePrefix) {
      if((files != null) && (files.length > 0)){
        fileStats.append("==================================================================================").append(LINE_SEP);
        fileStats.append(fileNamePrefix).append(" log fileArray").append(LINE_SEP);
        fileStats.append("Found Files : ").append(files.length).append(LINE_SEP);
        fileStats.append("==================================================================================").append(LINE_SEP);

        Map<String,TreeMap<String,File>> fileMap = new TreeMap<String,TreeMap<String, File>>(comparator);

        for(File file : files) {
          addToFileMap(file,fileMap,file.getName(),fileNamePrefix);
        }
        fileStats.append("==================================================================================").append(LINE_SEP);

        writeFileSet(fileMap,maxSize);
      }
      else{
        fileStats.append("==================================================================================").append(LINE_SEP);
        fileStats.append(fileNamePrefix).append(LINE_SEP);
        fileStats.append("Found Files : ").append("0").append(LINE_SEP);
        fileStats.append("==================================================================================").append(LINE_SEP);
      }
    }

    /**
     * Groups files by their last-modified time rendered through format, so the format's precision
     * decides which files share a group; groups are archived in descending order of the formatted
     * text.
     */
    public void archiveFilesByLastModifiedDate(File[] files, int maxSize,String fileNamePrefix,SimpleDateFormat format) {
      if((files != null) && (files.length > 0)){
        fileStats.append("==================================================================================").append(LINE_SEP);
        fileStats.append(fileNamePrefix).append(" log fileArray").append(LINE_SEP);
        fileStats.append("Found Files : ").append(files.length).append(LINE_SEP);
        fileStats.append("==================================================================================").append(LINE_SEP);

        Map<String,TreeMap<String,File>> fileMap = new TreeMap<String,TreeMap<String, File>>(comparator);

        for(File file : files) {
          addToFileMap(file,fileMap,format);
        }
        fileStats.append("==================================================================================").append(LINE_SEP);

        writeFileSet(fileMap,maxSize);
      }
      else{
        fileStats.append("==================================================================================").append(LINE_SEP);
        fileStats.append(fileNamePrefix).append(LINE_SEP);
        fileStats.append("Found Files : ").append("0").append(LINE_SEP);
        fileStats.append("==================================================================================").append(LINE_SEP);
      }
    }

    /**
     * start skips the prefix and one separator character. For prefix "app" and name "app-x1.log",
     * start is 4, the next dot is at 6 and the key is "x1". A name with no dot after start is
     * skipped without any stats line, and a later file with the same name replaces the earlier
     * one.
     */
    private void addToFileMap(File file, Map<String,TreeMap<String,File>> dateVsFileNameVsFile,String name,String fileNamePrefix) {
      int index, start=fileNamePrefix.length()+1;

      if(((index = name.indexOf(".",start)) == -1)) {
          return;
      }

      String dateTime = name.substring(start,index);

      TreeMap<String,File> fileNameVsFile = dateVsFileNameVsFile.get(dateTime);

      if(fileNameVsFile == null) {
        // The inner map is descending here, unlike the last-modified variant, which changes which
        // file processFileMap takes first.
        fileNameVsFile = new TreeMap<String,File>(comparator);
        dateVsFileNameVsFile.put(dateTime,fileNameVsFile);
      }

      fileNameVsFile.put(file.getName(),file);

    }

     private void addToFileMap(File file, Map<String, TreeMap<String, File>> dateVsFileNameVsFile, SimpleDateFormat format) {

       Date date = new Date(file.lastModified());
       String formattedDate = format.format(date);

       TreeMap<String,File> fileNameVsFile = dateVsFileNameVsFile.get(formattedDate);

      if(fileNameVsFile == null) {
        // The inner map uses natural ascending order here.
        fileNameVsFile = new TreeMap<String, File>();
        dateVsFileNameVsFile.put(formattedDate,fileNameVsFile);
      }

      fileNameVsFile.put(file.getName(),file);
     }


    private void writeFileSet(Map<String,TreeMap<String,File>> fileMap,int maxSize) {
      long runningSize = 0;
      // runningSize carries across groups, so maxSize caps the total for all groups together. Once
      // it is used up, each later file is listed as not included.
      for(String formattedDate : fileMap.keySet()) {
        TreeMap<String,File> fileNameVsFile = fileMap.get(formattedDate);

        runningSize = processFileMap(maxSize, runningSize, fileNameVsFile);
      }

      fileStats.append("==================================================================================").append(LINE_SEP);
    }

    /**
     * Returns the budget used so far. The last key is taken first and removed, then the rest
     * follow in map order. Ascending keys a, b, c are written as c, a, b; descending ones are
     * written as a, c, b.
     */
    private long processFileMap(int maxSize, long runningSize, TreeMap<String, File> fileNameVsFile) {
      if(fileNameVsFile.isEmpty()) {
        return runningSize;
      }
      String lastKey = fileNameVsFile.lastKey();
      // Removing it before the iterator is made keeps this file from being visited twice.
      File file = fileNameVsFile.remove(lastKey);

      String zipEntryFileName = lastKey;

      FileInputStream fis = null;
      BufferedInputStream bis = null;
      RandomAccessFile raf = null;

      //write the set
      Iterator<String> fileNameIterator = fileNameVsFile.keySet().iterator();

      do {
        try {
            // A file goes in whole only if it fits in what is left. With maxSize 100 and
            // runningSize 70, a 30-byte file fits and a 50-byte one does not.
            if(runningSize + file.length() <= maxSize) {
              runningSize += file.length();

              fis = new FileInputStream(file);
              bis = new BufferedInputStream(fis,8192);

              ZipEntry entry = new ZipEntry(zipEntryFileName);

              zipOut.putNextEntry(entry);

              int count;
              while ((count = bis.read(buffer, 0, 8192)) != -1) {
                zipOut.write(buffer, 0, count);
              }
              zipOut.flush();
              zipOut.closeEntry();

              fileStats.append(String.format("Compressed File : %s size [%d] bytes", file.getName(), file.length()));
              fileStats.append(LINE_SEP);
            } else {
                //so we are over the limit, include the last part of the file as required. Discard rest of the file for this run

                this.fileContentsTruncated = true;
                // With maxSize 100, runningSize 70 and a 50-byte file, delta is 30. The entry
                // holds a notice and the last 30 bytes, and runningSize becomes 100, so every
                // later file is left out.
                long delta = maxSize - runningSize;

                if(delta > 0){
                    //this means that we can still get some of the file
                    runningSize += delta;
                    raf = new RandomAccessFile(file,"r");
                    // Seeking to length minus delta makes the copy loop below read exactly the
                    // tail.
                    raf.seek(raf.length() - delta);

                    ZipEntry entry = new ZipEntry(zipEntryFileName);

                    zipOut.putNextEntry(entry);

                    StringBuilder truncatedFileMsg = new StringBuilder();

                    truncatedFileMsg.append(String.format("This file has been truncated. Only the tail [%d] bytes of the file is included. The actual file size is [%d] bytes.",delta,raf.length()));

                    // getBytes encodes the notice in the platform default charset.
                    zipOut.write(truncatedFileMsg.toString().getBytes());
                    zipOut.write(LINE_SEP.getBytes());
                    zipOut.write("==================================================================================".getBytes());
                    zipOut.write(LINE_SEP.getBytes());


                    zipOut.flush();
                    int count;
                    while ((count = raf.read(buffer, 0, 8192)) != -1) {
                      zipOut.write(buffer, 0, count);
                    }
                    zipOut.flush();
                    zipOut.closeEntry();

                    fileStats.append(String.format("Partial File : %s size [%d] bytes.", file.getName(),file.length()));
                    fileStats.append(LINE_SEP);
                }
                else{
                    fileStats.append("Not included File : ").append(file.getName()).append(LINE_SEP);
                }

            }

        }
        catch(Exception e) {
          // Any failure stops the whole run as an unchecked exception; the finally block still
          // closes this file's streams.
          throw new  RuntimeException(e);
        }
        finally {
          try {
              if(null != bis) {
                bis.close();
                // Nulling after close stops a later pass through finally from closing an earlier
                // file's stream again.
                bis = null;
              }
            } catch(IOException e) {
              logger.error("Error closing buffered input stream.",e);
            }

            try {
              if(null != fis) {
                fis.close();
                fis = null;
              }
            } catch(IOException e) {
              logger.error("Error closing file input stream.",e);
            }

            try {
              if(null != raf){
                raf.close();
                raf = null;
              }
            } catch(IOException e) {
              logger.error("Error closing random access file.",e);
            }

        }
        // Setting file to null ends the loop once the iterator is exhausted.
        if(fileNameIterator.hasNext()) {
          zipEntryFileName =  fileNameIterator.next();
          file = fileNameVsFile.get(zipEntryFileName);
        }else {
          file = null;
        }

      }while(file != null);
      return runningSize;
    }




    /**
     * Must be the last call: it writes the accumulated fileStats as FileStats.log, then finishes
     * and closes the zip. An IOException is only printed, not thrown, so the caller is not told of
     * it.
     */
    public void includeFileStatsAndFinalizeArchive() {

       ZipEntry fileStatEntry = new ZipEntry("FileStats.log");
       try {
        zipOut.putNextEntry(fileStatEntry);

        zipOut.write(fileStats.toString().getBytes());
        zipOut.write(LINE_SEP.getBytes());
        zipOut.write("==================================================================================".getBytes());
        zipOut.write(LINE_SEP.getBytes());

        zipOut.flush();
        zipOut.finish();
        zipOut.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }


    /**
     * Reverses natural String order for the TreeMaps built by the archive-by-date methods.
     */
    private class DescendingComparator implements Comparator<String> {
      public int compare(String o1, String o2) {
        return o2.compareTo(o1);
      }
    }
}
