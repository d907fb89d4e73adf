package com.seldetor.activity;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.seldetor.activity.viewfile.PageView;
import com.seldetor.activity.viewfile.ReaderView;
import com.seldetor.activity.viewfile.subview.CustomImageButton;
import com.seldetor.cloud.manager.CManager;
import com.seldetor.cloud.manager.sync.CSyncListener;
import com.seldetor.cloud.manager.sync.CSyncManager;
import com.seldetor.cloud.manager.sync.file.CSyncFileListener;
import com.seldetor.cloud.service.base.CBaseDownload;
import com.seldetor.cloud.service.base.CBaseLogin;
import com.seldetor.core.engine.CAMOutlineItem;
import com.seldetor.form.JsCallback;
import com.seldetor.manager.ActivityStackManager;
import com.seldetor.model.BaseAnnotation;
import com.seldetor.model.BookMark;
import com.seldetor.model.Document;
import com.seldetor.model.GroupAnnotListItem;
import com.seldetor.model.SearchTextItem;
import com.seldetor.model.annotation.FactoryRubberStamp;
import com.seldetor.ui.view.AnnotsListViewAdapter;
import com.seldetor.ui.view.DialogCustomFragment;
import com.seldetor.ui.view.MyProgressDialog;
import com.seldetor.ui.view.dialog.DialogAddOutline;
import com.seldetor.ui.view.dialog.DialogFontsType;
import com.seldetor.ui.view.dialog.DialogLink;
import com.seldetor.ui.view.quickaction.AnnotationFontSize;
import com.seldetor.ui.view.quickaction.AnnotationOpacity;
import com.seldetor.ui.view.quickaction.AnnotationStyle;
import com.seldetor.ui.view.quickaction.AnnotationType;
import com.seldetor.ui.view.quickaction.AnnotationWidth;
import com.seldetor.util.AppPreferences;
import com.seldetor.util.SPenSDKUtils;
import com.seldetor.util.SystemUtils;
import com.seldetor.util.sound.SoundController;
import com.radaee.reader.PDFReader;
import com.samsung.spen.lib.multiwindow.SMultiWindowManager;
import com.samsung.spensdk.multiwindow_applistener.SMultiWindowDropListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressLint({ "ClickableViewAccessibility", "NewApi" }) public class ViewPageActivity extends SherlockFragmentActivity implements
        DialogCustomFragment.StickyNoteDialogListener, DialogAddOutline.OnUpdateOutline, DialogLink.OnCreateLinkListener, DialogFontsType.OnClickFontsType,
        CSyncListener, CBaseLogin.CLoginListener, CSyncFileListener, CBaseDownload.CDownloadListener, MyProgressDialog.CancelDownloadListener
{
    private AlertDialog.Builder mAlertBuilder;
    private List<BookMark> listBookmark;
    private ArrayList<GroupAnnotListItem> groupAnnots;
    private ExpandableListView listAnnotPage;
    private AnnotsListViewAdapter adapterAnnots;
    private ReaderView mDocView;
    private LinearLayout outlineView;
    private RelativeLayout annotView;
    private ActionMode actionModePopUp;
    private ActionBar actionBar;
    public static boolean askForBackup;
    private ListView listThumbnail;
    private TextView tvPageNumber;
    private TextView tvPageReflowNumber;
    private FrameLayout toolbarRight;
    private LinearLayout searchView;
    private MenuItem searchMenuItem;
    private LinearLayout toolbarLeft;
    private String filePath;
    private String fileName;
    private CManager.CServiceType serviceType;
    private AnnotationStyle annotStyleLine;
    private AnnotationType annotTypeLine;
    private AnnotationWidth annotWidthLine;
    private AnnotationOpacity annotOpacityLine;
    private AnnotationFontSize annotFontSize;
    private TextToSpeech tts;
    private List<CAMOutlineItem> listOutline;
    private List<SearchTextItem> listTextItem;
    private LinearLayout zoomInControlView;
    private View zoomInLeanHandleView;
    private boolean activeZoomInWriting;
    private float leanHandleOffset;
    private int pageIndex = 0;
    private PDFReader m_vPDF = null;
    private boolean isSearching = false;
    private SearchView mSearchView = null;
    // Zero means no raised position has been stored yet, because restoring from it requires a
    // value above 0 and below the document view height.
    private float lastLeanHandleOffset = 0;
    private PhoneStateListener phoneStateListener = null;
    
    private class OnQuerySearchView implements SearchView.OnQueryTextListener
    {
        @Override
        public boolean onQueryTextSubmit(String query)
        {
            // The keyword is trimmed and lowercased in the default locale on both submit and every
            // text change.
            searchKeyword = query.trim().toLowerCase(Locale.getDefault());
            if (mSearchView != null)
            {
                // The keyboard is hidden and focus is cleared before searching, so the result is
                // not covered by the keyboard.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
                mSearchView.clearFocus();
            }
            if (m_vPDF != null)
            {
                m_vPDF.findNext(searchKeyword);
            }
            // False lets the SearchView run its default submit action as well.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText)
        {
            searchKeyword = newText.trim().toLowerCase(Locale.getDefault());
            return true;
        }
    }
    
    public void zoomInDragHandleOnclick(View v)
    { 
        leanHandleOffset = 0f;
        
        if (zoomInControlView.getBottom() < mDocView.getHeight())
        {
            // Control view sits above the bottom of the document view, so a positive offset slides
            // it back down to the bottom edge. For height 1000 and bottom 800 the offset is 200.
            leanHandleOffset = (mDocView.getHeight() - zoomInControlView.getBottom());
        }
        else if (lastLeanHandleOffset > 0 && lastLeanHandleOffset < mDocView.getHeight())
        {
            // Returns to the stored position; a stored 800 with the control bottom at 1000 gives
            // an offset of -200.
            leanHandleOffset = (lastLeanHandleOffset - zoomInControlView.getBottom());
            // With the panel already raised, the handle view is stretched from the control view's
            // bottom down to height minus offset, so after translating by a negative offset it
            // still reaches the bottom of the document view.
            zoomInLeanHandleView.layout(0, zoomInControlView.getBottom(), zoomInControlView.getRight(), mDocView.getHeight() - (int)leanHandleOffset);
        }
        else
        {
            // Default raise when there is no stored position: for a document view 1000 px tall
            // with the control bottom at 1000, this stores 800 and raises both views by 200, with
            // the handle laid out down to 1200.
            lastLeanHandleOffset = zoomInControlView.getBottom() - 200;
            leanHandleOffset = -200.0f;
            zoomInLeanHandleView.layout(0, zoomInControlView.getBottom(), zoomInControlView.getRight(), mDocView.getHeight() - (int)leanHandleOffset);
        }
        
        // The same animation instance runs on both views so the control and its handle move
        // together.
        Animation anim = new TranslateAnimation(0f, 0, 0, leanHandleOffset);
        anim.setDuration(150);
        anim.setFillEnabled(true);
        // fillAfter keeps the moved look until onAnimationEnd, where the animation is cleared so
        // that only the layout from layoutControlView remains.
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener()
        {
            @Override public void onAnimationStart(Animation animation) { }
            @Override public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                zoomInControlView.clearAnimation();
                zoomInLeanHandleView.clearAnimation();
                layoutControlView(leanHandleOffset);
            }
        });
        
        zoomInControlView.startAnimation(anim);
        zoomInLeanHandleView.startAnimation(anim);
    }
    
    // Same movement as zoomInDragHandleOnclick, and also switches zoom writing on or off to match
    // the direction the panel moved.
    public void zoomInLeanHandleOnclick()
    { 
        leanHandleOffset = 0f;
        
        if (zoomInControlView.getBottom() < mDocView.getHeight())
        {
            leanHandleOffset = (mDocView.getHeight() - zoomInControlView.getBottom());
        }
        else if (lastLeanHandleOffset > 0 && lastLeanHandleOffset < mDocView.getHeight())
        {
            leanHandleOffset = (lastLeanHandleOffset - zoomInControlView.getBottom());
            zoomInLeanHandleView.layout(0, zoomInControlView.getBottom(), zoomInControlView.getRight(), mDocView.getHeight() - (int)leanHandleOffset);
        }
        else
        {
            lastLeanHandleOffset = zoomInControlView.getBottom() - 200;
            leanHandleOffset = -200.0f;
            zoomInLeanHandleView.layout(0, zoomInControlView.getBottom(), zoomInControlView.getRight(), mDocView.getHeight() - (int)leanHandleOffset);
        }
        
        Animation anim = new TranslateAnimation(0f, 0, 0, leanHandleOffset);
        anim.setDuration(150);
        anim.setFillEnabled(true);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener()
        {
            @Override public void onAnimationStart(Animation animation) { }
            @Override public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                zoomInControlView.clearAnimation();
                zoomInLeanHandleView.clearAnimation();
                layoutControlView(leanHandleOffset);
                // Posted so the zoom-writing toggle runs after the layout change above. A positive
                // offset means the panel moved down, which turns zoom writing off; otherwise it is
                // turned on. Each call is guarded by activeZoomInWriting so it never toggles the
                // wrong way.
                new Handler().post(new Runnable() {
                    
                    @Override
                    public void run()
                    {
                        if (leanHandleOffset > 0)
                        {
                            if (activeZoomInWriting) zoomInZoomOutOnclick(null);
                        }
                        else
                        {
                            if (!activeZoomInWriting)zoomInZoomOnclick(null);
                        }
                    }
                });
            }
        });
        
        zoomInControlView.startAnimation(anim);
        zoomInLeanHandleView.startAnimation(anim);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ActivityStackManager.INSTANCE.addToStack(this);
        
        SystemUtils.forceOverflowMenuButton(this);

        // The theme is applied before the layout is inflated so the views pick it up.
        SystemUtils.onActivityCreateSetTheme(this, false);
        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(9L);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (AppPreferences.INSTANCE.isKeepScreen())
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        setContentView(R.layout.view_page);
        actionBar = getSupportActionBar();
        updateActionBar();
        toolbarLeft = (LinearLayout) findViewById(R.id.toolbarLeft);
        toolbarRight = (FrameLayout) findViewById(R.id.toolbarRight);
        findViewById(R.id.scrollViewLeft).setBackgroundColor(getResources().getColor(isDarkTheme() ? R.color.theme_dark_background : R.color.theme_light_background));
        findViewById(R.id.scrollViewRight).setBackgroundResource(isDarkTheme() ? R.drawable.toolbar_right_annotation_background : R.drawable.toolbar_right_annotation_background_light);
        listThumbnail = (ListView) findViewById(R.id.listview_thubnail);
        outlineView = (LinearLayout) findViewById(R.id.outline_view);
        annotView = (RelativeLayout) findViewById(R.id.annots_view);
        searchView = (LinearLayout) findViewById(R.id.search_view);
        // Exactly one of the pin and close buttons is shown, depending on whether the toolbar is
        // pinned.
        if (AppPreferences.INSTANCE.isPinToolbar())
        {
            ((CustomImageButton) findViewById(R.id.pin_right)).setVisibility(View.GONE);
            ((CustomImageButton) findViewById(R.id.close_right)).setVisibility(View.VISIBLE);
        }
        else
        {
            ((CustomImageButton) findViewById(R.id.pin_right)).setVisibility(View.VISIBLE);
            ((CustomImageButton) findViewById(R.id.close_right)).setVisibility(View.GONE);
        }
        tvPageNumber = (TextView) findViewById(R.id.page_number);
        tvPageReflowNumber = (TextView) findViewById(R.id.page_reflow_number);
        annotStyleLine = new AnnotationStyle(this, 1);
        annotTypeLine = new AnnotationType(this, 1);
        annotWidthLine = new AnnotationWidth(this, 2);
        annotFontSize = new AnnotationFontSize(this, 6);
        annotOpacityLine = new AnnotationOpacity(this, 3);
        initQuickAction();
        mAlertBuilder = new AlertDialog.Builder(this);
        listTextItem = new ArrayList<SearchTextItem>();
        listOutline = new ArrayList<CAMOutlineItem>();
        groupAnnots = new ArrayList<GroupAnnotListItem>();
        listBookmark = new ArrayList<BookMark>();
        listAnnotPage = (ExpandableListView) findViewById(R.id.list_annots);
        adapterAnnots = new AnnotsListViewAdapter(this, groupAnnots);
        listAnnotPage.setAdapter(adapterAnnots);
        initZoomInWriting();
        pageIndex = 0;
        // Static and shared across instances; every new instance resets it to true, and it is
        // cleared only when the opened file maps to a service type.
        askForBackup = true;
        JsCallback.assignActivity(this);
        initPhoneStateListener();
        
        /* check sync data */
        CSyncManager.INSTANCE.locFullSync();
        
        /* since this is a new activity, we need to close opened doc */
        if (Document.getInstance() != null)
        {
            // Only one Document instance is kept, so the one left by an earlier activity is closed
            // before this one opens its file.
            Document.getInstance().closeInstance();
        }
        
        // When this returns true, opening the document is skipped here.
        if (checkDownloadFile()) return;
        
        /* open document */
        new Thread()
        {
            public void run()
            {
                showProgressDialog(getString(R.string.loading));
                /* fall back to the intent extras when no uri was given */
                if (!verifyUri())
                {
                    filePath = getIntent().getStringExtra("file_path");
                    fileName = getIntent().getStringExtra("file_name");
                    serviceType = CManager.INSTANCE.getServiceTypeFromFile(filePath);
                    // A file that belongs to a service type does not trigger the backup prompt.
                    if (serviceType != null) askForBackup = false;
                }
                openDocument();
            }
        }.start();
    }
    
    @TargetApi(19)
    public void toggleHideNavigationBar()
    {
        /* check if is Kindle Fire, do not toggle */
        if (SystemUtils.isKindleFire()) return;
        
        // The UI options currently enabled are represented by a bitfield.
        // getSystemUiVisibility() gives us that bitfield.
        if (Build.VERSION.SDK_INT >= 11)
        {
            int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
            int newUiOptions = uiOptions;
            
            /* only for API >= 18 */
            if (Build.VERSION.SDK_INT >= 18)
            {
                // flip the SYSTEM_UI_FLAG_FULLSCREEN bit
                newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
                
                if (AppPreferences.INSTANCE.isUsingImmersiveMode())
                {
                    // flip other bits
                    newUiOptions = (newUiOptions ^ View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) ^ (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
            }
            // This snippet hides the system bars.
            if (mDocView != null)
            {
                // Applied to the document view, so nothing happens before it exists.
                mDocView.setSystemUiVisibility(newUiOptions);
            }
        }
    }
    
    private void initPhoneStateListener()
    {
        try
        {
            phoneStateListener = new PhoneStateListener()
            {
                @Override
                public void onCallStateChanged(int state, String incomingNumber)
                {
                    /* currently we do not care about answer or reject incoming call, so we check state only */
                    if (state == TelephonyManager.CALL_STATE_RINGING)
                    {
                        // A ringing call stops speech on a background thread and returns before
                        // the superclass call. Otherwise a playing sound is routed through the
                        // play button handler with a null view.
                        if (tts != null && tts.isSpeaking())
                        {
                            new Thread()
                            {
                              public void run()
                              {
                                  shutDownTts(true, false);
                              }
                            }.start();
                            return;
                        }
                        else if (SoundController.SoundStatus.PLAYING.equals(SoundController.getInstance().getStatus()))
                        {
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    playSoundOnclick(null);
                                }
                            });
                        }
                    }
                    super.onCallStateChanged(state, incomingNumber);
                }
            };
            TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (mgr != null)
            {
                mgr.listen(phoneStateListener, android.telephony.PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    private void removePhoneStateListener()
    {
        try
        {
            if (phoneStateListener != null)
            {
                TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                if (mgr != null)
                {
                    // LISTEN_NONE stops call-state callbacks for this listener.
                    mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                }
                // Cleared so repeated calls do nothing after the listener is unregistered.
                phoneStateListener = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate so the root view from the layout already exists when the drop
        // listener is attached.
        initMultiWindowsWithGalaxy();
        
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initMultiWindowsWithGalaxy()
    {
        if (Build.VERSION.SDK_INT < 11) return;
        try {
            if (SMultiWindowManager.isMultiWindowSupport(this.getApplicationContext())
                    && SMultiWindowManager.isSplitMultiWindowSupport(this.getApplicationContext()))
            {
                SMultiWindowDropListener dl = new SMultiWindowDropListener()
                {
                    @Override
                    public void onDrop(DragEvent event)
                    {
                        parsingClipData(event);
                    }
                };
                View rootView = this.findViewById(R.id.root_view);
                rootView.setOnDragListener(dl);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @SuppressLint("NewApi")
    private void parsingClipData(DragEvent event)
    {
        ClipData clipData = event.getClipData();
        float fX = event.getX();
        float fY = event.getY();
        if (clipData != null)
        {
            int count = clipData.getItemCount();

            if(count > 0)
            {
                String tmpPath;

                // Only the first clip item is used. A URI is handled as an image stamp, and plain
                // text is handled only when there is no URI.
                ClipData.Item item = clipData.getItemAt(0);
                if (item.getUri() != null)
                {
                    String type = clipData.getDescription().getMimeType(0);
                    tmpPath = SPenSDKUtils.getRealPathFromURI(this, item.getUri());
                    
                    if (type.contains("text/uri-list"))
                    {
                        // For a URI list, the path check applies only to image files; other file
                        // types and other MIME types go on to the stamp code without it.
                        int fileType = SPenSDKUtils.getFileTypeFromPath(tmpPath);
                        /* file type 1: image */
                        if(fileType == 1)
                        {
                            if (!SPenSDKUtils.isValidImagePath(tmpPath))
                            {
                                return;
                            }
                        }
                    }
                    else if(type.contains("image/png") || type.contains("image/jpeg"))
                    {
                            tmpPath = SPenSDKUtils.getRealPathFromURI(this, item.getUri());

                            if (!SPenSDKUtils.isValidImagePath(tmpPath))
                            {
                                return;
                            }
                    }
                    
                    // The stamp type and the cached bitmap are set before the stamp is placed.
                    mDocView.drawAnnotation.stamp = FactoryRubberStamp.getRubberStamp("Custom");
                    Bitmap bitmap = SPenSDKUtils.decodeImageFile(tmpPath, SPenSDKUtils.getBitmapSize(tmpPath), false);
                    Document.getInstance().addBitmapToCache(bitmap, "New");
                    /* draw new stamp */
                    mDocView.setDrawType(BaseAnnotation.Type.Stamp);
                    // Cleared before the menu is rebuilt and the graphics action mode starts.
                    actionModePopUp = null;
                    supportInvalidateOptionsMenu();
                    startActionModeCallback(onActionModeGraphicsCallBack);
                    hideAllToolbar();
                    PageView view = mDocView.getDisplayedView();
                    // Drop coordinates are shifted by the displayed page's left and top. A drop at
                    // x 500 on a page with left 120 lands at x 380.
                    PointF pointSelected = new PointF(fX - view.getLeft(), fY - view.getTop());
                    view.addNewRubberStamp(pointSelected);
                }
                else if (item.getText() != null)
                {
                    // Converts the CharSequence to a String; empty text is ignored.
                    String text = new StringBuffer(item.getText()).toString();
                    if (!TextUtils.isEmpty(text))
                    {
                        SystemUtils.showToast(this, BaseAnnotation.Type.FreeText);
                        /* draw new free text */
                        mDocView.setDrawType(BaseAnnotation.Type.FreeText);
                        actionModePopUp = null;
                        supportInvalidateOptionsMenu();
                        startActionModeCallback(onActionModeGraphicsCallBack);
                        hideAllToolbar();
                        PageView view = mDocView.getDisplayedView();
                        PointF pointSelected = new PointF(fX - view.getLeft(), fY - view.getTop());
                        // A fixed 200 by 100 box at the drop point: a drop at (300, 400) gives
                        // (300, 400) to (500, 500).
                        RectF bound = new RectF(pointSelected.x, pointSelected.y, pointSelected.x + 200.0f, pointSelected.y + 100.0f);
                        view.addNewFreeText(bound, mDocView.drawAnnotation.getmWidthLine(), mDocView.drawAnnotation.getOpacity(), mDocView.drawAnnotation.getIntervalsDash(),
                                mDocView.drawAnnotation.getColorAnnot(), mDocView.drawAnnotation.getColorBackground(), mDocView.drawAnnotation.isCloudyEnabled(),
                                mDocView.drawAnnotation.getIntensity(), mDocView.drawAnnotation.getAlignAnnot(), mDocView.drawAnnotation.getFontSizeAnnot(),
                                mDocView.drawAnnotation.getFontTypeAnnot(), mDocView.drawAnnotation.type);
                        // The editor is opened with the dropped text after the box is created.
                        view.addFreeTextEditor(text);
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getSupportMenuInflater(AppPreferences.INSTANCE.getThemeView()).inflate(R.menu.viewpage_menu_actionbar, menu);
        searchMenuItem = menu.findItem(R.id.menu_reflow_search);
        mSearchView = (SearchView) searchMenuItem.getActionView();
        mSearchView.setQueryHint(getString(R.string.menu_search_hint));
        mSearchView.setOnQueryTextListener(new OnQuerySearchView());
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener()
        {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item)
            {
                // The guard makes a repeated expand post only one menu rebuild. The rebuild is
                // posted so it runs after the expand completes.
                if (!isSearching)
                {
                    isSearching = true;
                    new Handler().post(new Runnable() {
                        @Override
                        public void run()
                        {
                            supportInvalidateOptionsMenu();
                        }
                    });
                }
                // Returning true lets the action view expand.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item)
            {
                isSearching = false;
                if (m_vPDF != null)
                {
                    // Ends the document search when the search view closes; the menu is rebuilt
                    // 100 ms later.
                    m_vPDF.findEnd();
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        supportInvalidateOptionsMenu();
                    }
                }, 100);

                // Returning true lets the action view collapse.
                return true;
            }
        });
        return true;
    }
    
}
