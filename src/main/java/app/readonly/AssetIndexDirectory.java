/*
 * Exposes a Lucene index packed into the app's assets under db/ft.idx as a read-only Directory.
 * The constructor reads filelist.txt once into a table of file lengths, which fileLength and each
 * input's length() consult. openInput hands back AssetsIndexInput objects that open their asset
 * lazily and serve buffered reads by rewinding and skipping. Lucene names beginning with "_" are
 * stored with an extra leading "i", so openInput and fileLength add it and listAll strips it.
 * createOutput, deleteFile and touchFile throw, locking is disabled, and close only clears the
 * open flag that ensureOpen checks.
 */
package app.readonly;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.lucene.store.BufferedIndexInput;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.NoLockFactory;
import org.apache.lucene.util.Constants;

public class AssetIndexDirectory extends Directory {

    /**
     * Every asset opened here comes from this manager, both for the directory listing and for each
     * AssetsIndexInput.
     */
    AssetManager assets;

    /**
     * Tokens are split on "|" and each has the form "name;size"; the size is stored under
     * "db/ft.idx/" + name. For example, "i_1.fdt;512" stores 512 under "db/ft.idx/i_1.fdt", which
     * is the path openInput builds for "_1.fdt".
     */
    public AssetIndexDirectory(AssetManager assets) throws IOException {
        this.assets = assets;
        // Nothing is ever written, so a no-op lock factory is installed, and its value is also
        // copied into the inherited lockFactory field.
        setLockFactory(new NoLockFactory());
        lockFactory = this.getLockFactory();

        InputStream stream = assets.open("db/ft.idx/filelist.txt");
        byte[] buffer = new byte[4096];
        // Only one read of at most 4096 bytes is made, so the parsed list is whatever that single
        // call returns.
        int bytes_read = stream.read(buffer);
        StringTokenizer st = new StringTokenizer(new String(buffer, 0, bytes_read), "|");
        while (st.hasMoreTokens()) {
            String tk = st.nextToken();
            // A token without ';' makes indexOf return -1, so substring throws and construction
            // fails; a non-numeric size makes parseLong throw NumberFormatException.
            String name = tk.substring(0, tk.indexOf(";"));
            String size = tk.substring(tk.indexOf(";") + 1);
            fileLengths.put("db/ft.idx/" + name, Long.parseLong(size));
        }
        stream.close();
    }

    /**
     * Buffered reader over one asset file. The asset is opened on first use, and streamPos records
     * where the underlying stream sits, so a read repositions only when the buffer's file pointer
     * differs from it.
     */
    protected class AssetsIndexInput extends BufferedIndexInput {
        private AssetManager.AssetInputStream stream;
        private String path;
        private long streamPos;

        public AssetsIndexInput(String path) throws IOException {
            this.path = path;
        }

        @Override
        public Object clone() {
            // A clone gets no stream and position 0, so it opens its own asset on first read
            // instead of moving the original's stream.
            AssetsIndexInput clone = (AssetsIndexInput) super.clone();
            clone.stream = null;
            clone.streamPos = 0;
            return clone;
        }

        /**
         * Opens the asset once and keeps it. If available() reports no bytes, path is cleared, so
         * length, readInternal and seekInternal treat the file as empty. An open failure is only
         * logged, and null is returned.
         */
        private AssetManager.AssetInputStream openStream() {
            if (stream == null) {
                try {
                    stream = (AssetManager.AssetInputStream)assets.open(path);
                    if (stream.available() <= 0) {
                        path = null;
                    }
                } catch (Exception ex) {
                    Log.e("AssetsIndexInput", ex.toString());
                }
            }
            return stream; 
        }

