package com.seldetor.util.imagecache;

/**
 * The AsyncTask that the loaders of this package extend. Everything, including SERIAL_EXECUTOR,
 * comes from the framework's android.os.AsyncTask.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
