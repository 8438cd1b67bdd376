/*
 * Extracts the .zip archives found in a job directory into that same directory, and later deletes
 * the extracted files and renames each archive with a timestamp and ".DONE" suffix. unzipFiles
 * lists the directory and passes each archive to unzip, which streams its entries to disk.
 * deleteFileAfterThreatment reads each archive's entry names again to find and delete the files
 * with those names. Both directory-level methods check that the directory exists, select files
 * whose lowercased name ends in "zip", and report problems through the implicit JobLogUtil keyed
 * by jobExecutionId.
 */
package util

import java.io._
import java.util.zip.{ZipEntry, ZipInputStream}

import fr.aquasys.daeau.job.model.JobState.{ERROR, INFO}
import fr.aquasys.utils.JobLogUtil
import org.joda.time.DateTime

import scala.util.{Failure, Try}

object ZipUtil {
  /**
   * Returns false only when the directory is missing; a failed archive is logged and the result is
   * still true. The suffix test is case-insensitive and needs no dot, so both "DATA.ZIP" and
   * "datazip" are selected.
   */
  def unzipFiles(directory: String)(implicit JobLogUtil: JobLogUtil, jobExecutionId: Long): Boolean = {

    if(!new File(directory).exists()){
      JobLogUtil.log(jobExecutionId, ERROR, "Directory does not exists. Please" +
        " correct the job directory path or contact the administrator to create directory : " + directory, "")
      false
    } else {
      val testZipFiles = new File(directory).listFiles
      val zipfilesToProcess = testZipFiles.filter { file =>
        file.getName.toLowerCase.endsWith("zip")
      }

      if (zipfilesToProcess.length > 0) {
        for (f <- zipfilesToProcess) {
          // Try catches anything unzip lets escape, such as non-IO exceptions or a failure while
          // closing, so one bad archive does not stop the remaining ones.
          Try(unzip(f, new File(directory))) match {
            case Failure(error) =>
              JobLogUtil.log(jobExecutionId, ERROR, "Error during file unzip : " + error.getMessage, "", f.getName)
            case _ => // OK
          }
        }
      }
      true
    }
  }

  /**
   * Copies each entry through a 1024-byte buffer into outputFolder. An IOException during
   * extraction is logged here and not rethrown, so the caller's Try only sees other failures.
   */
  @throws[FileNotFoundException]
  @throws[IOException]
  def unzip(zipFile: File, outputFolder: File)(implicit JobLogUtil: JobLogUtil, jobExecutionId: Long) {

    val buffer = new Array[Byte](1024)
    // Declared outside the try so the finally block can close whichever stream was opened.
    var zis: ZipInputStream = null
    var fos: FileOutputStream = null

    try {

      zis = new ZipInputStream(new FileInputStream(zipFile))
      var ze = zis.getNextEntry()

      while (ze != null) {

        val fileName = ze.getName()
        // Entry names are appended to the folder path, so folder "/data" and entry "a/b.txt" give
        // "/data/a/b.txt", while "../x" canonicalizes to "/x" and fails the check below.
        val newFile = new File(outputFolder + File.separator + fileName)

        JobLogUtil.log(jobExecutionId, INFO,"file unzip : " + newFile.getAbsoluteFile, "")

        // An entry that climbs out of the output folder is not written
        if (!newFile.getCanonicalFile.toPath.startsWith(outputFolder.getCanonicalFile.toPath)) {
          // The entry is skipped and the loop moves on to the next entry.
          JobLogUtil.log(jobExecutionId, ERROR, "Entry outside of the output folder : " + fileName, "", zipFile.getName)
        } else if (ze.isDirectory) {
          newFile.mkdirs()
        } else {
          //create folders
          new File(newFile.getParent()).mkdirs()

          // An existing file with the same name is overwritten.
          fos = new FileOutputStream(newFile)

          var len = zis.read(buffer)

          // zis.read returns -1 at the end of the current entry, which ends the copy for that
          // entry only.
          while (len > 0) {

            fos.write(buffer, 0, len)
            len = zis.read(buffer)
          }

          fos.close()
        }
        ze = zis.getNextEntry()
      }

      zis.closeEntry()

    } catch {
      case e: IOException => JobLogUtil.log(jobExecutionId, ERROR,"exception caught: " + e.getMessage, "")
    } finally {
      if (fos != null) fos.close()
      if (zis != null) zis.close()
    }
  }

  @throws[FileNotFoundException]
  @throws[IOException]
  def deleteFileAfterThreatment(directory: String)(implicit JobLogUtil: JobLogUtil, jobExecutionId: Long): Boolean = {

    if(!new File(directory).exists()){
      JobLogUtil.log(jobExecutionId, ERROR, "Directory does not exists. Please" +
        " correct the job directory path or contact the administrator to create directory : " + directory, "")
      false
    } else {
      val testZipFiles = new File(directory).listFiles
      val zipfilesToProcess = testZipFiles.filter { file =>
        file.getName.toLowerCase.endsWith("zip")
      }

      if (zipfilesToProcess.length > 0) {
        for (zipfile <- zipfilesToProcess) {
          // The stream is opened outside the Try and closed right after it, whether or not reading
          // the entries succeeded.
          val zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipfile.getCanonicalFile)))
          val read = Try {
            var ze: ZipEntry = zis.getNextEntry()
            while (ze != null) {

              // Entry names resolve against the canonical directory, matching where unzip wrote
              // them.
              val f: File = new File(new File(directory).getCanonicalPath, ze.getName)
              JobLogUtil.log(jobExecutionId, INFO, "suppression de " + new File(directory).
                getCanonicalPath + "/" + ze.getName, "")

              try {
                // Only a file inside the directory is deleted
                if (f != null && f.exists() && f.getCanonicalFile.toPath.startsWith(new File(directory).getCanonicalFile.toPath)) {
                  f.delete()
                }
              } catch {
                case e: Exception => JobLogUtil.log(jobExecutionId, ERROR, "exception caught: " + e.getMessage, "")
              }
              ze = zis.getNextEntry()
            }
          }
          zis.close()
          read.failed.foreach(error => JobLogUtil.log(jobExecutionId, ERROR, "Error during file read : " + error.getMessage, "", zipfile.getName))
          // Only an archive read without error is renamed; a failed one keeps its name and still
          // matches the "zip" filter.
          if (read.isSuccess) try {
            JobLogUtil.log(jobExecutionId, INFO,"rename " + zipfile.getAbsolutePath, "")
            // For example "a.zip" becomes "a.zip.1234.DONE", which no longer ends in "zip", so
            // later calls ignore it.
            if (zipfile != null && zipfile.exists()) {
              // mark the archive as processed
              zipfile.renameTo(new File(zipfile.getAbsolutePath + "." + new DateTime().getMillis.toString + ".DONE"))
            }
          }
          catch {
            case e1: IOException => JobLogUtil.log(jobExecutionId, ERROR, "Error during file rename : " +
              e1.getMessage, "", zipfile.getName)
            case e: NullPointerException => JobLogUtil.log(jobExecutionId, ERROR, "Error during file rename : " +
              e, "", zipfile.getName)
            case e2: Exception => JobLogUtil.log(jobExecutionId, ERROR, "Error during file rename : " +
              e2.getMessage, "", zipfile.getName)
          }
        }
      }
      true
    }
  }
}
