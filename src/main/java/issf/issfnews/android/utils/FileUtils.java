package issf.issfnews.android.utils;

import android.os.Environment;
import android.os.StatFs;
import android.support.v4.os.EnvironmentCompat;
import android.util.Pair;

import com.google.common.io.Files;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.R;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.Normalizer;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class helps in the reading and writing of files to the device.
 */
@Singleton
public class FileUtils {

    /**
     * Order matters: NFD is tried before NFC.
     */
    private static final Normalizer.Form[] UNICODE_NORMALIZATION_FORMS = {Normalizer.Form.NFD, Normalizer.Form.NFC};
    /**
     * Read from resources when the class loads, so resource strings must be available before first
     * use. Index n is the unit for 1024^n bytes: index 0 is bytes, index 4 is terabytes.
     */
    private static final String[] FILE_SIZE_UNITS = {
            MainApplication.getResourceString(R.string.file_length_unit_bytes),
            MainApplication.getResourceString(R.string.file_length_unit_kilobytes),
            MainApplication.getResourceString(R.string.file_length_unit_megabytes),
            MainApplication.getResourceString(R.string.file_length_unit_gigabytes),
            MainApplication.getResourceString(R.string.file_length_unit_terabytes) };

    @Inject
    public FileUtils() {}

    /**
     * Performs a depth-first destructive delete of all files and subdirectories of the given
     * file.  The file or directory itself is deleted only if all of its contents were deleted and
     * it is accepted by the FileFilter (if one is given).  All children are attempted even after
     * a failure.
     * @param file can be a file or directory, and will be deleted only if that file and/or all of its
     * subfiles/subdirectories can be deleted
     * @return true if the file was deleted, false if all or part of the contents could not be
     * deleted, otherwise true
     * @throws NullPointerException if the file to test is null
     */
    public boolean recursiveDelete(File file, FileFilter filter) {
        // Fails at once on null rather than partway through the walk.
        if (file == null) {
            throw new NullPointerException();
        }

        boolean success = true;

        if (file.isDirectory()) {
            File[] subFiles = file.listFiles();
            // listFiles returns null on an I/O error; the children are then skipped and only the
            // directory itself is attempted.
            if (subFiles != null) {
                for (File child : subFiles) {
                    // Recursion continues after a failed child, so as much as possible is removed.
                    if (!recursiveDelete(child, filter)) {
                        success = false;
                    }
                }
            }
        }

        // A directory with any undeletable child is kept. An entry the filter rejects still counts
        // as success, so its parent's delete is attempted and fails while that entry remains.
        if (success && (filter == null || filter.accept(file))) {
            success = file.delete();
        }

        return success;
    }

    /**
     * Creates a temporary file in the given directory.
     * @param fileName the prefix of the file name
     * @param fileExtension the suffix to use for this filename
     * @param directory the directory to create the file in, or null for the system's temp folder
     * @return a File pointing to the newly created file
     * @throws IOException if there is a problem creating the file
     */
    public File createTempFile(String fileName, String fileExtension, File directory) throws IOException {
        // File.createTempFile needs a prefix of at least three characters, and a null suffix gives
        // ".tmp".
        return File.createTempFile(fileName, fileExtension, directory);
    }

    /**
     * Creates a file wrapper around the given path.
     * @param path location of the file
     * @return a File wrapper for the given path
     */
    public File createFile(String path) {
        return new File(path);
    }

    /**
     * Creates a file wrapper around the given path.
     * @param parent folder where the file resides
     * @param child name of the file
     * @return a File wrapper for the given params
     */
    public File createFile(File parent, String child) {
        return new File(parent, child);
    }

    /**
     * Allows the caller to add an additional path to the given file
     * @param parent the root file path to add the additional path to
     * @param secondaryPath the subpath to add to the base path to create a new File object that is relative
     * to the base path
     * @return a File object that is the combination of both paths
     */
    public File appendPathToFile(File parent, String secondaryPath){
        // parent must be non-null. The two paths are joined as strings with one separator.
        File file = createFile(parent.getAbsolutePath() + File.separatorChar + secondaryPath);
        return file;
    }

    /**
     * Creates a statistics construct for the given path
     * @param path the path to gather information about
     * @return the Android operating system construct wrapping hte file
     * @see {@link StatFs}
     */
    public StatFs createStatFs(String path) {
        return new StatFs(path);
    }

    /**
     * Tests to see if the given file exists
     * @param pathToExpectedFile the filename of the file to test
     * @return true if the file exists
     */
    public boolean pathExists(String pathToExpectedFile) {
        return new File(pathToExpectedFile).exists();
    }

