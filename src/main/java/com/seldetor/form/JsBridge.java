/*
 * Wraps a native JavaScript engine as one shared instance held in the enum constant. Callers first
 * hand over a Context with assignContext and then call activate. The first activation initializes
 * the engine, executes every script found under the assets folder "js" and starts the engine;
 * later activations only refresh it. run passes non-empty scripts to the native execute once the
 * engine has been initialized, and each engine entry point is synchronized on the one instance.
 */
package com.seldetor.form;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public enum JsBridge {
    INSTANCE;

    /**
     * Set on the first activate and never cleared once a context exists, so it decides between
     * init and refresh; run refuses every script while it is false.
     */
    private volatile boolean selfInit;
    private Context context;

    public static JsBridge assignContext(Context context) {
        // Only the first non-null Context is kept, and later calls return the instance unchanged.
        if (INSTANCE.context == null) {
            INSTANCE.context = context;
            INSTANCE.selfInit = false;
        }
        return INSTANCE;
    }

    public synchronized JsBridge activate() {
        if (context == null) {
            // Without a context no assets can be read, so activation is refused and the caller
            // gets null.
            return null;
        }
        if (selfInit) {
            Log.d("JavascriptEngine", "Refreshing...");
            selfRefresh();
        } else {
            Log.d("JavascriptEngine", "Initializing...");
            // The flag is raised before the native calls, so the next activate takes the refresh
            // branch whatever those calls do.
            selfInit = true;
            selfInit();
            // Library scripts run between the native init and start, so they are evaluated before
            // the engine starts.
            loadLibraryFromAssets();
            selfStart();
        }
        return this;
    }

    /**
     * Returns the native result, or null when the engine was never activated or the script is null
     * or empty.
     */
    public synchronized String run(String script) {
        if (selfInit) {
            if (!TextUtils.isEmpty(script)) {
                Log.d("JavascriptEngine", "Running: " + script);
                return execute(script);
            }
        }
        return null;
    }

    private void loadLibraryFromAssets() {
        final AssetManager assetManager = context.getAssets();
        final String[] jsFiles;
        try {
            jsFiles = assetManager.list("js");
        } catch (final IOException ignored) {
            return;
        }

        if (jsFiles == null || jsFiles.length == 0) {
            return;
        }

        final char[] buffer = new char[1024];
        final StringBuilder source = new StringBuilder();
        // Each asset is executed as its own script, in the order the listing returns; the builder
        // is emptied first so sources never pile up.
        for (String file : jsFiles) {
            source.delete(0, source.length());
            InputStream in;
            try {
                in = assetManager.open("js/" + file);
            } catch (final IOException ignored) {
                // A file that cannot be opened is skipped, and the remaining files still run.
                continue;
            }
            try {
                int count;
                final InputStreamReader reader = new InputStreamReader(in);
                while ((count = reader.read(buffer)) != -1) {
                    source.append(buffer, 0, count);
                }
            } catch (final IOException ignored) {
                // It'll return partial data.
            }
            if (in != null) {
                try {
                    in.close();
                } catch (final IOException ignored) {
                }
            }
            // Runs whatever was read, including partial text after a read error, or an empty
            // string for an empty file.
            this.execute(source.toString());
        }
    }

    private synchronized native void selfInit();

    private synchronized native void selfRefresh();

    private synchronized native void selfStart();

    private synchronized native String execute(String script);
}
