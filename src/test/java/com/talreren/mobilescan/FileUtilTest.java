/*
 * Exercises the file helpers on real files in a temporary folder that is fresh for each test.
 * Writing must replace earlier content. Reading a tail must give the last n bytes, or the whole
 * file when it is shorter. Zipping must name entries from the folder's own name down and close
 * every file it opens. Listing must return only the names directly inside a folder.
 */
package com.talreren.mobilescan;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** FileUtil's read, tail, write, zip and list, on files the test makes. */
public class FileUtilTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void writeThenReadGivesTheTextBackAndWriteReplaces() throws Exception {
        File file = temp.newFile("status.txt");
        FileUtil.writeFile(file, "a longer first content");
        // The second write is shorter than the first, so any leftover tail of the first text would
        // show if writing appended or did not truncate.
        FileUtil.writeFile(file, "second");
        assertEquals("second", FileUtil.readFile(file));
    }

    @Test
    public void readTailGivesTheLastBytesOrTheWholeShortFile() throws Exception {
        File file = temp.newFile("log.txt");
        StringBuilder text = new StringBuilder();
        // The text is 3000 letters cycling from a to z, so an offset error changes what is
        // compared.
        for (int i = 0; i < 3000; i++)
            text.append((char) ('a' + i % 26));
        FileUtil.writeFile(file, text.toString());
        // A 1500-byte tail of 3000 characters starts at index 1500, and asking for 5000 exceeds
        // the length and must give the whole file.
        assertEquals(text.substring(3000 - 1500), FileUtil.readTailFromFile(file, 1500));
        assertEquals(text.toString(), FileUtil.readTailFromFile(file, 5000));
    }

    @Test
    public void zipFolderRootsEntriesAtTheFolderAndKeepsSubfolders() throws Exception {
        File logs = temp.newFolder("logs");
        new File(logs, "sub").mkdir();
        FileUtil.writeFile(new File(logs, "a.txt"), "first");
        FileUtil.writeFile(new File(logs, "sub/b.txt"), "second");
        File zip = new File(temp.getRoot(), "logs.zip");

        FileUtil.zipFolder(logs.getPath(), zip.getPath());

        Map<String, String> entries = new HashMap<>();
        try (ZipFile zipFile = new ZipFile(zip)) {
            for (ZipEntry entry : Collections.list(zipFile.entries()))
                entries.put(entry.getName(), new String(zipFile.getInputStream(entry).readAllBytes()));
        }
        // Entry names begin with the folder name logs rather than its full path, and the sub
        // folder stays in the entry path.
        assertEquals(Map.of("logs/a.txt", "first", "logs/sub/b.txt", "second"), entries);
    }

    @Test
    public void zipFolderClosesEveryFile() throws Exception {
        File logs = temp.newFolder("logs");
        for (int i = 0; i < 100; i++)
            FileUtil.writeFile(new File(logs, i + ".txt"), "line " + i);
        // Counts this process's open descriptors through /proc, which needs a Linux host; zipping
        // 100 files must leave the count unchanged.
        int openBefore = new File("/proc/self/fd").list().length;

        FileUtil.zipFolder(logs.getPath(), new File(temp.getRoot(), "logs.zip").getPath());

        assertEquals(openBefore, new File("/proc/self/fd").list().length);
    }

    @Test
    public void listGivesTheFilesDirectlyInTheFolder() throws Exception {
        File dir = temp.newFolder("scans");
        new File(dir, "sub").mkdir();
        FileUtil.writeFile(new File(dir, "page1.jpg"), "1");
        FileUtil.writeFile(new File(dir, "page2.jpg"), "2");
        FileUtil.writeFile(new File(dir, "sub/page3.jpg"), "3");
        // Neither the sub folder nor the file inside it appears in the result.
        assertEquals(Set.of("page1.jpg", "page2.jpg"), FileUtil.listFilesUsingDirectoryStream(dir.getPath()));
    }
}
