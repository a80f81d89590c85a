/*
 * Stand-in for the web front end's server cache: entries seeded from the data file named by the
 * profile value host/icm_cache_file, one a line: url|cache key|size|created|valid until|last
 * accessed|ETag (dates as ISO-8601 instants).
 */
package stubs.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class WebCache {
  /** Invalidation kinds, as CacheInvalidator codes them. */
  public static final int CACHE_KEY = 1, URL = 2, URL_PREFIX = 3, ETAG = 4;

  /** One cached response. */
  public static final class Entry {
    public final String url, cacheKey, etag;
    public final int size, id;
    public final Date created, validUntil, lastAccessed;

    Entry(String[] f, int id) {
      url = f[0];
      cacheKey = f[1];
      size = Integer.parseInt(f[2]);
      created = Date.from(Instant.parse(f[3]));
      validUntil = Date.from(Instant.parse(f[4]));
      lastAccessed = Date.from(Instant.parse(f[5]));
      etag = f[6];
      this.id = id;
    }
  }

  private static List<Entry> entries;

  private WebCache() {
  }

  public static synchronized List<Entry> entries() {
    if (entries == null) {
      entries = new ArrayList<>();
      Path file = Host.file("host/icm_cache_file");
      if (file != null) {
        try {
          for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
              entries.add(new Entry(line.split("\\|", -1), entries.size() + 1));
            }
          }
        } catch (IOException e) {
          Host.trace(-2, "host: cannot read web cache file " + file + ": " + e);
        }
      }
    }
    return new ArrayList<>(entries);
  }

  /** Removes the entries that the kind and text select; returns how many. */
  public static synchronized int invalidate(int kind, String text) {
    entries();
    int before = entries.size();
    entries.removeIf(e -> kind == CACHE_KEY ? e.cacheKey.equals(text)
        : kind == URL ? e.url.equals(text)
        : kind == URL_PREFIX ? e.url.startsWith(text)
        : kind == ETAG && e.etag.equals(text));
    Host.trace(2, "web cache: invalidated " + (before - entries.size()) + " entries (kind " + kind + ") " + text);
    return before - entries.size();
  }

  public static synchronized void clear() {
    entries();
    entries.clear();
  }
}
