/*
 * Small file helpers: reading a whole file or just its last bytes as text, writing text, zipping a
 * folder tree, listing the plain files in one folder, and finding the app's native library folder.
 * Text is converted with the platform default charset in both directions. The read and write
 * helpers catch IOException, print it and carry on, so a failed read yields an empty string rather
 * than an error. The zip and listing helpers instead throw to the caller.
 */
package com.talreren.mobilescan;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtil {
    /**
     * Reads the file into memory in 1024-byte chunks. A missing or unreadable file returns an
     * empty string, because the text is appended only after the loop finishes.
     */
    public static String readFile(File file)
    {
        StringBuffer strBuffer = new StringBuffer("");
        try {
            FileInputStream inputStream = new FileInputStream(file);

            byte[] b = new byte[1024];
            int n;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            while ((n = inputStream.read(b)) > 0) {
                bytes.write(b, 0, n);
            }
            // Decoded once in the default charset, so a multi-byte character split across chunks
            // stays whole.
            strBuffer.append(bytes.toString());
            inputStream.close();
        }catch (IOException ex) {
            ex.printStackTrace();
        }

        return strBuffer.toString();
    }

    /**
     * Returns the last tailLength bytes as text, or the whole file when it is no longer than that.
     * For example, a 5000-byte file with tailLength 1024 is read from byte 3976.
     */
    public static String readTailFromFile(File file, int tailLength)
    {
        long start=0;
        if (file.length() > tailLength)
        {
            start = file.length() - tailLength;
        }
        StringBuffer strBuffer = new StringBuffer("");
        try {
            FileInputStream inputStream = new FileInputStream(file);
            FileChannel channel = inputStream.getChannel();
            // The channel and the stream share one file position, so moving the channel makes the
            // reads below start at the tail.
            channel.position(start);
            byte[] b = new byte[1024];
            int n;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            while ((n = inputStream.read(b)) > 0) {
                bytes.write(b, 0, n);
            }
            // The cut is made in bytes, so the tail may begin partway through a multi-byte
            // character.
            strBuffer.append(bytes.toString());
            inputStream.close();
        }catch (IOException ex) {
            ex.printStackTrace();
        }

        return strBuffer.toString();
    }

    /**
     * Replaces any existing content with the string encoded in the default charset; failures are
     * only printed.
     */
    public static void writeFile(File file, String content)
    {
        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            outputStream.write(content.getBytes());
            outputStream.close();
        }catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds one path to the archive under the entry name path/filename, copying files in 1024-byte
     * chunks and recursing through addFolderToZip for directories.
     */
    private static void addFileToZip(String path, String srcFile, ZipOutputStream zip)
            throws Exception {

        File folder = new File(srcFile);
        if (folder.isDirectory()) {
            addFolderToZip(path, srcFile, zip);
        } else {
            byte[] buf = new byte[1024];
            int len;
            FileInputStream in = new FileInputStream(srcFile);
            zip.putNextEntry(new ZipEntry(path + "/" + folder.getName()));
            while ((len = in.read(buf)) > 0) {
                zip.write(buf, 0, len);
            }
            in.close();
        }
    }

    /**
     * Builds entry prefixes from folder names so the archive starts at the source folder itself.
     * For example, zipping /data/logs that holds a.txt and sub/b.txt yields logs/a.txt and
     * logs/sub/b.txt. An empty subfolder adds no entry.
     */
    private static void addFolderToZip(String path, String srcFolder, ZipOutputStream zip)
            throws Exception {
        File folder = new File(srcFolder);

        for (String fileName : folder.list()) {
            if (path.equals("")) {
                addFileToZip(folder.getName(), srcFolder + "/" + fileName, zip);
            } else {
                addFileToZip(path + "/" + folder.getName(), srcFolder + "/"
                        + fileName, zip);
            }
        }
    }

    /**
     * Creates or overwrites targetZipFile. Closing zipOut writes the archive's central directory,
     * so the file is a complete zip only after the close.
     */
    public static void zipFolder(String sourceFolder, String targetZipFile)
            throws Exception {
        FileOutputStream fos = new FileOutputStream(targetZipFile);
        ZipOutputStream zipOut = new ZipOutputStream(fos);
        addFolderToZip("", sourceFolder, zipOut);
        zipOut.flush();
        zipOut.close();
    }

    /**
     * Returns bare names, not paths, of the non-directory entries directly inside dir. Subfolders
     * are not searched and the set has no defined order.
     */
    public static Set<String> listFilesUsingDirectoryStream(String dir) throws IOException {
        Set<String> fileSet = new HashSet<String>();
        try (
                DirectoryStream<Path> stream = Files.newDirectoryStream(Paths.get(dir))) {
            for (Path path : stream) {
                if (!Files.isDirectory(path)) {
                    fileSet.add(path.getFileName().toString());
                }
            }
        }
        return fileSet;
    }

    /**
     * Returns the folder where the platform installs the app's packaged native libraries.
     */
    public static String getLibraryDirectory(Context context) {
        ApplicationInfo appInfo = context.getApplicationInfo();
        // The native library folder is where onStartCommand looks for libTalrerenServiceExe.so.
        return appInfo.nativeLibraryDir;
    }
}
