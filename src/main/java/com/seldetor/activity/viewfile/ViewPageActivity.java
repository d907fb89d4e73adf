package com.seldetor.activity.viewfile;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.seldetor.activity.pagemanager.PageManagerActivity;
import com.seldetor.bookmark.BookmarkManager;
import com.seldetor.bookmark.BookmarkStore;
import com.seldetor.common.ReaderPrefs;
import com.seldetor.common.thumbnail.ThumbnailLoader;
import com.seldetor.core.engine.CAMOutline;
import com.seldetor.core.engine.CAMTextFlow;
import com.seldetor.core.engine.EngineHolder;
import com.seldetor.model.BookmarkItem;
import com.seldetor.model.Document;
import com.seldetor.model.FileItem;
import com.seldetor.model.ReadingPosition;
import com.seldetor.ui.component.ConfirmDialog;
import com.seldetor.ui.component.GroupedAdapter;
import com.seldetor.ui.component.OutlineAdapter;
import com.seldetor.ui.component.PageListAdapter;
import com.seldetor.ui.component.ReaderViewListener;
import com.seldetor.ui.component.SearchResultAdapter;
import com.seldetor.ui.component.ThumbAdapter2;
import com.seldetor.ui.component.tool.EraserTool;
import com.seldetor.ui.component.tool.NoteTool;
import com.seldetor.ui.component.tool.PencilTool;
import com.seldetor.ui.component.tool.ShapeTool;
import com.seldetor.ui.component.tool.TextTool;
import com.seldetor.util.FileShareDialog;
import com.seldetor.util.PrefsState;
import com.seldetor.util.ViewSettings;
import com.radaee.pdf.Global;
import com.radaee.pdfex.ThumbView;
import com.radaee.reader.PDFReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

public class ViewPageActivity extends SherlockFragmentActivity implements ReaderViewListener
{	
	/**
	 * Static so the page survives the activity being recreated. onPause and onSaveInstanceState
	 * write it, and reloadDocument and the page manager read it.
	 */
	public static int currentPage=0;
	/**
	 * Static and shared through getDocument. onDestroy closes it and sets it to null, unless it
	 * is retained for a configuration change.
	 */
	public static Document document;
	static  ThumbnailLoader thumbLoader;
	private static boolean hasEdits;
	private static boolean waitingForDoc;

	ListView thumbnailList;

	private ListView pageThumbList;
	private ExpandableListView groupedList;
	TextView searchCountView;
	EditText searchEdit;
	LinearLayout sidePanel;
	FrameLayout rightPanel;
	private LinearLayout thumbPanel;
	private LinearLayout outlinePanel;
	private RelativeLayout annotationPanel;
	private LinearLayout searchPanel;

	// Annotation Buttons
	PencilTool pencilTool;
	EraserTool eraserTool;
	NoteTool noteTool;
	TextTool textTool;
	ShapeTool shapeTool;
	
	boolean pendingLoad;

	PageListAdapter pageListAdapter;
	private ArrayList pageIndexes;
	SearchResultAdapter searchAdapter;
	OutlineAdapter outlineAdapter;
	GroupedAdapter groupAdapter;
	ThumbAdapter2 thumbAdapter;
	BookmarkStore bookmarkStore;
 
	String filePath;
	String fileName;
	ProgressDialog loadingDialog;

	private LinearLayout pageContainer;

	TextView actionModeTitle;

	ActionBar actionBar;
	ActionMode actionMode;
	int outlineMode;
	ViewSettings viewSettings;

	com.github.espiandev.showcaseview.g showcaseView;

	private int speechStart;
	private int speechEnd;
	boolean speechDone;
	boolean selectionMode;
	boolean ttsActive;
	boolean ttsPaused;
	TextToSpeech tts;

	private String speechText;
	private CAMTextFlow textFlow;

	public ReaderPrefs readerPrefs;

	PageLayoutBase pageView;
	EditText passwordEdit;
	EditText pageNumberEdit;
	AlertDialog pageDialog;
	private MenuItem searchMenuItem;

	String selectedBookmark;
	AlertDialog.Builder dialogBuilder;

	SearchTask searchTask;
	List searchResults;
	List outlineItems;
	List outlineCopy;
	private List bookmarkList;
	ArrayList outlineCache;
	private ArrayList groupData;
	ListView searchList;
	private ListView outlineList;

	PDFReader pdfReader = null;
	private ThumbView thumbView = null;

	boolean loaded = false;
	SearchView searchView = null;

	// Back/forth history
	private Stack forwardStack = new Stack();
	Stack backStack = new Stack();

	boolean searchPending = false;
	boolean speechReady = false;

	private ActionMode.Callback selectionCallback = new SelectionActionCallback(this);
	ActionMode.Callback highlightCallback = new NoteActionCallback(this);
	ActionMode.Callback pageCallback = new InkActionCallback(this);

	TextToSpeech.OnInitListener ttsInitListener = new TtsInitListener(this);
	private boolean panelHidden = false;

	/**
	 * Binds the bookmark list and the page thumbnail list
	 */
	private void loadThumbnails() 
	{
		// Bookmark list
		pageThumbList = (ListView)findViewById(2131165352);
		// The same bookmarkList object is given to the adapter, so loadBookmarks refills it in
		// place rather than replacing it.
		thumbAdapter = new ThumbAdapter2(this, bookmarkList);
		pageThumbList.setAdapter(thumbAdapter);
		thumbAdapter.setListener(new ThumbItemClickListener(this));

		// The page list is built only once, with one entry per page (3 pages gives [0, 1, 2]).
		// Later calls only move the current-page mark.
		if(pageListAdapter == null || pageListAdapter.isEmpty())
		{
			thumbnailList = (ListView)findViewById(2131165346);
			thumbLoader = new ThumbnailLoader(this, filePath);
			thumbLoader.setThumbnailSize(230);
			pageIndexes = new ArrayList();
			for(int c = 0; c < document.getPageCount(); c++)
			{
				pageIndexes.add(c);
			}
			pageListAdapter = new PageListAdapter(this, pageIndexes, thumbLoader);
			pageListAdapter.setListener(new PageScrollRunnable(this));
			pageListAdapter.setCurrentPage(pageView.getCurrentPage());
			thumbnailList.setAdapter(pageListAdapter);

			// Runs 100 ms later, once the adapter has been set on the list.
			thumbnailList.postDelayed(new PageScrollDelayRunnable(this), 100);
		}
		else
		{
			pageListAdapter.setCurrentPage(pageView.getCurrentPage());
			pageListAdapter.notifyDataSetChanged();
			thumbnailList.postDelayed(new SearchResultClickListener(this), 100);	
		}

	}

	/**
	 * Loads the document on a background thread
	 */
	private void startBackgroundLoad()
	{
		new Thread(new ReloadThread(this)).start();
	}


