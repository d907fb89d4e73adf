/*
 * A stream value made of a dictionary plus a byte payload. The payload is either set directly or
 * loaded lazily from the shared Document, keyed by this object's number and generation. A separate
 * path can name a file on disk, whose existence and size are read from the file system.
 */
package com.seldetor.core.object;

import android.text.TextUtils;

import com.seldetor.model.Document;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class CAMStreamObject extends CAMBaseObject {

    private byte[] data;
    private String dataPath;

    private CAMDictionaryObject dict;
    /**
     * True once data holds the final payload, even if it is null, so the fetch is not repeated.
     */
    private boolean dataFetched;

    public CAMStreamObject() {
        super();
        dataFetched = false;
    }

    public CAMStreamObject(CAMDictionaryObject dict) {
        this.dict = dict;
        dataFetched = false;
    }

    /**
     * Marks the payload as fetched, so getData returns this array and never calls the Document,
     * even when it is null.
     */
    public void setData(byte[] data) {
        dataFetched = true;
        this.data = data;
    }

    public void setDict(CAMDictionaryObject dict) {
        this.dict = dict;
    }

    public CAMDictionaryObject getDict() {
        return dict;
    }

    /**
     * The first call loads from the Document using getNum and getGen, which are 0 when no
     * reference is attached; later calls return the cached array.
     */
    public byte[] getData() {
        if (!dataFetched) {
            data = Document.getInstance().fetchStreamData(getNum(), getGen());
            dataFetched = true;
        }
        return data;
    }

    /**
     * Uses the same lazy load as getData, so the fetch happens at most once across both methods.
     */
    public String getDataAsString() {
        if (!dataFetched) {
            data = Document.getInstance().fetchStreamData(getNum(), getGen());
            dataFetched = true;
        }
        if (data == null || data.length == 0)
            return "";
        // check for utf-16
        if (data.length > 1 && (data[0] & 0xFF) == 0xFE && (data[1] & 0xFF) == 0xFF) {
            // A leading FE FF pair is a big-endian byte order mark: those two bytes are skipped
            // and the rest is decoded as UTF-16BE.
            try {
                return new String(data, 2, data.length - 2, "UTF-16BE");
            } catch (UnsupportedEncodingException e) {
                // can't be...
            }
        }

        // Without that mark, the bytes are decoded with the platform default charset.
        return new String(data);
    }

    public void setDataPath(String dataPath) {
        this.dataPath = dataPath;
    }

    public String getDataPath() {
        return dataPath;
    }

    /**
     * False when the path is null or empty, or when no file exists there.
     */
    public boolean hasDataPath() {
        boolean exist = false;
        File file;

        if (!TextUtils.isEmpty(dataPath)) {
            file = new File(dataPath);
            exist = file.exists();
        }

        return exist;
    }

    public int getDataLength() {
        int size = 0;
        File file;

        if (!TextUtils.isEmpty(dataPath)) {
            file = new File(dataPath);
            // File.length gives 0 for a missing file; the cast to int wraps for files over
            // Integer.MAX_VALUE bytes.
            size = (int) file.length();
        }

        return size;
    }

    @Override
    public String toString() {
        return (indirect == null ? "" : indirect.toString()) + "<Stream " + dict + ">";
    }
}
