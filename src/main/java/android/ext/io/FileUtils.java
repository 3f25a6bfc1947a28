/*
 * Provides file helpers that push written data to disk with fsync, plus factories for the synced
 * stream wrappers on files in the app's private files directory.
 */
package android.ext.io;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils {

    /**
     * A failed fsync is ignored, so callers cannot tell whether the data reached the disk.
     */
    public static void sync(FileOutputStream fos) {
        try {
            fos.getFD().sync();
        } catch (IOException e) {}
    }

    public static boolean copyToFile(InputStream in, File file) {
        try {
            // The existing file is deleted first, so the copy never keeps older trailing bytes.
            if (file.exists())
                    file.delete();
            FileOutputStream fos = new FileOutputStream(file);
            try {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1)
                    fos.write(buf, 0, n);
            } finally {
                // Runs even when a read or write throws, so a partial copy is still flushed,
                // synced and closed before false is returned.
                fos.flush();
                sync(fos);
                fos.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static InputStream openSyncedFileInput(Context context, String name) throws IOException {
        File file = context.getFileStreamPath(name);
        return new SyncedFileInputStream(file);
    }

    public static OutputStream openSyncedFileOutput(Context context, String name, int mode) throws IOException {
        File file = context.getFileStreamPath(name);
        // Only the MODE_APPEND bit of mode is honoured; it selects a plain appending stream
        // instead of an atomic replace.
        return new SyncedFileOutputStream(file, (mode & Context.MODE_APPEND) != 0);
    }
}
