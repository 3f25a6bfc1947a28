/*
 * Reads a file through AtomicFile, whose openRead first restores a leftover backup, so readers see
 * the last fully committed contents.
 */
package android.ext.io;

import android.support.v4.util.AtomicFile;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;

public class SyncedFileInputStream extends FilterInputStream {

    private AtomicFile m_file;

    public SyncedFileInputStream(File file) throws IOException {
        super(null);
        m_file = new AtomicFile(file);
        in = m_file.openRead();
    }

    @Override
    public void close() throws IOException {
        super.close();
    }
}
