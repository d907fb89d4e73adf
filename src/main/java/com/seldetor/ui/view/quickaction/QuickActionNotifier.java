/*
 * Remembers the last QuickAction posted and its anchor view in static fields, so that after a
 * configuration change the popup can be dismissed and shown again at the same anchor. post records
 * the pair and clears it once that anchor detaches from its window; onConfigurationChanged
 * performs the re-show.
 */
package com.seldetor.ui.view.quickaction;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

public class QuickActionNotifier {
    private static QuickAction host;
    private static View anchor;

    private QuickActionNotifier() {
        // Throwing here blocks instances even through reflection, so the class is used only
        // through its static methods.
        throw new AssertionError();
    }

    public static void post(QuickAction quickAction, View anchor) {
        QuickActionNotifier.host = quickAction;
        QuickActionNotifier.anchor = anchor;
        if (anchor != null) {
            anchor.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    v.removeOnAttachStateChangeListener(this);
                    // Clears the fields only when the detached view is still the current anchor,
                    // so a later post for a different anchor is left intact.
                    if (QuickActionNotifier.anchor == v) {
                        QuickActionNotifier.host = null;
                        QuickActionNotifier.anchor = null;
                    }
                }
            });
        }
    }

    public static void onConfigurationChanged(Activity activity) {
        // Acts only while the popup's window is actually showing; a hidden popup is not brought
        // back.
        if (host != null && host.mWindow != null && host.mWindow.isShowing() && anchor != null && activity != null) {
            host.dismiss();
            // The Handler binds to the calling thread's Looper, so this must run on a thread that
            // has one, such as the main thread. After 500 ms the fields are checked again, because
            // the anchor may have detached and cleared them in the meantime.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (host != null && anchor != null) {
                        host.show(anchor);
                    }
                }
            }, 500);
        }
    }
}
