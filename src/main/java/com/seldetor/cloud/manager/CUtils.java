package com.seldetor.cloud.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.seldetor.util.DateTimeUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * File-name, network, date and size helpers of the cloud code.
 */
public class CUtils {

    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};

    private CUtils() {
    }

    /**
     * Drops the last extension of a file name: "notes.docx" gives "notes" and "a.b.pdf" gives
     * "a.b". A name without a dot after its last '/', or whose only dot leads it (".pdf"), is
     * returned as it is.
     */
    public static String getFileNameWithoutExtension(String fileName) {
        if (fileName == null) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        int start = fileName.lastIndexOf('/') + 1;
        if (dot > start) {
            return fileName.substring(0, dot);
        }
        return fileName;
    }

    /**
     * True when Android reports an active network that is connected.
     */
    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * True when the active connected network is Wi-Fi.
     */
    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * True when the active connected network is mobile data.
     */
    public static boolean isConnected3G(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * Brings a parent id into the form the callers append a file name to. Null or empty is the
     * root, "/". Dropbox ids are folder paths, so they get a trailing '/': "/Docs" gives "/Docs/"
     * and a child "/Docs/" + name. The other services keep their ids as they are ("/" is their
     * root too).
     */
    public static String validateParentID(CManager.CServiceType type, String parentID) {
        if (TextUtils.isEmpty(parentID)) {
            return "/";
        }
        if (type == CManager.CServiceType.DROPBOX && !parentID.endsWith("/")) {
            return parentID + "/";
        }
        return parentID;
    }

    /**
     * The time formatted with a SimpleDateFormat pattern, e.g. "yyyy-MM-dd".
     */
    public static String getDateString(String pattern, long millis) {
        return DateTimeUtils.getStringTime(millis, pattern);
    }

    /**
     * Size with a binary unit and one decimal above bytes: 512 gives "512 B", 1536 gives
     * "1.5 KB", 1048576 gives "1.0 MB".
     */
    public static String formatFileSize(long size) {
        if (size < 1024) {
            return size + " " + SIZE_UNITS[0];
        }
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < SIZE_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, SIZE_UNITS[unit]);
    }

    /**
     * Creates the file, and the folders above it, when it does not exist yet.
     */
    public static void createFileIfNotExist(File file) throws IOException {
        if (!file.exists()) {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            file.createNewFile();
        }
    }
}
