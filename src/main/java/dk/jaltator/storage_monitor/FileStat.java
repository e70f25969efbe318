/*
 * Holds one file's relative path, size in bytes and two dates, and converts them to a compact JSON
 * object for reporting.
 */
package dk.jaltator.storage_monitor;

import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class FileStat {
    private final String path;
    private final long size;
    private final Date lastModified;
    private final Date created;

    public FileStat(String path, long sizeInBytes, Date lastModified, Date created) {
        this.path = path;
        this.size = sizeInBytes;
        this.lastModified = lastModified;
        this.created = created;
    }

    public Date getCreated() {
        return created;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public long getSize() {
        return size;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        // Dates keep only the day, so two times on the same day format identically.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try {
            // Short keys: p is the path, s the size in bytes, lm the last-modified day and c the
            // created day.
            jsonObject.put("p", path);
            jsonObject.put("s", size);
            jsonObject.put("lm", df.format(getLastModified()));
            jsonObject.put("c", df.format(getCreated()));
        }
        catch (Exception e) {
            Log.e(Logging.TAG, "Error converting FileStat to JSON", e);
        }
        return jsonObject;
    }
}