    /**
     * Characters can have more than one representation in Unicode (e.g. NFD and NFC).  If the given
     * path does not exist, this routine tries the NFD and then the NFC normalization of the path and
     * returns the first one that exists on disk.  In some cases, a path may simply not work.
     * @param filePath any string that could possibly represent a file path
     * @return the possibly altered path that represent a normalized file path in Unicode that works on
     * the current file system 
     */
    public String normalizeUnicodeInFilePath(String filePath) {
        // The path comes back unchanged if it exists, and also if neither normalized form exists.
        if (!pathExists(filePath)) {
            for (Normalizer.Form nextForm : UNICODE_NORMALIZATION_FORMS) {
                // A form the path is already in is skipped, since normalizing would give the same
                // string.
                if (!Normalizer.isNormalized(filePath, nextForm)) {
                    String attemptedPath = Normalizer.normalize(filePath, nextForm);

                    if (pathExists(attemptedPath)) {
                        filePath = attemptedPath;
                        break;
                    }
                }
            }
        }

        return filePath;
    }

    /**
     * Returns a pair consisting of a numeric quantity and an associated file size unit based on the byte size.  This
     * method will try to format the numeric quantity based on a device's current locale.
     * @param numBytes the file size in bytes
     * @return a pair consisting of a numeric quantity and file size unit
     */
    public Pair<String, String> getReadableFileSize(final long numBytes) {
        Pair<String, String> size;
        // Zero and negative sizes both give "0" with an empty unit.
        if (numBytes <= 0) {
            size = new Pair<String, String>("0", "");
        } else {
            // Index is floor(log base 1024 of numBytes). For example, 1536 bytes gives index 1,
            // and 1536 / 1024 = 1.5, so the result is "1.5" with the kilobyte unit. The index
            // stays within FILE_SIZE_UNITS only below 1024^5 bytes.
            int unitIndex = (int) (Math.log10(numBytes) / Math.log10(1024));
            // Grouping and at most one decimal, in the default locale's symbols, e.g. "1,023" or
            // "1.5".
            DecimalFormat outsize = new DecimalFormat("#,##0.#");
            size = new Pair<String, String>(outsize.format(numBytes / Math.pow(1024, unitIndex)), FILE_SIZE_UNITS[unitIndex]);
        }

        return size;
    }

    /**
     * Tests if the given file can be written to.  A file whose storage is
     * {@link Environment#MEDIA_MOUNTED} is considered writable; a file whose storage state is
     * unknown is writable if {@link File#canWrite()} says so.
     *
     * @param file the location to check
     * @return true if the given file is considered writable
     */
    public boolean canWriteCompat(File file) {
        if (file != null) {
            final String state = EnvironmentCompat.getStorageState(file);
            // A mounted volume counts as writable without consulting canWrite.
            if (Environment.MEDIA_MOUNTED.equals(state) ||
                    (EnvironmentCompat.MEDIA_UNKNOWN.equals(state) && file.canWrite())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds a File object from several (optional) building blocks.
     * @param parent optional parent file, may be {@code null}
     * @param children a sequence of nested child file elements to create below the given parent (if supplied, 
     * or off of the root path if not)
     * @return the built file
     * @throws NullPointerException if children is null
     */
    public File buildPath(File parent, String... children) {
        // Children are applied in order, e.g. (null, "a", "b") gives "a/b". With no children,
        // parent is returned as given, possibly null.
        for (String thisPath : children) {
            if (parent == null) {
                parent = new File(thisPath);
            } else {
                parent = new File(parent, thisPath);
            }
        }

        return parent;
    }

    /**
     * Tests a directory to see if it already exists.  If it doesn't, it attempts to create it and its parents.
     * Returns the valid directory on success, or null if it was unable to create.
     * @param dir the directory to ensure exists
     * @return a valid directory on success, or null if the desired directory could not be created
     */
    public File ensureDirExists(File dir) {
        if (!dir.exists()) {
            // mkdirs also returns false if another thread created the directory meanwhile; the
            // second exists check accepts that case.
            if (!dir.mkdirs()) {
                if (!dir.exists()) {
                    // The file doesn't exist yet but we couldn't make it.  We'll return null
                    // in this condition
                    DpsLog.v(DpsLogCategory.UTILS, "Failed to ensure existence of directory: %s", dir);
                    dir = null;
                }
            }
        }

        return dir;
    }

    /**
     * Reads the first line from a file. The line does not include line-termination characters, but
     * does include other leading and trailing whitespace.  This method returns null if the file is
     * empty.
     * @param file the text file to read from
     * @return the first line
     * @throws IOException
     */
    public String readFirstLine(File file, Charset charset) throws IOException {
        // Returns null for an empty file.
        return Files.readFirstLine(file, charset);
    }

    /**
     * Writes a byte array to a file. This method will create a new file if one does not exist, or
     * will overwrite an existing file.
     * @param from the byte array to be written
     * @param to the destination file
     * @throws IOException
     */
    public void write(byte[] from, File to) throws IOException {
        Files.write(from, to);
    }

    /**
     * Updates the last modified date of the file.
     * @param file the file to be touched
     * @throws IOException
     */
    public void touch(File file) throws IOException {
        // Creates an empty file if none exists.
        Files.touch(file);
    }
}
