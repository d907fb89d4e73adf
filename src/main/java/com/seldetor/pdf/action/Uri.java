package com.seldetor.pdf.action;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.seldetor.activity.ViewPageActivity;
import com.seldetor.activity.viewfile.ReaderView;
import com.seldetor.core.object.CAMDictionaryObject;

/**
 * A Uri action which helps open some services like browser, email, youtube, etc.
 * 
 */
public class Uri extends AbstractAction {

    /* pattern of URI */
    private String uri;
    
    protected Uri(CAMDictionaryObject dict) {
        super(dict);
        // The URI entry is cast straight to String; a missing entry leaves uri null, and
        // performAction then does nothing.
        uri = (String) dict.get("URI");
    }

    /**
     * Open some services like browser, email, youtube, etc with {@link Intent#ACTION_VIEW} 
     */
    @Override
    public boolean performAction(final ViewPageActivity host, ReaderView docView) {
        if(!TextUtils.isEmpty(uri)) {
            try { 
                host.startActivity(browsableIntent(android.net.Uri.parse(uri))); 
            } catch( ActivityNotFoundException e ) {
                // Only values not starting with http get a second try, since a scheme-less value
                // would otherwise match no activity.
                if(!uri.startsWith( "http" ) && !uri.startsWith( "https" )){
                    try {
                        host.startActivity(browsableIntent(android.net.Uri.parse("http://" + uri)));
                    } catch( ActivityNotFoundException e1 ) {
                        host.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(host, "URI is not available right now", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else {
                    host.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(host, "URI is not available right now", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
        // Returns false on every path, including when uri is empty.
        return false;
    }

    /**
     * Adding CATEGORY_BROWSABLE and clearing the component and selector leaves resolution to
     * activities that declare themselves browsable, not to any explicit target.
     */
    private static Intent browsableIntent(android.net.Uri data) {
        Intent intent = new Intent(Intent.ACTION_VIEW, data);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        return intent;
    }

}
