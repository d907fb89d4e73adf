/*
 * Implements the PDF submit-form action: the constructor reads the target URL, the flag bits and
 * the listed fields from the action dictionary, and performAction decides how submission proceeds.
 * When the export-format bit is set, the user confirms in a dialog and SubmitTask then sends the
 * data off the UI thread, by HTTP GET or POST depending on the get-method bit. Both request
 * builders choose fields the same way: only the listed fields when include is set, otherwise every
 * field in Form.INSTANCE's mapping except the listed ones, and in both cases fields marked
 * no-export are skipped. Failures go through exception(), which hides the progress dialog and
 * shows a toast on the UI thread.
 */
package com.seldetor.pdf.action;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.seldetor.activity.ViewPageActivity;
import com.seldetor.activity.viewfile.ReaderView;
import com.seldetor.core.object.CAMArrayObject;
import com.seldetor.core.object.CAMDictionaryObject;
import com.seldetor.core.object.CAMIndirectObject;
import com.seldetor.core.object.CAMNameObject;
import com.seldetor.form.Field;
import com.seldetor.form.Form;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * A action in PDF file which allows {@link ViewPageActivity} submit data to
 * server
 * 
 */
public class SubmitForm extends AbstractAction {

    /* Uniform resource locator */
    private String url;

    /* Submit selected fields? */
    private boolean include;

    /* Include no value fields? */
    private boolean includeNoValue;

    /* Escape data to SGML format? */
    private boolean exportFormat;

    /* Use GET method instead of POST? */
    private boolean getMethod;
    
    /* Submit XFDF format */
    private boolean xFdf;
    
    /* Submit data in PDF format */
    private boolean submitPdf;

    /**
     * Fields named in the Fields array that resolved to form fields; an immutable empty list when
     * the dictionary has no such array, so the exclude path then sends every exportable field.
     */
    private List<Field> fieldsToSubmit;

    /**
     * The URL is taken only from a file-specification dictionary whose FS entry is the name URL
     * and whose F entry is a String; any other shape leaves url null, which performAction reports
     * as unavailable.
     */
    protected SubmitForm(CAMDictionaryObject dict) {
        super(dict);
        // URL
        Object value = dict.get("F");
        if (value != null && value instanceof CAMDictionaryObject) {
            CAMDictionaryObject fdict = (CAMDictionaryObject) value;
            value = fdict.get("FS");
            if (value != null && value instanceof CAMNameObject
                    && "URL".equals(((CAMNameObject) value).getName())) {
                value = fdict.get("F");
                if (value != null && value instanceof String) {
                    url = value.toString();
                }
            }
        }
        // Flags
        value = dict.get("Flags");
        // If Flags is absent or not an Integer, every flag stays false, so include is false and
        // the exclude path is used.
        if (value instanceof Integer) {
            int flags = (int) value;
            // include needs both the lowest bit clear and a Fields array; for example Flags 0 with
            // no Fields array gives include false, and the exclude path with an empty list then
            // sends all exportable fields.
            include = (flags & 0x0001) == 0 && dict.get("Fields") instanceof CAMArrayObject;
            includeNoValue = (flags & 0x0002) != 0;
            exportFormat = (flags & 0x0004) != 0;
            getMethod = (flags & 0x0008) != 0;
            xFdf = (flags & 0x0020) != 0;
            submitPdf = (flags & 0x0100) != 0;
        }
        // Copy selected fields
        Object fieldsValue = dict.get("Fields");
        if (fieldsValue != null && fieldsValue instanceof CAMArrayObject) {
            CAMArrayObject array = (CAMArrayObject) fieldsValue;
            fieldsToSubmit = new ArrayList<Field>();
            // Entries may be indirect references, resolved through the form instance, or field
            // names given as strings; entries of other types, and entries that resolve to no
            // field, are skipped without error.
            for (Object item : array) {
                if (item != null) {
                    if (item instanceof CAMIndirectObject) {
                        Field f = Form.INSTANCE.findFieldByIndirect((CAMIndirectObject) item);
                        if (f != null) {
                            fieldsToSubmit.add(f);
                        }
                    } else if (item instanceof String) {
                        Field f = Form.findFieldByName(item.toString());
                        if (f != null) {
                            fieldsToSubmit.add(f);
                        }
                    }
                }
            }
        } else {
            fieldsToSubmit = Collections.emptyList();
        }
    }

