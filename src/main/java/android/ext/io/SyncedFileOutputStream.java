/*
 * Writes a file either atomically through AtomicFile or, in append mode, through a plain stream.
 * In both modes close makes the data durable. Any write error is recorded so that close can roll
 * an atomic write back.
 */
package android.ext.io;

import android.support.v4.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;

/**
 * Class to implement safe and synced FileOutputStream.
 */
public class SyncedFileOutputStream extends FilterOutputStream {

    private AtomicFile m_file;
    /**
     * Set by the first failed write and never cleared.
     */
    private boolean m_fail;

    public SyncedFileOutputStream(File file, boolean append) throws IOException {
        super(null);
        this.m_fail = false;
        // AtomicFile.startWrite starts an empty replacement file, so appending has to bypass it.
        if (append)
            out = new FileOutputStream(file, true);
        else {
            m_file = new AtomicFile(file);
            out = m_file.startWrite();
        }
    }

    @Override
    public void write(int b) throws IOException {
        try {
            out.write(b);
        } catch (IOException e) {
            // Recording the failure lets close discard the new contents instead of committing a
            // partial file.
            m_fail = true;
            throw e;
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        try {
            out.write(b, off, len);
        } catch (IOException e) {
            m_fail = true;
            throw e;
        }
    }

    @Override
    public void close() throws IOException {
        // A null m_file means append mode, so nothing is committed; the data is flushed and
        // fsynced, and the stream is closed even if syncing throws.
        if (m_file == null) {
            try {
                out.flush();
                FileUtils.sync((FileOutputStream) out);
            } finally {
                out.close();
            }
        } else {
            // failWrite drops the new file and keeps the previous contents; finishWrite syncs and
            // commits the new file in place of the old one.
            if (m_fail)
                m_file.failWrite((FileOutputStream) out);
            else
                m_file.finishWrite((FileOutputStream) out);
        }
    }
}
