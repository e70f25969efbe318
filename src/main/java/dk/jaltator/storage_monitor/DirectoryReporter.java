/*
 * Walks a directory tree and lists every file at or above a size threshold in whole megabytes. The
 * result is a list of FileStat entries sorted largest first, with paths given relative to the
 * starting directory.
 */
package dk.jaltator.storage_monitor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DirectoryReporter {
    private final int fileThresholdMegabytes;

    public DirectoryReporter(int fileThresholdMegabytes) {
        this.fileThresholdMegabytes = fileThresholdMegabytes;
    }

    /**
     * Recurses depth-first; processedPaths keeps each relative path from being added twice.
     */
    private void collectFileStats(String dataDirPath, File file, List<FileStat> diskSizeStats, Set<String> processedPaths) {
        if (file == null || !file.exists()) {
            return;
        }

        File[] files = file.listFiles();
        // listFiles returns null for a non-directory or an unreadable one, which ends this branch
        // quietly.
        if (files == null) {
            return;
        }

        for (File dirFile : files) {
            if (dirFile.isDirectory()) {
                collectFileStats(dataDirPath, dirFile, diskSizeStats, processedPaths);
            }
            else {
                // Strips the root path to make the path relative; for example, root /data/app and
                // file /data/app/cache/a.bin give /cache/a.bin.
                String path = dirFile.getPath().replace(dataDirPath, "");

                if (processedPaths.add(path)) {
                    // Integer division rounds down: 5,500,000 bytes gives 5371 KB and then 5 MB,
                    // so the file passes a threshold of 5 but not 6. A threshold of 0 or less
                    // admits every file.
                    long sizeInMB = dirFile.length() / 1024 / 1024;
                    if (sizeInMB >= fileThresholdMegabytes) {
                        // The full byte length is stored, not the rounded megabytes; the file's
                        // last-modified time fills both date fields.
                        diskSizeStats.add(new FileStat(path,
                                dirFile.length(),
                                new Date(dirFile.lastModified()),
                                new Date(dirFile.lastModified())));
                    }
                }
            }
        }
    }

    public List<FileStat> generateDirectoryReport(File directory) {
        String dataDirectoryPath = directory.getPath();

        List<FileStat> diskSizeStats = new ArrayList<>();
        Set<String> processedPaths = new HashSet<>();

        collectFileStats(dataDirectoryPath, directory, diskSizeStats, processedPaths);

        Collections.sort(diskSizeStats, new Comparator<FileStat>() {
            @Override
            public int compare(FileStat lhs, FileStat rhs) {
                // The arguments are reversed to sort by size descending; Long.compare avoids the
                // overflow of subtracting.
                return Long.compare(rhs.getSize(), lhs.getSize());
            }
        });

        return diskSizeStats;
    }
}
