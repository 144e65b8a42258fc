package app.core;

import android.content.Context;

import app.rules.FileLogger;
import app.rules.Utils;

import java.util.List;

/**
 * Writes every message to the base file log and also copies it to a separate cache log, but only
 * when the tag is non-empty.
 */
public class CacheLogger extends FileLogger {
    private final CacheLog cache = new CacheLog();

    @Override
    public void init(Context context, String tag) {
        super.init(context, tag);
        cache.init(context, "time_boss_cache.log", "time_boss_cache.zip", "time_boss_cache.tmp");
    }

    @Override
    protected synchronized void writeText(String tag, String message) {
        super.writeText(tag, message);
        if (Utils.isEmpty(tag)) return;
        cache.log(message);
    }

    @Override
    protected synchronized void writeLines(String tag, List<String> lines) {
        super.writeLines(tag, lines);
        if (Utils.isEmpty(tag)) return;
        for (String msg : lines) {
            // Null and empty lines are skipped in the cache copy only.
            if (msg != null && !msg.isEmpty()) {
                cache.log(msg);
            }
        }
    }

    public CacheLog getCache() {
        return cache;
    }
}