	/**
	 * Force the keyboard to show
	 */
	final void showKeyboard()
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
		{
			// Every editor is asked, but only one that has focus can bring up the keyboard.
			imm.showSoftInput(passwordEdit, InputMethodManager.SHOW_IMPLICIT);
			imm.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
			imm.showSoftInput(pageNumberEdit, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * Hide the two toolbars for fullscreen
	 */
	private void hideToolbars()
	{
		if (findViewById(2131165394) != null) findViewById(2131165394).setVisibility(View.GONE);
		if (findViewById(2131165402) != null) findViewById(2131165402).setVisibility(View.GONE);
	}

	/**
	 * Show the toolbars to exit fullscreen
	 */
	private void showToolbars()
	{
		findViewById(2131165394).setVisibility(View.VISIBLE);
		findViewById(2131165402).setVisibility(View.VISIBLE);
	}

	/**
	 * Animates the right panel out
	 */
	private void slideOutPanel()
	{		
		if (rightPanel.getVisibility() == View.VISIBLE)
		{
			Animation a = new TranslateAnimation(Animation.ABSOLUTE, 0,
					Animation.ABSOLUTE, rightPanel.getWidth(), Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
			a.setDuration(300);
			a.setAnimationListener(new SlideOutAnimationListener(this));
			rightPanel.startAnimation(a);
		}
	}

	private void initSearchPanel()
	{
		// searchList being null marks the first call, so the listeners are attached only once.
		if (searchList == null)
		{
			searchCountView = (TextView)findViewById(2131165360);
			searchEdit = (EditText)findViewById(2131165358);
			searchEdit.setOnTouchListener(new SearchTouchListener(this));
			searchEdit.addTextChangedListener(new SearchTextWatcher(this));
			searchEdit.setOnEditorActionListener(new SearchEditorActionListener(this));
			searchAdapter = new SearchResultAdapter(this, searchResults);
			searchList = (ListView)findViewById(2131165361);
			searchList.setAdapter(searchAdapter);
			searchList.setOnScrollListener(new SearchScrollListener(this));
			searchList.setOnItemClickListener(new SearchItemClickListener(this));
		}
	}	


	/**
	 * Create dialog for entering page number to jump to
	 */
	final void showGotoPageDialog()
	{
		if(pageNumberEdit == null)
		{
			pageNumberEdit = new EditText(this);
			pageNumberEdit.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
			pageNumberEdit.setImeOptions(EditorInfo.IME_ACTION_GO);
			pageNumberEdit.setOnEditorActionListener(new GotoPageEditorListener(this));
		}

		// Built once and reused, so the title, buttons and page-range message keep the values from
		// this first build.
		if (pageDialog == null)
		{
			pageDialog = dialogBuilder.create();
			pageDialog.setTitle("Go to page");
			pageDialog.setMessage("Page (1-" + document.getPageCount() + ") :");
			pageDialog.setView(pageNumberEdit);
			pageDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(2131230720), 
					new GotoPageOkListener(this)); 
			pageDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(2131230841), 
					new GotoPageCancelListener(this));	
		}

		pageDialog.show();
		// The page is shown 1-based: index 4 is shown as "5". It is set after show() and selected
		// so typing replaces it.
		pageNumberEdit.setText("" + (currentPageIndex() + 1));
		pageNumberEdit.selectAll();
		pageNumberEdit.requestFocus();	
	} 

	/**
	 * @return the correct page index of the currently viewed page, using the new PDFReader if necessary
	 */
	final int currentPageIndex()
	{
		// The visibility of the pdf mode container decides which viewer's page is current.
		return (pdfReader != null && findViewById(2131165399).getVisibility() == View.VISIBLE) ? pdfReader.e() : pageView.getCurrentPage();
	}

	/**
	 * Toggles text-to-speech
	 */
	final void toggleSpeech()
	{
		// Lock orientation for TTS
		switch (getResources().getConfiguration().orientation)
		{
		case Configuration.ORIENTATION_PORTRAIT:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		}

		if(ttsActive)
		{
			startTts();
		}
		else
		{
			showMessage(getString(2131230843));

			if (tts == null)
			{
				// Below API 14 there is no engine list or engine-specific constructor, so the
				// default engine is used and only the language is chosen.
				if(android.os.Build.VERSION.SDK_INT < 14)
				{
					startTts();
				}
				else
				{ 
					new TtsStartThread(this).start();
				}
			}
			else
			{
				if(android.os.Build.VERSION.SDK_INT < 14)
				{
					chooseLanguage();
				}
				else
				{
					chooseEngine();
				}
			}
		}
	}

	/**
	 * Initializes text-to-speech
	 */
	private void startTts()
	{
		if (tts == null || !ttsActive)
			showMessage(getString(2131230843));

		// Hide toolbars and keyboard
		if (ttsActive)
		{
			actionBar.hide();
			hideSearchPanel();
			closeSidePanelState();
		}

		if (tts != null)
		{
			chooseLanguage();
		}
		else
		{
			tts = new TextToSpeech(this, ttsInitListener);
		}
	}

	/**
	 * Prompt user to choose the language/voice for TTS to use
	 */
	final void chooseLanguage()
	{
		String bookmarkedLang = BookmarkManager.getInstance(this).getTtsLanguage(filePath);

		Locale[] installedLocales = Locale.getAvailableLocales();
		List<Locale> ttsLocales = new ArrayList<Locale>();

		for(Locale l : installedLocales)
		{
			try
			{
				// Only locales for which the engine reports both language and country are offered.
				// An engine that throws for one locale does not stop the scan.
				if(tts.isLanguageAvailable(l) == TextToSpeech.LANG_COUNTRY_AVAILABLE)
					ttsLocales.add(l);
			}
			catch(Exception e)
			{
			}
		}

		int bookmarkedLangIndex = -1;

		// With no usable voice, speech is stopped, the engine is shut down and the text flow is
		// released.
		if(ttsLocales.size() == 0)
		{
			stopSpeech(true, true);
			Toast.makeText(this, getString(2131230809), Toast.LENGTH_SHORT).show();
		}
		else {
			if(bookmarkedLang != null)
			{
				// Saved language is "language[-country[-variant]]"
				String[] bookmarkedLangSplit = bookmarkedLang.split("-");

				// Matches the saved "language[-country[-variant]]" against the voices found. "en"
				// takes the first locale with language "en". "en-US" also needs country "US".
				// "en-US-x" also needs the variant. A saved value with more than three parts never
				// matches, so the dialog opens instead.
				for(int c = 0; c < ttsLocales.size(); c++)
				{
					if(bookmarkedLangSplit.length == 0) break;
					if(bookmarkedLangSplit[0].equals(ttsLocales.get(c).getLanguage()))
					{
						if(bookmarkedLangSplit.length == 1 || (bookmarkedLangSplit[1].equals(ttsLocales.get(c).getCountry())
								&& (bookmarkedLangSplit.length == 2 || (bookmarkedLangSplit[2].equals(ttsLocales.get(c).getVariant())
								&& bookmarkedLangSplit.length == 3))))
						{
							bookmarkedLangIndex = c;
							break;
						}
					}
				}
			}

			// A saved language is applied directly only while speech is active. Otherwise the
			// dialog opens with that voice preselected, or none when the index is -1.
			if(bookmarkedLangIndex >= 0 && ttsActive)
			{
				tts.setLanguage(ttsLocales.get(bookmarkedLangIndex));
				hideProgress();
				new LanguageSelectedThread(this).start();
			}
			else
			{
				CharSequence[] ttsLangList = new CharSequence[ttsLocales.size()];
				for(int c = 0; c < ttsLocales.size(); c++)
					ttsLangList[c] = ttsLocales.get(c).getDisplayName();

				hideProgress();
				AlertDialog languageDialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setTitle(2131230810)
						.setIcon(2130837670)
						.setOnCancelListener(new LanguageCancelListener(this))
						.setSingleChoiceItems(ttsLangList, bookmarkedLangIndex, new LanguageChoiceListener(this, ttsLocales))
						.create();

				languageDialog.show();
			}
		}
	}

	/**
	 * Selects the text to speech engine
	 */
	@TargetApi(14)
	final void chooseEngine() 
	{
		List<TextToSpeech.EngineInfo> engines = tts.getEngines();
		CharSequence[] ttsEngineList = new CharSequence[engines.size()];
		for(int i = 0; i < engines.size(); i++)
		{
			ttsEngineList[i] = engines.get(i).label;
		}
		hideProgress();
		AlertDialog engineDialog = new AlertDialog.Builder(this)
				.setCancelable(true)
				.setTitle(2131230811)
				.setIcon(2130837670)
				.setOnCancelListener(new EngineCancelListener(this))
				.setSingleChoiceItems(ttsEngineList, -1, new EngineChoiceListener(this, engines))
				.create();

		engineDialog.show();
	} 

	/**
	 * Shows the name of the newly saved file in both title bars
	 */
	private void showSavedFileName()
	{
		File file = new File(document.getNewSavedFilePath());
		((TextView)findViewById(2131165395)).setText(file.getName());
		((TextView)findViewById(2131165403)).setText(file.getName());
	}

	/**
	 * Hides the progress overlay and asks for confirmation
	 */
	private void showDocumentConfirmDialog()
	{
		hideProgress();
		new ConfirmDialog(this, getString(2131230747), getString(2131230807), new DocumentConfirmListener(this));
	}

	/**
	 * Looks up the display name of a content uri
	 * @param uri Content uri
	 * @return The display name, or null if not found
	 */
	private String getDisplayName(Uri uri)
	{
		String name = null;
		// Returns the first column of the first row of the display-name query. Returns null when
		// there is no cursor or no such column.
		Cursor cursor = getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null);
		if (cursor != null)
		{
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(cursor.getColumnNames()[0]);
			if (columnIndex >= 0)
			{
				name = cursor.getString(columnIndex);
			}
			cursor.close();
		}
		return name;
	}

	/**
	 * Shows the tool hint once before an annotation toolbar opens, otherwise continues at once
	 * @param activity Activity to run on
	 * @param listener Called when the hint is dismissed or skipped
	 * @param viewer The viewer activity
	 */
	public static void showOnce(Activity activity, DialogInterface.OnDismissListener listener, ViewPageActivity viewer)
	{
		ReaderPrefs.init(activity);
		if (ReaderPrefs.isToolHintEnabled() && !hasEdits && waitingForDoc)
		{
			waitingForDoc = false;
			activity.runOnUiThread(new ToolHintRunnable(activity, viewer, listener));
		}
		else
		{
			listener.onDismiss(null);
		}
	}

