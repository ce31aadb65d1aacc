package app.sprite;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Reads files of one pack. A pack such as "/r12" is the folder /r12/ on the class path, and each
 * file is handed out as a MediaResource.
 */
public class ResourceLoader {

    /**
     * Bytes by full path, kept while the cache is enabled.
     */
    private static Hashtable cache = new Hashtable();
    private static boolean cacheEnabled;

    private String pack;
    private byte flags;

    /**
     * flag becomes the flags of every resource this loader hands out.
     */
    public ResourceLoader(String pack, boolean flag) {
        this.pack = pack;
        this.flags = (byte) (flag ? 1 : 0);
    }

    /**
     * While enabled, a file read once is served from memory on later loads. Disabling drops what
     * is kept.
     */
    public static void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
        if (!enabled) {
            cache.clear();
        }
    }

    /**
     * Returns null, after logging, when the file is missing or unreadable.
     */
    public MediaResource load(String name) {
        String path = pack + "/" + name;
        try {
            byte[] data = (byte[]) cache.get(path);
            if (data == null) {
                data = read(path);
                if (cacheEnabled) {
                    cache.put(path, data);
                }
            }
            return new MediaResource(data, flags, data.length);
        } catch (Exception e) {
            GameUtils.logException(e);
        }
        return null;
    }

    /**
     * One resource per name, in the order of names.
     */
    public MediaResource[] loadAll(String[] names) {
        MediaResource[] resources = new MediaResource[names.length];
        for (int i = 0; i < names.length; i++) {
            resources[i] = load(names[i]);
        }
        return resources;
    }

    private static byte[] read(String path) throws IOException {
        InputStream in = ResourceLoader.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("missing resource " + path);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Drops the kept files; caching stays on or off as it was.
     */
    public static void clearCache() {
        cache.clear();
    }
}