        @Override
        public void close() {
            if (path == null && stream == null) {
                return;
            }
            Log.d("AssetsIndexInput", "close: " + path);

            InputStream fs = openStream();
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException e) {
                    Log.e(getClass().toString(), e.toString());
                }
            }
        }

        @Override
        public long length() {
            if (path == null) {
                return 0;
            }
            // The key is the full asset path from the constructor's table; a path missing from it
            // yields 0 rather than an error.
            Long sz = (Long) fileLengths.get(path);
            if (sz == null) {
                Log.d("AssetsIndexInput", "Unknown file: " + path);
                return 0;
            }
            return sz.longValue();
        }

        @Override
        protected void readInternal(byte[] b, int offset, int length) throws IOException {
            if (path == null) {
                return;
            }
            Log.d("AssetsIndexInput", "read: " + path + ", offset: " + offset + ", length: " + length);

            InputStream fs = openStream();
            // getFilePointer is the offset this read must start from. When it differs from where
            // the last read or seek left the stream, the stream is repositioned first.
            long pos = getFilePointer();
            if (pos != streamPos) {
                seekInternal(pos);
            }
            int done = 0;
            // InputStream.read may return fewer bytes than asked, so reading repeats until length
            // bytes are in place; a -1 result means the asset ended early.
            while (done < length) {
                int n = fs.read(b, offset + done, length - done);
                if (n < 0) {
                    throw new IOException("read past EOF: " + path);
                }
                done += n;
            }
            // Example: a read at pos 0 of 1024 bytes leaves streamPos at 1024, so a following read
            // at 1024 needs no seek.
            streamPos = pos + length;
        }

        @Override
        protected void seekInternal(long pos) throws IOException {
            if (path == null) {
                return;
            }
            Log.d("AssetsIndexInput", "seek: " + path + ", " + pos);

            InputStream fs = openStream();
            // The stream is rewound with reset and then pos bytes are skipped, so pos acts as an
            // absolute offset only when reset returns to the asset's start.
            fs.reset();
            fs.skip(pos);
            streamPos = pos;
        }

    }

    /**
     * On a 64-bit JVM this is Integer.MAX_VALUE; otherwise it is 100 * 1024 * 1024 = 104857600
     * bytes.
     */
    public static final int MAX_FILE_SIZE = Constants.JRE_IS_64BIT ? Integer.MAX_VALUE : (100 * 1024 * 1024);
    /**
     * Field initializers run before the constructor body, so this map exists when the constructor
     * fills it, even though it is declared later.
     */
    private HashMap<String, Long> fileLengths = new HashMap<String, Long>();

    private int fileSizeLimit = MAX_FILE_SIZE;

    /**
     * sync(Collection) handles only names found in this set and removes them afterwards.
     */
    protected final Set<String> pendingSyncs = Collections.synchronizedSet(new HashSet<String>());

    
    @Override
    public synchronized void close() {
        // After this, methods that call ensureOpen throw Lucene's AlreadyClosedException.
        isOpen = false;
    }

    @Override
    public boolean fileExists(String name) {
        Log.e(getClass().getName(), "Check: " + name);
        ensureOpen();
        // listAll already gives the names without the stored "i", as Lucene asks for them.
        String[] fn;
        try {
            // A listing failure is reported as the file not existing.
            fn = listAll();
        } catch (IOException ex) {
            return false;
        }
        for (String entry : fn) {
            // Matching ignores case, so "_1.CFS" counts as present when "_1.cfs" is listed.
            if (entry.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A name absent from filelist.txt gets null from the map, so longValue throws
     * NullPointerException instead of returning 0.
     */
    @Override
    public long fileLength(String name) throws IOException {
        ensureOpen();
        // Lengths are kept by asset path, where names beginning with "_" have an extra "i".
        return fileLengths.get("db/ft.idx/" + (name.indexOf('_') == 0 ? "i" + name : name)).longValue();
    }

    @Override
    public String[] listAll() throws IOException {
        ensureOpen();
        // Asset names starting with "i_" lose their first character, so "i_3.cfs" becomes
        // "_3.cfs". This undoes the prefix that openInput adds.
        String[] list = assets.list("db/ft.idx");
        for (int i = 0; i < list.length; i++) {
            if (list[i].indexOf("i_") == 0) {
                list[i] = list[i].substring(1);
            }
        }
        return list;
    }

    @Override
    public IndexInput openInput(String name) throws IOException {
        ensureOpen();
        // index files starting with '_' are stored in the assets with an "i" prefix
        if (name.indexOf('_') == 0) {
            name = "i" + name;
        }
        Log.d(getClass().getName(), "Open: " + name);
        // No existence check is made here; the asset is opened on the first read, and a missing
        // file is only logged there.
        return new AssetsIndexInput("db/ft.idx/" + name);
    }

    @Override
    @Deprecated
    public void sync(String name) throws IOException {
        sync(Collections.singleton(name));
    }

    @Override
    public void sync(Collection<String> names) throws IOException {
        ensureOpen();
        // The work is done on a copy, so the caller's collection is untouched; only names both
        // requested and pending reach fsync and are then dropped.
        final Set<String> toSync = new HashSet<String>(names);
        toSync.retainAll(pendingSyncs);
        for (final String name : toSync) fsync(name);
        pendingSyncs.removeAll(toSync);
    }

    @Override
    public IndexOutput createOutput(String name) throws IOException {
        throw new IOException("Cannot write");
    }

    @Override
    public void deleteFile(String name) throws IOException {
        throw new IOException("Cannot write");
    }

    @Override
    public long fileModified(String name) {
        ensureOpen();
        // Every file reports the same modification time, 1.
        return 1;
    }

    /**
     * Does nothing here; a subclass may override it.
     */
    protected void fsync(String name) throws IOException {
    }

    @Override
    public String toString() {
        return getClass().getName() + "@" + "db/ft.idx" + " lockFactory=" + getLockFactory();
    }

    @Override
    @Deprecated
    public void touchFile(String arg0) {
        // This throws an unchecked RuntimeException, unlike createOutput and deleteFile, which
        // throw IOException.
        throw new RuntimeException("Cannot write");
    }

}