	/**
	 * Asks for confirmation before removing a bookmark
	 * @param pageIndex Page of the bookmark
	 * @param bookmarkName Name of the bookmark
	 */
	private void confirmBookmarkDelete(int pageIndex, String bookmarkName)
	{
		new ConfirmDialog(this, getString(2131230747), getString(2131230761),
				new BookmarkDeleteListener(this, pageIndex, bookmarkName));
	}

	/**
	 * Shows a dialog for editing the name of a bookmark
	 * @param pageIndex Page of the bookmark
	 * @param bookmarkName Current name of the bookmark
	 * @param useAltMessage Which of the two messages to show
	 */
	private void showBookmarkNameDialog(int pageIndex, String bookmarkName, boolean useAltMessage)
	{
		EditText input = new EditText(this);
		input.setText(bookmarkName);
		input.requestFocus();

		AlertDialog dialog = dialogBuilder.create();
		dialog.setTitle(getString(2131230762));
		if (!useAltMessage)
		{
			dialog.setMessage(getString(2131230763));
		}
		else
		{
			dialog.setMessage(getString(2131230764));
		}
		dialog.setView(input);
		showKeyboard();
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(2131230720),
				new BookmarkRenameOkListener(this, input, pageIndex, bookmarkName));
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(2131230841),
				new BookmarkRenameCancelListener(this));
		dialog.show();
	}

	private void showShareResult(FileShareDialog shareDialog)
	{
		runOnUiThread(new ShareResultRunnable(this, shareDialog));
	}

	/**
	 * Shows a title in the action mode bar
	 * @param title Text to show
	 * @param mode The action mode
	 */
	private void setActionModeTitle(String title, ActionMode mode)
	{
		actionModeTitle = new TextView(getApplicationContext());
		actionModeTitle.setText(title);
		actionModeTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		mode.setCustomView(actionModeTitle);
	}

	/**
	 * Stops text to Speech on the current page
	 * @param exitTransition Make the toolbars appear
	 * @param killTts Shutdown text to speech
	 */
	private void stopSpeech(final boolean exitTransition, final boolean killTts)
	{
		// The flags are cleared before the engine is stopped, so a loop waiting in readPage or
		// speakNextSentence sees speechDone and returns.
		runOnUiThread(new HideTtsUiRunnable(this));
		speechDone = true;
		ttsActive = false;
		ttsPaused = false;

		runOnUiThread(new ShowTtsRunnable(this, exitTransition));

		if (tts != null)
		{
			tts.stop();
			// Only killTts shuts the engine and frees the text flow. Without it the engine is kept
			// for the next start, as onPause does.
			if (killTts)
			{
				tts.shutdown();
				tts = null;
			}
		}
		if (killTts && textFlow != null)
		{
			textFlow.recyle();
			textFlow = null;
		}
		speechText = null;
		// Undoes the orientation lock taken in toggleSpeech.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}	

	/**
	 * Marks a side panel button as selected on the UI thread
	 * @param buttonId Id of the button
	 */
	private void highlightPanelButton(final int buttonId)
	{
		runOnUiThread(new PanelButtonRunnable(this, buttonId));
	}

	/**
	 * Navigate to a specific page
	 * @param pageNum Goes to the target page
	 */
	private void goToPageIndex(int pageNum)
	{
		// pageNum is 1-based: with 10 pages, 1..10 is accepted and pageNum-1 is the index. The
		// viewer moves only if that page is not already shown, but the dialog is closed either
		// way.
		if (pageNum > 0 && pageNum <= document.getPageCount())
		{
			// Load target page and close Alert Dialog
			if (pageNum-1 != currentPageIndex())
			{
				if (pdfReader != null && findViewById(2131165399).getVisibility() == View.VISIBLE)
				{
					pdfReader.c(pageNum-1);
				}
				else
				{
					pageView.showPage(pageNum-1);
				}
			}

			if (pageDialog != null && pageDialog.isShowing()) pageDialog.dismiss();
		}
		else
		{
			final AlertDialog msg = dialogBuilder.create();	
			msg.setTitle("Camellia Reader");
			msg.setMessage("Please enter a valid page number.");
			msg.setIcon(2130837670);
			msg.setCancelable(false);
			msg.setButton("OK", new PageNumberOkListener(this)); 
			msg.show();
		}
	}

	/**
	 * Asks for confirmation of the action in the given action mode
	 * @param mode The action mode
	 */
	private void confirmActionModeAction(ActionMode mode)
	{
		new ConfirmDialog(this, getString(2131230747), getString(2131230908),
				new ActionModeConfirmListener(this, mode));
	}

	private void readPage(boolean fromStart)
	{
		// Repeats while an engine exists. A missing or empty text flow goes round again with
		// fromStart set. Selection mode and a successful start both leave the loop.
		while(tts != null)
		{
			runOnUiThread(new ClearSpeechRunnable(this));
			speechDone = false;

			// Speak the selected text
			if(selectionMode)
			{
				// Selected text is spoken as is. If there is nothing selected or the engine is
				// already talking, speech is stopped but the engine is kept.
				speechText = pageView.getCurrentRegion().getSelectedText();
				if (speechText == null || tts.isSpeaking()) stopSpeech(true, false);
				else speakNextSentence(true);
				return;
			}

			// Start speech from the current page
			int highlightIndex = pageView.getCurrentPage();
			if (fromStart)
			{
				ttsPaused = true;
				runOnUiThread(new HighlightSpeechRunnable(this, highlightIndex));
				// Wait until the page is ready or speech is stopped
				while(ttsPaused)
				{
					if (speechDone)
					{
						stopSpeech(true, false);
						return;
					}
				}
			}

			// The previous page's text flow is recycled before a new one is extracted, so only one
			// is held at a time.
			if (textFlow != null)
			{
				textFlow.recyle();
				textFlow = null;
			}

			// Extract text from the current page and select first sentence
			textFlow = document.extractTextFromPage(pageView.getCurrentPage(), "");
			if(textFlow == null) fromStart = true;
			else
			{
				speechText = textFlow.getText();
				if(TextUtils.isEmpty(speechText)) { fromStart = true; continue; }
				speakNextSentence(true);
				break;
			}

		}
	}

	/**
	 * Finds the next sentence to speak using tts
	 * @param fromStart Whether to speak the first sentence
	 */
	final void speakNextSentence(boolean fromStart)
	{
		if (speechDone) return;
		if (fromStart)
		{
			speechStart = 0;
			speechEnd = speechText.length();
		}
		int end = speechStart;

		while(!speechDone)
		{
			// Find a sentence break and then speak that section of text
			if(end < speechEnd)
			{
				// Segments end at '?' or a newline. A '.' or ':' ends one only when a space,
				// newline, carriage return or tab follows it, so "3.5" or "p.m" stays whole. The
				// ending character stays with its segment. For "Hi. Yo?", one call speaks "Hi."
				// (0..3) and the next speaks " Yo?" (3..7).
				char ch = speechText.charAt(end);
				if(ch != '?' && ch != '\n')
				{
					// '.' and ':' only end a sentence when followed by whitespace
					if((ch != '.' && ch != ':') || end >= speechEnd - 1) { end++; continue; }
					char next = speechText.charAt(end + 1);
					if(next != ' ' && next != '\n' && next != '\r' && next != '\t') { end++; continue; }
				}
				end++;
			}

			String toSpeak = speechText.substring(speechStart, end);
			ArrayList rectList = (selectionMode) ? null : new ArrayList();
			if(!selectionMode)
			{
				// Takes one rectangle per character, from speechStart up to end, so the text
				// flow's rectangle array must line up index for index with speechText. Selection
				// mode has no text flow for the selected text, so no rectangles are collected.
				for(int c = speechStart; c < end; c++)
					rectList.add(textFlow.getRectCoordinate()[c]);
			}
			speechStart = end;
			runOnUiThread(new HighlightSentenceRunnable(this, rectList));
			HashMap<String, String> params = new HashMap<String, String>();
			// speechStart has already moved past this segment, so equality means this is the last
			// segment of the page or selection. The utterance id is the only thing handed to the
			// engine that tells the last segment from the others.
			params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, speechStart == speechEnd ? (selectionMode ? "This selection has read" : "This page has read") : "This sentence has read");
			// QUEUE_ADD places the segment behind any speech still playing instead of cutting it
			// off.
			tts.speak(toSpeak, TextToSpeech.QUEUE_ADD, params);
			return;
		}
	}

	/**
	 * Initializes text-to-speech with the given engine and begins speaking
	 * @param engine Package name of the TTS engine
	 */
	private void startTtsWithEngine(String engine)
	{
		// Show overlay as text is being prepared for TTS
		if (tts == null || !ttsActive)
			showMessage(getString(2131230843));

		// Hide toolbars and keyboard
		if (ttsActive)
		{
			actionBar.hide();
			hideSearchPanel();
			closeSidePanelState();
		}

		if(tts != null)
		{
			if(ttsActive) { new SpeechStartThread(this).start(); }
			else { chooseLanguage(); }
		}
		else tts = new TextToSpeech(this, ttsInitListener, engine);
	}

	/**
	 * Get the document
	 * @return	PDF in the form of a Document
	 */
	public static Document getDocument()
	{
		return document;
	}

	/**
	 * Get the loader for thumbnails
	 * @return The loader for page thumbnails
	 */
	public static ThumbnailLoader getThumbLoader()
	{
		return thumbLoader;
	}

	/**
	 * Prepare ActionBar
	 */
	public final void configureActionBar()
	{
		int homeID = android.R.id.home;
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(2131492876)));
		actionBar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(2131492876)));
		View ico = findViewById(android.R.id.home);
		if (ico == null)
		{
			try
			{
				// When the platform home id is missing, the ActionBarSherlock home id is looked up
				// by reflection. If that fails, only the titles are set.
				homeID = Class.forName("com.actionbarsherlock.R$id").getField("abs__home").getInt(null);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				homeID = 0;
			}
			if (homeID == 0)
			{
				((TextView)findViewById(2131165395)).setText(fileName);
				((TextView)findViewById(2131165403)).setText(fileName);
				return;
			}
			ico = findViewById(homeID);
		}
		ViewGroup parent = (ViewGroup)ico.getParent();
		// Of exactly two siblings, the one that is not the home view gets the new image. Any other
		// layout is left as is.
		if (parent.getChildCount() == 2)
		{
			View v1 = parent.getChildAt(0);
			View v2 = parent.getChildAt(1);
			View v = v1.getId() == homeID ? v2 : v1;
			if (v instanceof ImageView)
			{
				((ImageView)v).setImageResource(2130837510);
			}
		}
		((TextView)findViewById(2131165395)).setText(fileName);
		((TextView)findViewById(2131165403)).setText(fileName);
	}

	/**
	 * Closes the sidePanel
	 * @param sidePanelWidth	How far over to slide the panel
	 */
	public final void hideSidePanel(final float sidePanelWidth)
	{
		if (sidePanel.getVisibility() == View.VISIBLE)
		{
			Animation a = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -sidePanelWidth, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
			a.setDuration(500);
			a.setAnimationListener(new HideSidePanelListener(this));
			sidePanel.startAnimation(a);
		}
		hideKeyboard();
	}

	@Override
	public final void goToPage(int page) {
		pageView.jumpToPage(page);
	}

	/**
	 * Updates the textView for displaying the current page
	 * @param pageIndex	Current page index
	 * @param pageNumber	Page number to show
	 */
	public final void updatePageCounter(final int pageIndex, final int pageNumber)
	{
		// Shown as page number over adapter count, for example "5 of 12".
		String text = pageNumber + " of " + pageView.getAdapter().getCount();
		((TextView)findViewById(2131165396)).setText(text);
		((TextView)findViewById(2131165404)).setText(text);

		if (thumbPanel.getVisibility() == View.VISIBLE)
		{
			if (thumbnailList != null && pageListAdapter != null)
			{
				thumbnailList.postDelayed(new PageCounterRunnable(this, pageIndex,
						pageNumber), 100);
			}
		}
	}


	/**
	 * Remove a bookmark from the database
	 * @param bookmarkName	Name of the bookmark
	 * @param pageNumber	Page to remove the bookmark from
	 */
	public final void deleteBookmark(final int pageNumber, final String bookmarkName)
	{
		String msg = "deleteBookMark: " + bookmarkStore.deleteBookmark(filePath, bookmarkName, pageNumber);
	}

	/**
	 * Add a bookmark to the database
	 * @param pageIndex		Current page
	 * @param bookmarkName	Name of the bookmark
	 * @param viewRect		For returning to original view
	 */
	@Override
	public final void addBookmark(int pageIndex, String bookmarkName, PageRegion viewRect)
	{
		pageView.addBookmark(pageIndex, bookmarkName, viewRect);
	}

	/**
	 * Finishes the running ActionMode, or starts a new one
	 * @param actionModeCallback
	 */
	public final void startSelectionMode(ActionMode.Callback actionModeCallback)
	{
		// Close the existing ActionMode
		if (actionMode != null) actionMode.finish();
		else
		{
			// Start new selection
			actionMode = startActionMode(actionModeCallback);

			// Hide the title of the close button
			if (!panelHidden)
			{
				try
				{
					int layoutRsrc = getResources().getIdentifier("action_mode_close_button", "id", "android");
					if (layoutRsrc != 0)
					{
						LinearLayout selectionLayout = (LinearLayout)findViewById(layoutRsrc);

						if (selectionLayout != null && selectionLayout.getVisibility() == View.VISIBLE)
						{
							for(int i = 0; i < selectionLayout.getChildCount(); i++) 
							{
								View view = selectionLayout.getChildAt(i);

								if (view != null && view instanceof TextView)
								{
									view.setVisibility(View.GONE);
									panelHidden = true;
								}
							}
						}
					}
				}
				catch(Exception e)
				{
					// Proceed as normal
				}
			}
		}
	}

	public final void showBookmark(BookmarkItem bookmark) 
	{
		runOnUiThread(new ShowBookmarkRunnable(this, bookmark));
	}


	/**
	 * Show an overlay message on the ui
	 * @param message
	 */
	public final void showMessage(final String message)
	{
		runOnUiThread(new ShowMessageRunnable(this, message));
	}

	/**
	 * Requests the user to enter their password
	 * @param isInvalid Whether the password was invalid
	 */
	public final void promptPassword(boolean isInvalid)
	{
		// A new field is made for each prompt, so showKeyboard and hideKeyboard act on the latest
		// one. The dialog cannot be cancelled, so one of its buttons must be chosen.
		passwordEdit =  new EditText(this);

		// Password dialog for document
		int msgId = 2131230930;
		if (isInvalid) msgId = 2131230931;
		passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordEdit.setTransformationMethod(new PasswordTransformationMethod());
		passwordEdit.requestFocus();
		AlertDialog pDialog = dialogBuilder.create();
		pDialog.setTitle(getString(msgId));
		pDialog.setView(passwordEdit);
		pDialog.setCancelable(false);
		showKeyboard();
		pDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(2131230720), 
				new PasswordOkListener(this)); 
		pDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(2131230841), 
				new PasswordCancelListener(this));
		pDialog.show();
	}

	/**
	 * Remove the ui loader
	 * @param resume Flags passed on to the UI thread
	 */
	public final void setLoading(boolean... resume)
	{
		runOnUiThread(new HideProgressRunnable(this, resume));
	}

	/**
	 * Shows the annotation panel
	 * @param v The selected toolbar view
	 */
	public void annotOnClick(View v)
	{
		// Show annotation panel
		if(annotationPanel.getVisibility() != View.VISIBLE)
		{
			annotationPanel.setVisibility(View.VISIBLE);
			outlinePanel.setVisibility(View.INVISIBLE);
			thumbPanel.setVisibility(View.INVISIBLE);
			searchPanel.setVisibility(View.INVISIBLE);

			// Update toolbar
			highlightPanelButton(2131165369);

			Thread thread = new Thread(new AnnotFadeThread(this));	
			thread.start();
		}
	}

	/**
	 * Binds the loaded document to the page view
	 */
	public final void reloadDocument()
	{
		if (document != null)
		{
			// hasEdits is read on every bind, so showOnce skips the hint for a document already
			// edited here.
			hasEdits = document.hasBeenEditedInCamellia();

			// Load PageViewer and bind to document
			if (pageView == null)
			{
				ReaderPrefs.init(getApplicationContext());
				// "Horizontal" and "Vertical" pick those layouts. Any other value, including one
				// not set, gives the continuous layout.
				String page = ReaderPrefs.getLayoutMode();
				if (page.equals("Horizontal")) {
					pageView = new HorizontalPageLayout(this, this);
				} else if(page.equals("Vertical")) { 
					pageView = new VerticalPageLayout(this, this);
				} else {
					pageView = new ContinuousPageLayout(this, this);
				}

				pageView.setAdapter(new PageAdapter(getApplicationContext(), document));
				pageView.showPage(ViewPageActivity.currentPage);

				// Add PageViewer to main layout and show it
				if (pageContainer == null) 
					pageContainer = (LinearLayout) findViewById(2131165393);
				else 
					pageContainer.removeAllViewsInLayout();
				
				RelativeLayout layout = new RelativeLayout(this);
				layout.addView(pageView);
				pageContainer.addView(layout);

				pageView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(this));

				// Show showcase if necessary
				ReaderPrefs.init(this);
				int count = ReaderPrefs.getShowcaseCount();

				// The showcase is shown on the first three loads (counts 0, 1, 2). The count is
				// saved before it is shown, so a crash while showing still counts.
				if (count < 3)
				{
					ReaderPrefs.init(this);
					ReaderPrefs.setShowcaseCount(++count);
					com.github.espiandev.showcaseview.e options = new com.github.espiandev.showcaseview.e();
					options.f = true;
					options.a = false;
					options.b = true;
					showcaseView = new com.github.espiandev.showcaseview.g(this, 2130903095);
					showcaseView.a(new com.github.espiandev.showcaseview.i(2, 2131230944, 2131230945, 0, 0.5f), options);
					showcaseView.a();

					// Runs 5 s after the showcase appears.
					new Handler().postDelayed(new ShowcaseDelayRunnable(this), 5000);
				}
			}
			else
			{
				pageView.setAdapter(new PageAdapter(getApplicationContext(), document));
				pageView.showPage(ViewPageActivity.currentPage);
			}

			// Load bookmarks and thumbnails
			loadThumbnails();	
		}
	}

	/**
	 * Shows the side panel
	 * @param sidePanelWidth	How far over to slide the panel
	 */
	public final void showSidePanel(float sidePanelWidth)
	{
		// Show side bar
		if(findViewById(2131165394).getVisibility() == View.VISIBLE)
		{
			// When the toolbar is shown, the panel is padded by the action bar height so the
			// overlaid bar does not cover it.
			sidePanel.setPadding(0, actionBar.getHeight(), 0, 0);
		}
		else
		{
			sidePanel.setPadding(0, 0, 0, 0);
		}

		Animation a = new TranslateAnimation(Animation.ABSOLUTE, -sidePanelWidth, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		a.setDuration(400);
		a.setAnimationListener(new SlideInListener(this));
		sidePanel.startAnimation(a);
	}

	/**
	 * Warns when text-to-speech is busy
	 * @param v The selected button
	 */
	public void bindOnclick(View v)
	{
		// Check text-to-speech is not busy
		if (tts != null && tts.isSpeaking())
		{
			Toast.makeText(this, getString(2131230808), Toast.LENGTH_SHORT).show();
		} 
	}

	/**
	 * Hide the keyboard when it appears
	 */
	final void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
		{
			if (searchEdit != null) 
				imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 
						InputMethodManager.HIDE_NOT_ALWAYS);
			if (passwordEdit != null)
				imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
			if (pageNumberEdit != null)
				imm.hideSoftInputFromWindow(pageNumberEdit.getWindowToken(), 0);
		}
	}

	/**
	 * Clears the search text
	 * @param v The selected button
	 */
	public void clearSearchOnClick(View v)
	{
		searchEdit.setText("");
		if(searchTask != null) { searchTask.cancel(); }
	}

	/**
	 * Shows or hides the action bar and toolbars
	 */
	public final void toggleToolbars()
	{
		if (actionBar != null)
		{
			if (actionBar.isShowing())
			{
				actionBar.hide();
				hideToolbars();

				if (thumbView != null) thumbView.setVisibility(View.INVISIBLE);
			}

			else
			{
				actionBar.show();
				showToolbars();

				if (thumbView != null) thumbView.setVisibility(View.VISIBLE);
			}
		}
	}

	public final float getSidePanelWidth() {
		return sidePanel.getWidth();
	}

	/**
	 * Shows the eraser toolbar
	 * @param v The selected button
	 */
	public void eraserToolbarOnClick(View v)
	{
		showOnce(this, new EraserCallback(this), this);
	}

	/**
	 * Offset for the side panel
	 * @return The side panel width plus a margin when visible, otherwise a small margin
	 */
	public final float getPanelOffset()
	{
		// The side panel width plus 100 when it is shown, otherwise 20. A 300 px panel gives 400.
		if(sidePanel.getVisibility() == View.VISIBLE)
			return 100 + sidePanel.getWidth();
		else
			return 20;
	}


	/**
	 * Determine whether the side panel is visible
	 * @return True if the side panel is visible
	 */
	public final boolean isSidePanelVisible()
	{
		return (sidePanel.getVisibility() == View.VISIBLE ? true : false); 
	}

	/**
	 * Shows the toolbars, the action bar and the right panel
	 */
	public final void showToolbarsNow()
	{
		showToolbars();

		// Show actionbar
		actionBar.show();

		// Offset the side panel below the actionbar
		if(sidePanel.getVisibility() == View.VISIBLE)
			sidePanel.setPadding(0, actionBar.getHeight(), 0, 0);

		rightPanel.setVisibility(View.VISIBLE);
	}

	/**
	 * Set callback for highlight toolbar
	 * @param v
	 */
	public void highlightToolbarOnClick(View v)
	{
		showOnce(this, new HighlightCallback(this), this);
	}

	/**
	 * Hides the toolbars and panels when shown, otherwise shows them
	 */
	public final void togglePinned()
	{
		RelativeLayout hideBottomBar = (RelativeLayout) findViewById(2131165394);
		boolean visible = (hideBottomBar.getVisibility() == View.VISIBLE);

		if (visible)
		{
			hideToolbars();

			actionBar.hide();
			hideSidePanel(sidePanel.getWidth());
			hideKeyboard();

			ReaderPrefs.init(this);
			// When not pinned, hiding the toolbars also slides out the right panel.
			if (!ReaderPrefs.isPinned()) slideOutPanel();
		}
		else
		{
			showToolbarsNow();
		}
	}

	/**
	 * Set callback for ink toolbar
	 * @param v
	 */
	public void inkToolbarOnClick(View v)
	{
		showOnce(this, new InkToolCallback(this), this);
	}

	/**
	 * Make the top bar visible
	 */
	public final void showTopBar()
	{ 
		rightPanel.setVisibility(View.VISIBLE);
		// Show actionbar
		actionBar.show();

		showToolbars();

		if(viewSettings.isPanelVisible())
			sidePanel.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides panels and toolbars, remembering whether the side panel was open
	 */
	public final void closeSidePanelState()
	{		
		// Remembers whether the side panel was open, so showTopBar can reopen it.
		if(sidePanel.getVisibility() == View.VISIBLE)
			viewSettings.setPanelVisible(true);
		else
			viewSettings.setPanelVisible(false);

		hideSidePanel(sidePanel.getWidth());
		if (rightPanel.getVisibility() == View.VISIBLE) slideOutPanel();

		hideToolbars();
	}

	/**
	 * Refreshes the pages displayed
	 */
	public final void refreshPages()
	{
		pageView.refresh();
	}

	/**
	 * Set callback for line toolbar
	 * @param v
	 */
	public void lineToolbarOnClick(View v)
	{
		showOnce(this, new LineCallback(this), this);
	}

	/**
	 * Refreshes the thumbnail list for the current page
	 */
	public final void refreshOutline()
	{
		if (pageIndexes != null && !pageIndexes.isEmpty())
		{
			if (thumbLoader != null)
			{
				thumbLoader.setCurrentPage(pageView.getCurrentPage());
			}
			if (pageListAdapter != null)
			{
				pageListAdapter.setThumbnailLoader(thumbLoader);
				pageListAdapter.setCurrentPage(pageView.getCurrentPage());				
				pageListAdapter.notifyDataSetChanged();
				thumbnailList.postDelayed(new PageManagerRefreshRunnable(this), 100);
			}
		}
	}
	/**
	 * Clears the doc and views and changes the buttons back to the state they
	 * would be in with a new document.
	 */
	public final void resetDocument()
	{	
		EngineHolder.getInstance().close();
		pageView.pageCache.clear();
		pageView.getCurrentRegion().selection.clear();

		// Clear cache and load bitmaps for current pages
		pageView.clearCache();
		pageView.loadPages(false);

		showTopBar();
	}

	/**
	 * Set callback for next button
	 * @param v
	 */
	public void nextPageOnclick(View v)
	{
		if (pdfReader != null) pdfReader.f();
	}

	/**
	 * Set callback for note toolbar
	 * @param v
	 */
	public void noteToolbarOnClick(View v)
	{
		showOnce(this, new NoteToolCallback(this), this);
	}

	/**
	 * Open the Page Manager activity with the current page order
	 */
	public final void openPageManager()
	{
		// Passes the current page order and releases the thumbnail loader before the page manager
		// opens. The result comes back in onActivityResult.
		int[] listThumbs = new int[pageIndexes.size()];

		for(int j = 0; j < pageIndexes.size(); j++)
		{
			listThumbs[j] = (Integer) pageIndexes.get(j);
		}

		if (thumbLoader != null)
		{
			thumbLoader.release();
		}

		Intent pageActivity = new Intent(this, PageManagerActivity.class);
		pageActivity.putExtra("listThumbs", listThumbs);
		pageActivity.putExtra("pageIndex", currentPage);
		pageActivity.putExtra("filePath", filePath);

		startActivityForResult(pageActivity, 0);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{ 
		super.onActivityResult(requestCode, resultCode, intent);

		hideProgress();

		// RESULT_OK is -1, so any non-negative code is read as a page index to show, and that
		// includes RESULT_CANCELED (0). Only RESULT_OK reaches the branch that reopens the
		// document.
		if (resultCode >= 0)
		{
			// Result code is the page to show
			pageView.showPage(resultCode);

			// Reload bookmarks
			loadBookmarks();
			thumbAdapter.notifyDataSetChanged();
		}
		else if(resultCode == Activity.RESULT_OK)
		{
			// Get new page index
			ViewPageActivity.currentPage = intent.getIntExtra("pageIndex", ViewPageActivity.currentPage);

			int[] newListThumbs = intent.getIntArrayExtra("listThumbs");

			pageIndexes.clear();

			for(int k = 0; k < newListThumbs.length; k++)
			{
				pageIndexes.add(newListThumbs[k]);
			}

			String newFileName = intent.getStringExtra("saveToBackUp");

			// The page view lets go of the document before the document is closed and the static
			// field is cleared.
			if (pageView != null) pageView.releaseDocument();

			if(document != null)
			{
				document.close();
				document = null;
			}

			// Reassign document
			if(newFileName != null) 
			{
				filePath = newFileName;
				File f = new File(filePath);
				if(f.exists()) 
				{
					fileName = f.getName();
				}
			}

			document = new Document(filePath, this);

			// Restart the thumbnail loader
			if(thumbLoader != null) thumbLoader.release();

			thumbLoader = new ThumbnailLoader(this, filePath);
			thumbLoader.setThumbnailSize(230);

			// When the thumbnail list already had items, the order read from the result is
			// replaced by 0..count-1 for the reopened file.
			if(pageListAdapter != null && !pageListAdapter.isEmpty())
			{
				pageIndexes = new ArrayList();

				for(int m = 0; m < document.getPageCount(); m++)
				{
					pageIndexes.add(m);
				}

				pageListAdapter = new PageListAdapter(this, pageIndexes, thumbLoader);
				thumbnailList.setAdapter(pageListAdapter);
			}

			startBackgroundLoad();
			loadBookmarks();
			thumbAdapter.notifyDataSetChanged();
		}

		hideProgress();

		pageView.requestLayout();
	}

	@Override
	public void onBackPressed() 
	{
		// Stop text-to-speech on exit
		if (tts != null && tts.isSpeaking())
		{
			// Speech is stopped on another thread. Only when nothing is speaking does back close
			// the document, or finish at once when there is none.
			new SpeechStopThread(this).start();
		}
		else 
		{
			if (document != null)
			{
				showMessage(getString(2131230844));
				new Thread(new BackPressThread(this)).start();
			}
			else finish();
		}
	}

	/**
	 * Open dialog allowing user to enter name of a new bookmark
	 * @param view
	 */
	public void onClickAddNewBookmark(View view) 
	{
		final int pageIndex = currentPageIndex() + 1;

		// Enter bookmark name for dialog
		final EditText input = new EditText(this);
		input.setText(getString(2131230758) + " " + pageIndex);

		final AlertDialog msg = dialogBuilder.create();	
		msg.setTitle(getString(2131230755));

		if (view != null) 
		{
			msg.setMessage(getString(2131230756));
		}
		else 
		{
			msg.setMessage(getString(2131230757));
		}

		msg.setView(input);
		msg.setButton(AlertDialog.BUTTON_POSITIVE, getString(2131230720), 
				new BookmarkDialogOkListener(this, input, pageIndex)); 
		msg.setButton(AlertDialog.BUTTON_NEGATIVE, getString(2131230841), 
				new BookmarkDialogCancelListener(this));
		msg.show();
		input.setOnFocusChangeListener(new BookmarkFocusListener(this, input));
		input.requestFocus();
	}

	@Override
	@SuppressLint("NewApi")
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		onContentChanged();

		PageRegion region = pageView.getCurrentRegion();

		if (region != null)
		{
			String pagePos = region.getLeft() + " - " + region.getTop();

			ReadingPosition rp = new ReadingPosition();

			boolean zoomIn = (pageView.getActiveRegion() != null && pageView.getActiveRegion().getZoomInfo().isZoomed());

			rp.setZoomed(zoomIn);

			// The position is stored both as pixels and as a fraction of the region size. A left
			// of -200 on a 1000 px region gives -0.2.
			rp.setRelativeX((double) region.getLeft() / region.getMeasuredWidth());
			rp.setRelativeY((double) region.getTop() / region.getMeasuredHeight());

			rp.setScale(pageView.scale);
			rp.setLeft(region.getLeft());
			rp.setTop(region.getTop());
			rp.setValid(true);

			if (zoomIn) 
			{
				PageRegion child = pageView.getActiveRegion();

				rp.setOffsetX(child.getZoomInfo().getViewport().getOffsetX());
				rp.setOffsetY(child.getZoomInfo().getViewport().getOffsetY());

				rp.setScaledWidth(child.getZoomInfo().getViewport().getScaledWidth());
				rp.setScaledHeight(child.getZoomInfo().getViewport().getScaledHeight());
			}

			View v = findViewById(2131165391);
			// Restoring waits for the next layout pass of the root view, when the new sizes are
			// known.
			v.getViewTreeObserver().addOnGlobalLayoutListener(new ConfigChangeRunnable(this, rp, v));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		android.support.v4.content.a.forceOverflowMenuButton(this);
		// Action bar overlay
		requestWindowFeature(9L);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(2130903101);

		actionBar = getSupportActionBar();

		if (bookmarkStore == null) bookmarkStore = BookmarkManager.getInstance(this);

		readerPrefs = ReaderPrefs.init(getApplicationContext());

		viewSettings = ViewSettings.get(this);

		sidePanel = (LinearLayout)findViewById(2131165341);
		rightPanel = (FrameLayout)findViewById(2131165375);

		thumbPanel = (LinearLayout)findViewById(2131165343);
		outlinePanel = (LinearLayout)findViewById(2131165347);
		annotationPanel = (RelativeLayout)findViewById(2131165354);
		searchPanel = (LinearLayout)findViewById(2131165357);

		// Initialise Panel Buttons
		ReaderPrefs.init(this);
		boolean isPinned = ReaderPrefs.isPinned();

		if(isPinned) { ((ImageButton) findViewById(2131165377)).setImageResource(2130837677); }
		else { ((ImageButton) findViewById(2131165377)).setImageResource(2130837679); }

		// Pencil, eraser, note and text selection buttons
		pencilTool = new PencilTool(this, 1);
		eraserTool = new EraserTool(this, 1);
		noteTool = new NoteTool(this, 2);
		textTool = new TextTool(this, 3);

		pencilTool.setListener(new PencilSelectListener(this));
		eraserTool.setListener(new EraserSelectListener(this));
		noteTool.setListener(new NoteSelectListener(this));

		// Shape select and shapepaint
		shapeTool = new ShapeTool(this, 5);	
		shapeTool.setListener(new ShapeSelectListener(this));
		shapeTool.setListener(new ShapeLineListener(this));

		textTool.setListener(new TextSelectListener(this));

		dialogBuilder = new AlertDialog.Builder(this);
		searchResults = new ArrayList();
		outlineItems = new ArrayList();
		groupData = new ArrayList();
		bookmarkList = new ArrayList();

		// Grouped list
		groupedList = (ExpandableListView)findViewById(2131165356);

		groupAdapter = new GroupedAdapter(this, groupData);
		groupedList.setAdapter(groupAdapter);

		try
		{
			loadingDialog = ProgressDialog.show(this, "", getString(2131230843));
		}
		catch(Exception e){}

		// Null on a fresh start. After a configuration change it is the document returned by
		// onRetainCustomNonConfigurationInstance, so the file is not reopened.
		document = (Document) getLastCustomNonConfigurationInstance();
		// Arms showOnce so the tool hint can be shown once for this load.
		waitingForDoc = true;

		startBackgroundLoad();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSupportMenuInflater().inflate(2131689476, menu);
		searchMenuItem = menu.findItem(2131165435);
		searchView = (SearchView) searchMenuItem.getActionView();
		searchView.setQueryHint(getString(2131230766));
		searchView.setOnQueryTextListener(new SearchQueryListener(this));
		searchMenuItem.setOnActionExpandListener(new SearchExpandListener(this));
		
		return true;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// The position is saved before the reader is released, since it is read from the reader.
		if (thumbView != null) thumbView.a();
		if (pdfReader != null) 
		{
			if (!TextUtils.isEmpty(filePath))
			{
				ReaderPrefs.savePosition(pdfReader.e(), filePath);
			}
			pdfReader.a((ThumbView)null);
			pdfReader.d();
			pdfReader = null;
		}

		stopSpeech(true, true);

		Global.a();
		
		if (document != null && getChangingConfigurations() == 0)
		{
			document.close();
			document = null;
		}

		if(pageView != null)
		{
			pageView.destroy();
			pageView = null;
		}

		if(thumbLoader != null)
		{
			thumbLoader.release();
			thumbLoader = null;
		}
		// The static loader, and the document unless it is retained for a configuration change,
		// are closed and cleared above, so a new instance starts without them.
		EngineHolder.reset();
		
		android.support.v4.content.a.unbindReferences(findViewById(2131165391));

		System.gc();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{	
		// Below API 11 the menu key opens the options menu, and the key is reported as handled.
		if(android.os.Build.VERSION.SDK_INT < 11 && event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_MENU)
		{
			openOptionsMenu();
		}
		else
		{
			return super.onKeyUp(keyCode, event);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch(item.getItemId())
		{
		case android.R.id.home:
			if (showcaseView != null && showcaseView.c())
				showcaseView.b();
			float sidePanelWidth = sidePanel.getWidth();

			// Set sidePanel to offset after actionbar
			if (actionBar.isShowing())
				sidePanel.setPadding(0, actionBar.getHeight(), 0, 0);
			else
				sidePanel.setPadding(0, 0, 0, 0);

			if(sidePanel.getVisibility() == View.VISIBLE)
				hideSidePanel(sidePanelWidth);
			else
				showSidePanel(sidePanelWidth);
			break;

		case 2131165432: // document mode
			item.setChecked(true);
			if(findViewById(2131165399).getVisibility() == View.VISIBLE)
			{
				findViewById(2131165392).setVisibility(View.VISIBLE);
				findViewById(2131165399).setVisibility(View.INVISIBLE);

				if (thumbView != null) thumbView.a();

				// Saves the position before the reader is released, and carries its page over to
				// the page view.
				if (pdfReader != null)
				{
					ReaderPrefs.savePosition(pdfReader.c().h(), filePath);

					if (pdfReader.e() != pageView.getCurrentPage())
					{
						pageView.showPage(pdfReader.e());
					}
					pdfReader.a((ThumbView)null);
					pdfReader.d();
					pdfReader = null;
				}
				hideKeyboard();
			}
			supportInvalidateOptionsMenu();
			actionBar.setDisplayHomeAsUpEnabled(true);
			break;

		case 2131165433: // pdf mode
			item.setChecked(true);
			if(findViewById(2131165399).getVisibility() != View.VISIBLE)
			{
				findViewById(2131165392).setVisibility(View.INVISIBLE);
				findViewById(2131165399).setVisibility(View.VISIBLE);

				hideKeyboard();

				if (thumbView != null) thumbView.a();

				// A reader left from earlier is released before the view is bound again. The new
				// reader opens at the page view's page with the saved zoom for this file.
				if (pdfReader != null)
				{
					ReaderPrefs.savePosition(pdfReader.c().h(), filePath);
					pdfReader.a((ThumbView)null);
					pdfReader.d();
					pdfReader = null;
				}

				pdfReader = (PDFReader) findViewById(2131165400);
				thumbView = (ThumbView) findViewById(2131165401);

				float zoom = ReaderPrefs.getSavedZoom(filePath);
				pdfReader.a(document.getRadaeeDoc(), pageView.getCurrentPage(), zoom, this);
				thumbView.a(pdfReader.c(), pdfReader);
				pdfReader.a(pdfReader);
				pdfReader.a(thumbView);
			}
			supportInvalidateOptionsMenu();
			actionBar.setDisplayHomeAsUpEnabled(false);
			break;

		case 2131165434: // add bookmark
			onClickAddNewBookmark(null);
			break;

		case 2131165436:
			if (pdfReader != null) {
				pdfReader.c(selectedBookmark);
			}
			break;
			
		case 2131165437:
			if (pdfReader != null) {
				pdfReader.b(selectedBookmark);
			}
			break;

		case 2131165438: // search panel
			// Pressing again while the search panel is open closes the side panel instead.
			if(sidePanel.getVisibility() == View.VISIBLE && searchPanel.getVisibility() == View.VISIBLE)
			{
				hideSidePanel(findViewById(2131165342).getWidth());
				hideKeyboard();
				break;
			}

			initSearchPanel();
			searchOnClick(null);

			if(sidePanel.getVisibility() != View.VISIBLE)
			{
				showSidePanel(findViewById(2131165342).getWidth());
			}

			// Focus and keyboard are offered only when no search is running.
			if(searchTask == null || searchTask.finished)
			{
				searchEdit.setFocusable(true);
				searchEdit.requestFocus();
				showKeyboard();
			}
			break;
			
		case 2131165439: // back
			if(backStack.isEmpty() == false)
			{
				// Back pops a page and pushes the current one for forward. With back [3] and page
				// 7 shown, page 3 is shown and forward becomes [7]. Forward mirrors this.
				int backPage = (Integer) backStack.pop();
				forwardStack.push(pageView.getCurrentPage());
				pageView.showPage(backPage);
				supportInvalidateOptionsMenu();
			}
			break;

		case 2131165440: // forward
			if(forwardStack.isEmpty() == false)
			{
				backStack.push(pageView.getCurrentPage());
				pageView.showPage((Integer) forwardStack.pop());
				supportInvalidateOptionsMenu();
			}
			break;

		case 2131165441: // go to page
			showGotoPageDialog();
			break;

		case 2131165442:
			selectionMode = false;
			ttsActive = true;
			toggleSpeech();
			break;

		case 2131165443:
			ttsActive = false;
			toggleSpeech();
			break;

		case 2131165444:
			new ConfirmDialog(this, getString(2131230747),
					getString(2131230848), new DeleteFileConfirmListener(this));
			break;

		case 2131165445:
			List fileList2 = new ArrayList();
			fileList2.add(new FileItem(new File(filePath)));
			FileShareDialog shareDialog = new FileShareDialog(this);
			shareDialog.setListener(new ShareListener(this));
			shareDialog.share(fileList2, true);
			break;

		case 2131165446:
			List fileList = new ArrayList();
			fileList.add(new FileItem(new File(filePath)));

			FileShareDialog shareDialog2 = new FileShareDialog(this);
			shareDialog2.setListener(new ShareCompleteListener(this, shareDialog2));

			shareDialog2.share(fileList, false);
			break;
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Speech stops without the exit transition and the engine is kept for resume.
		stopSpeech(false, false);

		if(pageView != null)
		{
			currentPage = pageView.getCurrentPage();
		}

		System.gc();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// True while the pdf mode container is visible. Each menu item shows for only one of the
		// two modes.
		boolean loaded2 = (findViewById(2131165399).getVisibility() == View.VISIBLE);

		// Search action view only in pdf mode
		menu.findItem(2131165435).setVisible(loaded2);

		menu.findItem(2131165438).setVisible(!loaded2);
		menu.findItem(2131165439).setVisible(!loaded2);
		menu.findItem(2131165440).setVisible(!loaded2);
		menu.findItem(2131165442).setVisible(!loaded2);
		menu.findItem(2131165443).setVisible(!loaded2);

		menu.findItem(loaded2 ? 2131165433 : 2131165432).setChecked(true);

		if (loaded2)
		{
			// Search navigation shows only while the search view is expanded, and it replaces the
			// other pdf-mode items.
			boolean expanded = searchMenuItem.isActionViewExpanded();

			// Search navigation only while the search view is expanded
			menu.findItem(2131165437).setVisible(expanded);
			menu.findItem(2131165436).setVisible(expanded);
			menu.findItem(2131165431).setVisible(!expanded);
			menu.findItem(2131165434).setVisible(!expanded);
			menu.findItem(2131165441).setVisible(!expanded);
			menu.findItem(2131165444).setVisible(!expanded);
			menu.findItem(2131165445).setVisible(!expanded);
			menu.findItem(2131165446).setVisible(!expanded);
		}
		else
		{
			// Change back/forth buttons depending on stack
			if (backStack.isEmpty() == false)
			{
				menu.findItem(2131165439).setIcon(2130837695);
			}
			else
			{
				menu.findItem(2131165439).setIcon(2130837694);
			}

			if (forwardStack.isEmpty() == false)
			{
				menu.findItem(2131165440).setIcon(2130837692);
			}
			else
			{
				menu.findItem(2131165440).setIcon(2130837691);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		System.gc();
		super.onResume();
		// When locked and not ready, the resume runnable handles it. Otherwise the loading overlay
		// is dismissed with the resume flag.
		if(PrefsState.get().isLocked())
		{
			if(!PrefsState.get().isReady())
			{
				runOnUiThread(new ResumeRunnable(this));
			}
		}
		else
		{
			setLoading(true);
			if(pageListAdapter != null) pageListAdapter.setListener(new ResumeLoadListener(this));
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		return document;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if(pageView != null) currentPage = pageView.getCurrentPage();
	}

	/**
	 * Show the side bar configured for contents
	 * @param v The view selected
	 */
	public void outlineOnClick(View v) 
	{
		// Only an INVISIBLE panel is switched to. A panel already shown, or GONE, is left alone.
		if(outlinePanel.getVisibility() == View.INVISIBLE)
		{
			outlinePanel.setVisibility(View.VISIBLE);

			thumbPanel.setVisibility(View.INVISIBLE);
			annotationPanel.setVisibility(View.INVISIBLE);
			searchPanel.setVisibility(View.INVISIBLE);

			// Update toolbar
			highlightPanelButton(2131165366);
			Spinner outlineToggle = (Spinner) findViewById(2131165348);

			if(outlineMode == 1)
			{	
				outlineToggle.setSelection(1);		
				findViewById(2131165349).setVisibility(View.VISIBLE);
			}
			else
			{
				outlineToggle.setSelection(0);
				findViewById(2131165349).setVisibility(View.INVISIBLE);
			}

			outlineToggle.setOnItemSelectedListener(new OutlineSpinnerListener(this));

			// The outline is read only on the first open that finds the list empty. outlineCopy is
			// a separate list, so it is unaffected when outlineItems changes.
			if(outlineItems.isEmpty())
			{
				findViewById(2131165350).setVisibility(View.VISIBLE);
				findViewById(2131165351).setVisibility(View.INVISIBLE);

				outlineCache = new ArrayList();

				CAMOutline outline = document.getOutlines();

				if (outline != null)
				{
					outlineItems.addAll(outline.getItems());
					outlineCopy = new ArrayList(outline.getItems());

					outlineList = (ListView)findViewById(2131165353);
					outlineAdapter = new OutlineAdapter(this, outlineItems);
					outlineList.setAdapter(outlineAdapter);

					// Listeners for outline items
					outlineAdapter.setListener(new OutlineSelectListener(this));
					outlineAdapter.setListener(new OutlineExpandListener(this));
					outlineAdapter.setListener(new OutlineClickListener(this));
				}

				findViewById(2131165350).setVisibility(View.GONE);
				findViewById(2131165351).setVisibility(View.VISIBLE);
			}
			else
			{
				outlineAdapter.notifyDataSetChanged();
				findViewById(2131165350).setVisibility(View.GONE);
				findViewById(2131165351).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Set callback for oval toolbar
	 * @param v
	 */
	public void ovalToolbarOnClick(View v)
	{
		showOnce(this, new OvalCallback(this), this);
	}

	/**
	 * Loads the saved bookmarks of the document
	 */
	public final void loadBookmarks()
	{
		if (bookmarkStore == null)
			bookmarkStore = BookmarkManager.getInstance(ViewPageActivity.this);

		// Cleared and refilled rather than reassigned, so the list the thumbnail adapter holds
		// stays the same object. Sorting is skipped for zero or one bookmark.
		bookmarkList.clear();
		bookmarkList.addAll(bookmarkStore.getBookmarks(filePath));

		// Sort bookmarks
		if(bookmarkList.size() > 1)
			Collections.sort(bookmarkList, new BookmarkSortComparator(this));
	}

	/**
	 * Set callback for page manager toolbar
	 * @param v
	 */
	public void pageManagerOnClick(View v)
	{
		showMessage(getString(2131230843));
		new Thread(new PageManagerThread(this)).start();
	}

	/**
	 * Set callback for pin toolbar button
	 * @param v
	 */
	public void pinToolbarOnClick(View v)
	{
		ReaderPrefs.init(this);
		boolean isPinned = ReaderPrefs.isPinned();

		// Unpinning also slides out the right panel. The new pin state is saved last, as the
		// opposite of the value read here.
		if (isPinned)
		{
			((ImageButton) findViewById(2131165377)).setImageResource(2130837679);
			slideOutPanel();
		}
		else
		{
			((ImageButton) findViewById(2131165377)).setImageResource(2130837677);
		}

		// Hide toolbars and panels
		hideToolbars();
		actionBar.hide();

		hideSidePanel(sidePanel.getWidth());
		hideKeyboard();

		ReaderPrefs.init(this);
		ReaderPrefs.setPinned(!isPinned);
	}

	/**
	 * Set callback for polygon toolbar
	 * @param v
	 */
	public void polygonToolbarOnClick(View v)
	{
		showOnce(this, new PolygonCallback(this), this);
	}

	/**
	 * Set callback for polyline toolbar
	 * @param v
	 */
	public void polylineToolbarOnClick(View v)
	{
		showOnce(this, new PolylineCallback(this), this);
	}

	/**
	 * Set callback for previous button
	 * @param v
	 */
	@SuppressLint("DefaultLocale")
	public void previousPageOnclick(View v)
	{
		if(pdfReader != null)
		{
			pdfReader.g();
		}
	}

	/**
	 * Sets the child click listener once the grouped list has groups
	 */
	public final void setupGroupListener()
	{
		// The child click listener is attached only once there are groups.
		if (groupAdapter.getGroups().size() > 0)
		{
			// Click listener for grouped items
			groupedList.setOnChildClickListener(new OutlineChildClickListener(this));		

			// Update contents view
			groupAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Hides the progress overlay
	 */
	public final void hideProgress()
	{
		runOnUiThread(new HideProgressRunnableOnly(this));
	}

	public final void hideSearchPanel()
	{
		runOnUiThread(new HideActionBarRunnable(this));
	}

	/**
	 * Shows the search panel
	 * @param v Button selected
	 */
	public void searchOnClick(View v)
	{
		initSearchPanel();

		if(searchPanel.getVisibility() != View.VISIBLE)
		{
			searchPanel.setVisibility(View.VISIBLE);

			outlinePanel.setVisibility(View.INVISIBLE);
			thumbPanel.setVisibility(View.INVISIBLE);
			annotationPanel.setVisibility(View.INVISIBLE);

			highlightPanelButton(2131165372);
		}
	}

	/**
	 * Set callback for square toolbar
	 * @param v
	 */
	public void squareToolbarOnClick(View v)
	{
		showOnce(this, new SquareCallback(this), this);
	}

	/**
	 * Set callback for squiggly toolbar
	 * @param v
	 */
	public void squigglyToolbarOnClick(View v)
	{
		showOnce(this, new SquigglyCallback(this), this);
	}
	
	/**
	 * Set callback for strikethrough toolbar
	 * @param v
	 */
	public void strikethroughToolbarOnClick(View v)
	{
		showOnce(this, new StrikethroughCallback(this), this);
	}

	/**
	 * Set callback for text toolbar
	 * @param v
	 */
	public void textToolbarOnClick(View v)
	{
		showOnce(this, new TextCallback(this), this);
	}

	/**
	 * Show the side bars with the thumbnails option set
	 * @param v The view selected
	 */
	public void thumbOnClick(View v) 
	{	
		if(thumbPanel.getVisibility() == View.INVISIBLE)
		{
			thumbPanel.setVisibility(View.VISIBLE);

			outlinePanel.setVisibility(View.INVISIBLE);
			annotationPanel.setVisibility(View.INVISIBLE);
			searchPanel.setVisibility(View.INVISIBLE);

			// Update toolbar
			highlightPanelButton(2131165363);
		}
	}

	/**
	 * Set callback for underline toolbar
	 * @param v
	 */
	public void underlineToolbarOnClick(View v)
	{
		showOnce(this, new UnderlineCallback(this), this);
	}

	/**
	 * Shows whether the ActionMode is active
	 * @return If the actionMode is active
	 */
	public final boolean isActionModeActive()
	{
		return actionMode != null;
	}

	/**
	 * Tags the actionMode as done and finishes it
	 */
	public final void finishActionMode()
	{
		if(actionMode != null) 
		{
			// The tag is set before finish so the callback can tell a completed action from a
			// cancel.
			actionMode.setTag(ActionState.DONE);
			actionMode.finish();
		}
	}

	public final ActionMode.Callback getSelectionCallback()
	{
		return selectionCallback;
	}

	public final ActionMode.Callback getNoteCallback()
	{
		return highlightCallback;
	}

	public final ActionMode.Callback getInkCallback()
	{
		return pageCallback;
	}
}
