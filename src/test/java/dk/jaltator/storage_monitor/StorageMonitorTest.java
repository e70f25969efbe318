/*
 * Tests the storage monitor: AppSize read from StorageStatsManager, DirectoryReporter listing
 * large files under a directory, and FileStat's compact JSON. Files are sized with
 * RandomAccessFile.setLength, so their lengths are exact without any content being written.
 */
package dk.jaltator.storage_monitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.os.Process;
import android.os.storage.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StorageMonitorTest
{
    /**
     * 1024 * 1024 = 1048576 bytes, computed in int and widened to long on assignment.
     */
    private static final long MB = 1024 * 1024;

    private static void write(File file, long length) throws Exception
    {
        // Creates missing parent directories so that nested paths such as b/c/medium.bin can be
        // written.
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw"))
        {
            out.setLength(length);
        }
    }

    @Test
    public void appSizeIsReadFromStorageStatsAndUnreadableIsMinusOne()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppSize unknown = new AppSize(activity);
        // Without stats for this package the app size reads -1. The expected total of -3, like the
        // later 35 from 10 + 20 + 5, equals the sum of the three parts.
        assertEquals(-1, unknown.getAppSize());
        assertEquals(-3, unknown.getTotalSize());

        // StorageStats has no public setters, so an instance is built and its fields are set by
        // reflection. It is then registered for this package and the current user on the default
        // volume.
        StorageStats stats = ReflectionHelpers.callConstructor(StorageStats.class);
        ReflectionHelpers.setField(stats, "codeBytes", 10L);
        ReflectionHelpers.setField(stats, "dataBytes", 20L);
        ReflectionHelpers.setField(stats, "cacheBytes", 5L);
        shadowOf(activity.getSystemService(StorageStatsManager.class)).addStorageStats(
                StorageManager.UUID_DEFAULT, activity.getPackageName(), Process.myUserHandle(), stats);

        AppSize size = new AppSize(activity);
        assertEquals(10, size.getAppSize());
        assertEquals(20, size.getDataSize());
        assertEquals(5, size.getCacheSize());
        assertEquals(35, size.getTotalSize());
    }

    @Test
    public void reportListsFilesAtOrOverTheThresholdLargestFirst() throws Exception
    {
        File root = Robolectric.buildActivity(Activity.class).get().getApplication().getFilesDir();
        // Threshold 2 against 5 MB, 2 MB, 2 MB minus one byte and 10 bytes: only the first two
        // reach it, so exactly 2 MB counts and one byte less does not.
        write(new File(root, "a/big.bin"), 5 * MB);
        write(new File(root, "b/c/medium.bin"), 2 * MB);
        write(new File(root, "almost.bin"), 2 * MB - 1);
        write(new File(root, "small.txt"), 10);

        List<String> paths = new ArrayList<>();
        for (FileStat stat : new DirectoryReporter(2).generateDirectoryReport(root))
        {
            // Paths in the JSON start with / and are relative to the scanned root.
            paths.add(stat.toJson().getString("p") + "=" + stat.getSize());
        }
        assertEquals("[/a/big.bin=" + 5 * MB + ", /b/c/medium.bin=" + 2 * MB + "]", paths.toString());
        // Threshold 0 admits all four files, including the 10-byte one.
        assertEquals(4, new DirectoryReporter(0).generateDirectoryReport(root).size());
        // A directory that does not exist yields an empty list rather than an error.
        assertEquals(0, new DirectoryReporter(2).generateDirectoryReport(new File(root, "missing")).size());
    }

    @Test
    public void fileStatJsonHasShortKeysAndDayDates() throws Exception
    {
        Date modified = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse("2024-03-05 13:45");
        Date created = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse("2023-12-31");
        // org.json writes each / as \/; s is the size, and lm and c keep only the day of the
        // modified and created dates, dropping the 13:45.
        assertEquals("{\"p\":\"\\/files\\/a.bin\",\"s\":42,\"lm\":\"2024-03-05\",\"c\":\"2023-12-31\"}",
                new FileStat("/files/a.bin", 42, modified, created).toJson().toString());
    }
}
