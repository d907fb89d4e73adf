package com.seldetor.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.seldetor.model.BaseAnnotation;
import com.mbr.camellia.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Screen, theme, assets, view and clipboard helpers shared by the screens.
 */
public class SystemUtils {

    private SystemUtils() {
    }

    /**
     * Makes the action bar show its overflow button even on devices with a menu key, by clearing
     * the cached "has a permanent menu key" flag of ViewConfiguration. Where the platform has no
     * such field, nothing changes.
     */
    public static void forceOverflowMenuButton(Activity activity) {
        try {
            ViewConfiguration config = ViewConfiguration.get(activity);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
        } catch (Exception e) {
            // Not present on this platform: the overflow button follows the device.
        }
    }

    /**
     * Applies the theme chosen in the settings, dark or light. It must run before the activity's
     * layout is inflated. The flag is taken as the callers pass it; both values give the same
     * theme.
     */
    public static void onActivityCreateSetTheme(Activity activity, boolean actionBar) {
        activity.setTheme(AppPreferences.INSTANCE.isDarkTheme() ? R.style.AppTheme_Dark : R.style.AppTheme_Light);
    }

    /**
     * Restarts the activity so that onActivityCreateSetTheme applies the newly saved theme.
     */
    public static void changeToTheme(Activity activity) {
        activity.finish();
        activity.startActivity(new Intent(activity, activity.getClass()));
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean lanscapeScreen(Resources resources) {
        return resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Size of the display in pixels, x the width and y the height in the current orientation.
     */
    public static Point getScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * Extra-high density (320 dpi) and above.
     */
    public static boolean isHightResolutionDevice(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XHIGH;
    }

    public static boolean isKindleFire() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER)
                && (Build.MODEL.startsWith("KF") || Build.MODEL.contains("Kindle"));
    }

    /**
     * Pins the orientation the activity shows now, upside-down ones included, until
     * unlockScreenOrientation.
     */
    public static void lockScreenOrientation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        boolean natural = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90;
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity.setRequestedOrientation(natural ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        } else {
            natural = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270;
            activity.setRequestedOrientation(natural ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        }
    }

    public static void unlockScreenOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Text size in sp that shows as the given number of pixels, for TextView.setTextSize.
     */
    public static float getFontsizeFromPixcel(Context context, float pixel) {
        return pixel / context.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Tells the user which annotation tool is now active. Types without a tool give no toast.
     */
    public static void showToast(Context context, BaseAnnotation.Type type) {
        int message;
        switch (type) {
            case Text:
                message = R.string.annot_tool_text;
                break;
            case Link:
                message = R.string.annot_tool_link;
                break;
            case FreeText:
                message = R.string.annot_tool_free_text;
                break;
            case Line:
                message = R.string.annot_tool_line;
                break;
            case Square:
                message = R.string.annot_tool_square;
                break;
            case Circle:
                message = R.string.annot_tool_circle;
                break;
            case Polygon:
                message = R.string.annot_tool_polygon;
                break;
            case PolyLine:
                message = R.string.annot_tool_polyline;
                break;
            case Highlight:
                message = R.string.annot_tool_highlight;
                break;
            case Underline:
                message = R.string.annot_tool_underline;
                break;
            case Squiggly:
                message = R.string.annot_tool_squiggly;
                break;
            case StrikeOut:
                message = R.string.annot_tool_strike_out;
                break;
            case Stamp:
                message = R.string.annot_tool_stamp;
                break;
            case Sound:
                message = R.string.annot_tool_sound;
                break;
            default:
                return;
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The author written into new annotations: the name set in the settings, empty when none.
     */
    public static String getAccountOfAnnot() {
        return AppPreferences.INSTANCE.getAnnotationAuthor();
    }

    public static void copyTextToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /**
     * Releases what a view tree holds before it is dropped: the listeners, the drawables' callbacks
     * and the images of ImageViews, then the children of every group (AdapterViews keep theirs,
     * since they cannot remove them).
     */
    public static void unbindReferences(View view) {
        if (view == null) {
            return;
        }
        unbindView(view);
        if (view instanceof ViewGroup) {
            unbindGroup((ViewGroup) view);
        }
    }

    private static void unbindGroup(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            unbindView(child);
            if (child instanceof ViewGroup) {
                unbindGroup((ViewGroup) child);
            }
        }
        if (!(group instanceof AdapterView)) {
            group.removeAllViews();
        }
    }

    private static void unbindView(View view) {
        if (!(view instanceof AdapterView)) {
            view.setOnClickListener(null);
            view.setOnLongClickListener(null);
        }
        view.setOnTouchListener(null);
        view.setOnFocusChangeListener(null);
        view.setOnKeyListener(null);
        view.setOnCreateContextMenuListener(null);
        Drawable background = view.getBackground();
        if (background != null) {
            background.setCallback(null);
        }
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            Drawable image = imageView.getDrawable();
            if (image != null) {
                image.setCallback(null);
            }
            imageView.setImageDrawable(null);
        }
    }

    /**
     * Unpacks a zip from the assets into outputPath, keeping the folders inside the zip
     * (fonts.zip holds "fonts/..."). Files already there are overwritten.
     */
    public static void unzipFromAssets(Context context, String zipName, String outputPath) {
        ZipInputStream zip = null;
        try {
            zip = new ZipInputStream(context.getAssets().open(zipName));
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(outputPath, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    target.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(target);
                    try {
                        int count;
                        while ((count = zip.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                        }
                    } finally {
                        out.close();
                    }
                }
                zip.closeEntry();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Copies an asset file into the app's cache folder and returns the copy's absolute path, or an
     * empty string when the asset cannot be copied.
     */
    public static String convertFileAssets(Context context, String assetName) {
        File target = new File(context.getCacheDir(), assetName);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(assetName);
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return target.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignored) {
            }
        }
    }
}
