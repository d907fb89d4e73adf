/*
 * Wraps Dropbox calls as static helpers that reach the API through the CDropBoxLogin singleton, so
 * its session must be built before any of them runs. Listing reads one delta page from the cursor
 * saved in AppPreferences. It turns each entry into a CFileItem, keeping folders and PDF files and
 * marking removed paths as deleted. Transfer helpers stream files down to local storage or up to a
 * remote path, reporting progress through a ProgressListener; the rest create folders, delete,
 * copy and move. Most helpers catch failures and return null or false, but listing lets
 * DropboxException through.
 */
package com.seldetor.cloud.service.dropbox;

import com.seldetor.cloud.manager.CManager;
import com.seldetor.cloud.manager.CUtils;
import com.seldetor.model.CFileItem;
import com.seldetor.util.AppPreferences;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.DeltaEntry;
import com.dropbox.client2.DropboxAPI.DeltaPage;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.DropboxAPI.UploadRequest;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.exception.DropboxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CDropBoxAPI extends CDropBoxClient {
    /**
     * Sent as the longpoll timeout query parameter; kept as a string because it goes straight into
     * a query pair.
     */
    private static final String LONGPOLL_DELTA_TIMEOUT = "240";

    /**
     * Appends results to the caller's list instead of returning them, and returns only paging
     * state. "hasMore" (Boolean) says whether another call is needed, and "cursor" (String) is
     * where to resume. Only one delta page is fetched per call.
     */
    public static HashMap<String, Object> getListFileFolder(ArrayList<CFileItem> listFiles) throws DropboxException {
        HashMap<String, Object> resultMap = new HashMap<String, Object>();
        // The saved cursor limits the page to changes since that point; the page's new cursor is
        // not stored here, so saving it is left to the caller.
        DeltaPage<Entry> deltaPage = CDropBoxLogin.getInstance().getApi().delta(AppPreferences.INSTANCE.getCloudCursor(CManager.CServiceType.DROPBOX));
        // Parse data to display
        List<DeltaEntry<Entry>> listDeltaEntry = deltaPage.entries;
        for (DeltaEntry<Entry> deltaEntry : listDeltaEntry) {
            Entry entry = deltaEntry.metadata;
            if (entry != null) {
                // The suffix check ignores case, e.g. Report.PDF passes while notes.txt is
                // skipped; folders always pass so the tree can still be browsed.
                if (entry.isDir || entry.fileName().toLowerCase().endsWith(".pdf")) {
                    CFileItem fileItem = new CFileItem(entry);
                    listFiles.add(fileItem);
                }
            } else {
                // Null metadata marks a removed path, so a bare item carrying only the lower-cased
                // path as its ID plus the deleted flag tells the consumer to drop it.
                CFileItem cFileItem = new CFileItem();
                String filePath = deltaEntry.lcPath;
                cFileItem.setFileID(filePath);
                cFileItem.setDeleted(true);
                listFiles.add(cFileItem);
            }
        }
        resultMap.put("hasMore", deltaPage.hasMore);
        resultMap.put("cursor", deltaPage.cursor);
        return resultMap;
    }

    public static CFileItem getFileItem(String fileID) {
        CFileItem item = null;
        try {
            // Looks up a single path without listing children; on DropboxException the trace is
            // printed and null is returned, so callers must null-check.
            Entry entry = CDropBoxLogin.getInstance().getApi().metadata(fileID, 1, null, false, null);
            item = new CFileItem(entry);
        } catch (DropboxException e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * Streams srcPath into dstFile in 1024-byte chunks, reporting cumulative bytes against the
     * server-reported size. Returns false when CManager's cancel flag is seen or any exception
     * occurs; only the exception path deletes the partial file here.
     */
    public static boolean downloadFile(File dstFile, String srcPath, ProgressListener progressListener) {
        DropboxAPI.DropboxInputStream dis;
        boolean ret = true;
        FileOutputStream out = null;
        try {
            CUtils.createFileIfNotExist(dstFile);
            out = new FileOutputStream(dstFile);
            dis = CDropBoxLogin.getInstance().getApi().getFileStream(srcPath, null);
            long fileSize = dis.getFileInfo().getFileSize();
            byte[] buffer = new byte[1024];
            int cBulk;
            int totalSize = 0;
            while ((cBulk = dis.read(buffer)) != -1) {
                totalSize += cBulk;
                // Cancellation is checked once per chunk, and the chunk just read is not written
                // once it is seen.
                if (!CManager.INSTANCE.isCancelDownload()) {
                    if (progressListener != null) {
                        progressListener.onProgress(totalSize, fileSize);
                    }
                    out.write(buffer, 0, cBulk);
                } else {
                    ret = false;
                    break;
                }
            }
            dis.close();
        } catch (Exception e) {
            if (dstFile != null)
                dstFile.delete();
            return false;
        } finally {
            // Closes the output stream on every path, including the early return in the catch; a
            // close failure is ignored.
            if (out != null)
                try {
                    out.close();
                } catch (IOException e1) {
                }
        }
        return ret;
    }

    /**
     * dstFile is the local source and srcPath the remote target; progress goes to the listener,
     * and null is returned on any failure.
     */
    public static Entry addFile(File dstFile, String srcPath, ProgressListener progressListener) {
        Entry entry = null;
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(dstFile);
            entry = CDropBoxLogin.getInstance().getApi().putFile(srcPath, inputStream, dstFile.length(), null, progressListener);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e1) {
                }
            }
        }
        return entry;
    }

    public static UploadRequest addFileAsync(FileInputStream fileInputStream, long length, String dstPath, ProgressListener progressListener) {
        UploadRequest uploadRequest = null;
        try {
            // Only builds the request; the upload runs when the caller starts it, and the caller
            // owns the stream. Null means building failed.
            uploadRequest = CDropBoxLogin.getInstance().getApi().putFileRequest(dstPath, fileInputStream, length, null, progressListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uploadRequest;
    }

    /**
     * Same flow as addFile, but replaces any file already at srcPath and reports no progress.
     */
    public static Entry addFileOverWrite(File dstFile, String srcPath, ProgressListener progressListener) {
        Entry entry = null;
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(dstFile);
            entry = CDropBoxLogin.getInstance().getApi().putFileOverwrite(srcPath, inputStream, dstFile.length(), null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e1) {
                }
            }
        }
        return entry;
    }

    public static Entry addFolder(String path) {
        Entry e;
        try {
            // Returns the new folder's metadata, or null when the call throws.
            e = CDropBoxLogin.getInstance().getApi().createFolder(path);
        } catch (Exception e1) {
            e1.printStackTrace();
            e = null;
        }
        return e;
    }

    public static boolean deleteFile(String path) {
        boolean ret;
        try {
            // Success means only that the call returned without throwing.
            CDropBoxLogin.getInstance().getApi().delete(path);
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    public static Entry copyFile(String fromPath, String toPath) {
        Entry entry;
        try {
            // Null signals any failure; the caller cannot tell why.
            entry = CDropBoxLogin.getInstance().getApi().copy(fromPath, toPath);
        } catch (Exception ex) {
            ex.printStackTrace();
            entry = null;
        }
        return entry;
    }

    public static Entry moveFile(String fromPath, String toPath) {
        Entry entry;
        try {
            // Null signals any failure; the caller cannot tell why.
            entry = CDropBoxLogin.getInstance().getApi().move(fromPath, toPath);
        } catch (Exception e) {
            e.printStackTrace();
            entry = null;
        }
        return entry;
    }

    /**
     * The notify endpoint holds the request open until changes arrive after cursor or the timeout
     * passes. The string from sendGetRequest comes back unparsed for the caller, who decides
     * whether to list again.
     */
    public static String longPollDelta(String cursor) {
        List<NameValuePair> queries = new ArrayList<>();
        queries.add(new BasicNameValuePair("cursor", cursor));
        queries.add(new BasicNameValuePair("timeout", LONGPOLL_DELTA_TIMEOUT));
        String result = sendGetRequest("https://api-notify.dropbox.com/1/longpoll_delta", queries);
        return result;
    }
}