    @Override
    public boolean performAction(final ViewPageActivity host, ReaderView docView) {
        // PDF and XFDF submissions are refused before the URL is even checked.
        if (submitPdf || xFdf) {
            exception(host, "Sorry, currently we only support submit form in HTML format");
        } else {
            if (TextUtils.isEmpty(url)) {
                exception(host, "Submit URL is not available");
            } else {
                // Without the export-format bit the data goes to the host's exportEmail instead of
                // an HTTP request.
                if (!exportFormat) {
                    host.exportEmail();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(host);
                    AlertDialog dialog = builder.setTitle(null)
                            .setMessage("Trying to submit some data to " + url + "!")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The network request starts only after the user taps OK;
                                    // dismissing the dialog sends nothing.
                                    new SubmitTask().execute(host);
                                }
                            }).create();
                    dialog.show();
                }
            }
        }
        // Returns false on every branch.
        return false;
    }

    /**
     * Called from the background task as well as the UI thread, so the UI work is posted to the
     * activity's UI thread.
     */
    private void exception(final ViewPageActivity activity, final String message) {

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // hide progress dialog, remove all view
                activity.hideProgressDialog();
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }

        });

    }

    /**
     * Sends the chosen field values as an application/x-www-form-urlencoded POST body; the
     * response is not read.
     */
    private void post() throws ClientProtocolException, IOException {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(url);
        List<NameValuePair> nameValueParis = new ArrayList<NameValuePair>();
        if (include) {
            for (Field field : fieldsToSubmit) {
                if (!field.noExport()) {
                    List<String> value = field.getValue();
                    // A field with no value becomes a pair with an empty string, and only when
                    // includeNoValue is set.
                    if (value.isEmpty()) {// Include no value field only
                        if (includeNoValue) {
                            nameValueParis.add(new BasicNameValuePair(field.getPartialName(), ""));
                        }
                    } else {
                        if (value.size() == 1) {
                            nameValueParis.add(new BasicNameValuePair(field.getPartialName(), value
                                    .get(0)));
                        } else {
                            // group value has same name with special postfix "[]"
                            for (String v : value) {
                                // Multi-valued fields become repeated pairs; for example values
                                // [1, 2] for field b give b[]=1 and b[]=2.
                                nameValueParis.add(new BasicNameValuePair(field.getPartialName() + "[]", v));
                            }
                        }
                    }
                }
            }
        } else {// Only exclude selected fields
            // Exclude path: walks the whole field mapping and skips the listed fields, matched
            // through List.contains and therefore through Field equality.
            for (Map.Entry<String, Field> entry : Form.INSTANCE.getMapping().entrySet()) {
                Field field = entry.getValue();
                if (!fieldsToSubmit.contains(field) && !field.noExport()) {
                    List<String> value = field.getValue();
                    if (value.isEmpty()) {// Include no value field only
                        if (includeNoValue) {
                            nameValueParis.add(new BasicNameValuePair(field.getPartialName(), ""));
                        }
                    } else {
                        if (value.size() == 1) {
                            nameValueParis.add(new BasicNameValuePair(field.getPartialName(), value
                                    .get(0)));
                        } else {
                            // group value has same name with special postfix "[]"
                            for (String v : value) {
                                nameValueParis.add(new BasicNameValuePair(field.getPartialName() + "[]", v));
                            }
                        }
                    }

                }
            }
        }
        // DEBUG ONLY
        for (NameValuePair pair : nameValueParis) {
            Log.d("BeforeSubmit", "POST " + pair.getName() + " " + pair.getValue());
        }
        // END DEBUG ONLY
        try {
            httppost.setEntity(new UrlEncodedFormEntity(nameValueParis));
            // The connection manager is shut down in finally, so the client is released even when
            // execute throws.
            httpclient.execute(httppost);
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }

    /**
     * Sends the full URL with its query string as a GET; a malformed result throws
     * URISyntaxException from the URI constructor.
     */
    private void get() throws URISyntaxException, ClientProtocolException, IOException {
        HttpClient client = new DefaultHttpClient();
        try {
            HttpGet request = new HttpGet();
            request.setURI(new URI(getGetRequestQuery()));
            client.execute(request);
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Applies form encoding with UTF-8, so spaces become '+'; the raw value is returned only if
     * UTF-8 were unsupported, which the Java platform rules out.
     */
    private static String encodeValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private String getGetRequestQuery() {
        StringBuilder query = new StringBuilder();
        query.append(url).append('?');
        if (include) {
            for (Field field : this.fieldsToSubmit) {
                if (!field.noExport()) {
                    List<String> value = field.getValue();
                    if (value.isEmpty()) {// Include no value field only
                        if (includeNoValue) {
                            query.append(field.getPartialName()).append('=');
                        }
                    } else {
                        if (value.size() == 1) {
                            query.append(field.getPartialName()).append('=').append(encodeValue(value.get(0)));
                        } else {
                            query.append(field.getPartialName()).append('=');
                            // group values are joined with commas
                            for (String v : value) {
                                query.append(encodeValue(v)).append(',');
                            }
                            // The value list is non-empty here, so a trailing comma is always
                            // present to delete.
                            query.deleteCharAt( query.length() - 1 );
                        }
                    }
                    query.append('&');
                }
            }
        } else {// Only exclude selected fields
            for (Map.Entry<String, Field> entry : Form.INSTANCE.getMapping().entrySet()) {
                Field field = entry.getValue();
                if (!fieldsToSubmit.contains(field) && !field.noExport()) {
                    List<String> value = field.getValue();
                    if (value.isEmpty()) {// Include no value field only
                        if (includeNoValue) {
                            query.append(field.getPartialName()).append('=');
                        }
                    } else {
                        if (value.size() == 1) {
                            query.append(field.getPartialName()).append('=').append(encodeValue(value.get(0)));
                        } else {
                            query.append(field.getPartialName()).append('=');
                            // group values are joined with commas
                            for (String v : value) {
                              query.append(encodeValue(v)).append(',');
                            }
                            query.deleteCharAt( query.length() - 1 );
                        }
                    }
                    query.append('&');
                }
            }
        }
        // Removes the last character: the final '&', or the '?' itself when no field was appended,
        // which leaves just the URL.
        query.deleteCharAt( query.length() - 1 );
        // DEBUG ONLY
        Log.d("BeforeSubmit", "GET " + query.toString());
        // END DEBUG ONLY
        return query.toString();
    }

    /**
     * Runs the GET or POST off the UI thread; params[0] must be the host activity, as passed in
     * performAction.
     */
    public class SubmitTask extends AsyncTask<ViewPageActivity, Void, Void> {

        @Override
        protected Void doInBackground(ViewPageActivity... params) {
            try {
                if (getMethod)
                    get();
                else
                    post();
                // hide progress dialog
                params[0].hideProgressDialog();
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, including URI and I/O errors, reaches the user as a toast with
                // its message, or a generic text when the message is empty.
                exception(params[0], TextUtils.isEmpty(e.getMessage()) ? "Unable to submit form right now" : e
                        .getMessage());
            }
            return null;
        }
    }
}
