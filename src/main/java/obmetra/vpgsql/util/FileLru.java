/*
 * Holds up to LRU_MAX_SIZE recent file paths keyed by file name in access order, dropping the
 * least recently used entry when an insert exceeds the limit.
 */
package obmetra.vpgsql.util;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

public class FileLru extends LinkedHashMap<String, String> {

    public static int LRU_MAX_SIZE = 10;

    public FileLru(){
        super(LRU_MAX_SIZE * 4 / 3, 0.75f, true);
    }

    protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
        return size() > LRU_MAX_SIZE;
    }

    public void putFile(String fileName){
        Path p = Paths.get(fileName);
        // Two paths with the same file name share a key, so the later path replaces the earlier
        // one.
        this.put(p.getFileName().toString(), fileName);
    }

}
