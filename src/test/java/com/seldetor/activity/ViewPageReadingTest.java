/*
 * Drives the viewer through reading tasks on the three-page test document: text search, go to
 * page, thumbnails, import into the library, the outline, reading aloud, adding an outline entry,
 * bookmarks, the annotation list and search in reflow mode. Each test acts through visible texts,
 * menu ids and taps from ViewerDocument. It then checks the page counter text, the zero-based
 * displayed page index, list adapters, the bookmark database or the saved PDF reloaded with
 * PDFBox. Steps run in the order a user would take them, because many taps find their target only
 * once a panel or dialog opened by the step before is shown.
 */
package com.seldetor.activity;

import static com.seldetor.activity.ViewerDocument.find;
import static com.seldetor.activity.ViewerDocument.idle;
import static com.seldetor.activity.ViewerDocument.menu;
import static com.seldetor.activity.ViewerDocument.settle;
import static com.seldetor.activity.ViewerDocument.tap;
import static com.seldetor.activity.ViewerDocument.texts;
import static com.seldetor.activity.ViewerDocument.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.actionbarsherlock.widget.SearchView;
import com.seldetor.activity.viewfile.ReaderView;
import com.seldetor.config.Global;
import com.seldetor.core.engine.CAMOutlineItem;
import com.seldetor.database.CAMDatabase;
import com.seldetor.model.Document;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import device.StartDevice;

/** The viewer's reading jobs, as a user does them on the test document. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-port-xhdpi")
public class ViewPageReadingTest {

	private Application app;
	private ViewPageActivity viewer;
	private View screen;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		StartDevice.bindServices(app);
		File pdf = ViewerDocument.write(new File(app.getCacheDir(), "Order Guide.pdf"), "http://localhost:1/submit");
		viewer = ViewerDocument.open(app, pdf);
		screen = viewer.getWindow().getDecorView();
	}

	private int page() {
		// The index is zero-based, so the counter's "3 of 3" goes with an index of 2.
		return viewer.getDisplayedViewIndex();
	}

	@Test
	public void searchListsEveryMatchAndATapGoesToItsPage() throws Exception {
		menu(viewer, R.id.menu_search);
		EditText input = (EditText) viewer.findViewById(R.id.text_search_input);
		input.setText("camellia");
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Page 1 has "camellia" once and page 3 has "camellia" and "camellias", so the search is
		// expected to end at three results.
		waitFor("the search to end", () -> texts(screen).contains("3 results"));

		ListView results = (ListView) viewer.findViewById(R.id.list_search);
		assertEquals(3, results.getAdapter().getCount());
		// Two of the three rows are for page 3; tap picks the last shown row with that text, and
		// either row leads to index 2.
		assertEquals(2, java.util.Collections.frequency(texts(results), "Page 3"));
		tap("Page 3");
		assertEquals(2, page());
		// the match is marked in the search colour, seen once the panel is closed
		tap("Camellia PDF, Navigate up");
		// pixels samples every second pixel in each direction, so more than 50 hits means roughly
		// more than 200 pixels of the marking colour.
		waitFor("the marked match", () -> pixels(0xFFFFF7B1) > 50);
	}

	@Test
	public void goToPageShowsTheTypedPage() throws Exception {
		// The go-to-page dialog's field is found by its current text, the shown page number "1".
		menu(viewer, R.id.menu_goto_page);
		((EditText) find("1")).setText("3");
		tap("OK");
		waitFor("page 3", () -> texts(screen).contains("3 of 3"));
		assertEquals(2, page());
	}

	@Test
	public void thumbnailsShowEveryPageAndATapGoesThere() throws Exception {
		tap("Camellia PDF, Navigate up");
		// Tapped in the side panel the up button opened; the thumbnail list should have one row
		// per page.
		tap("Pages");
		ListView thumbs = (ListView) viewer.findViewById(R.id.listview_thubnail);
		assertEquals(3, thumbs.getAdapter().getCount());
		// Taps the thumbnail labelled "2", the second page.
		tap("2");
		waitFor("page 2", () -> texts(screen).contains("2 of 3"));
	}

	@Test
	public void importIntoLibraryReopensTheLibraryCopy() throws Exception {
		tap("Camellia PDF, Navigate up");
		tap("Pages");
		menu(viewer, R.id.menu_file_info);
		tap("Import into Library");
		// The import is done once the current document's path lies under the library directory and
		// the page view is a ReaderView again. The thumbnail count then checks that the reopened
		// copy has all three pages.
		waitFor("the library copy shown", () -> Document.getInstance() != null
				&& Document.getInstance().getPath().startsWith(Global.DOCUMENTS_DIR)
				&& ((ViewGroup) viewer.findViewById(R.id.root_view)).getChildAt(0) instanceof ReaderView);
		assertEquals(3, ((ListView) viewer.findViewById(R.id.listview_thubnail)).getAdapter().getCount());
	}

	@Test
	public void outlineShowsTheEntriesAndGoesToTheirPages() throws Exception {
		tap("Camellia PDF, Navigate up");
		tap("Outline");
		// Only the top-level entries are checked; the child "Totals" of "Order form" is not
		// required to be shown.
		assertTrue(texts(screen).containsAll(java.util.Arrays.asList("Introduction", "Order form", "The end")));
		tap("The end");
		waitFor("page 3", () -> texts(screen).contains("3 of 3"));
	}

	@Test
	public void readAloudSpeaksThePageSentenceBySentence() throws Exception {
		// The device's speech engine has an American English voice.
		ShadowTextToSpeech.addLanguageAvailability(new Locale("en", "US", "POSIX"));
		menu(viewer, R.id.menu_read_aloud);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The test calls the viewer's init listener with SUCCESS itself, so the voice choice
		// offered next is built from the language added above.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		idle();
		// Picks the voice by the display name of en_US, as the choice dialog lists it.
		tap(Locale.US.getDisplayName());
		// each sentence spoken is followed by the next, the last of a page by the next page
		waitFor("the last page read", () -> shadowOf(tts).getSpokenTextList().size() >= 4);
		// Page 1 is split after its first sentence, leaving the rest of the page, with a leading
		// space, as the second utterance. Page 2's only drawn text is its title.
		assertEquals(Arrays.asList("Introduction The camellia flower blooms in winter.", " Go to the end Visit the web Next page",
				"Order form", "The end A camellia closes the book of camellias."), shadowOf(tts).getSpokenTextList());
		// past the last page reading ends, before the test does
		waitFor("the reading to end", () -> shadowOf(tts).isStopped());
	}

	@Test
	public void outlineEntryAddedIsShownAndSaved() throws Exception {
		File pdf = new File(app.getCacheDir(), "Order Guide.pdf");
		// Moves to page 2 first, since the added entry is expected to point at the shown page.
		menu(viewer, R.id.menu_goto_page);
		((EditText) find("1")).setText("2");
		tap("OK");
		tap("Camellia PDF, Navigate up");
		tap("Outline");
		tap("+");
		// The add-outline dialog labels the shown page as "Page 2".
		assertTrue(find("Page 2") != null);
		((EditText) viewer.getSupportFragmentManager().findFragmentByTag("Dialog_Add_Outline").getView()
				.findViewById(R.id.edt_title_bookmark)).setText("Shipping");
		tap("Done");
		// The new entry is appended as the last top-level row, after the three entries written
		// with the file.
		assertEquals(Arrays.asList("Introduction", "Order form", "The end", "Shipping"), outlineRows());
		tap("Shipping");
		menu(viewer, R.id.menu_save);
		// Lets the save finish before the file is read back.
		settle();
		try (PDDocument saved = Loader.loadPDF(pdf)) {
			PDOutlineItem last = saved.getDocumentCatalog().getDocumentOutline().getLastChild();
			assertEquals("Shipping", last.getTitle());
			// findDestinationPage resolves the entry's destination; index 1 is page 2, the page
			// shown when the entry was added.
			assertEquals(1, saved.getPages().indexOf(last.findDestinationPage(saved)));
		}
	}

	private List<String> outlineRows() {
		List<String> rows = new ArrayList<>();
		ListView list = (ListView) viewer.findViewById(R.id.list_outline);
		// Titles come from the adapter's items rather than from drawn rows, so rows out of view
		// count too.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(((CAMOutlineItem) list.getAdapter().getItem(i)).getTitle());
		return rows;
	}

	/** How many pixels of the screen have this colour, give or take a little. */
	private int pixels(int color) {
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		int n = 0;
		// Samples every second row and column, a quarter of the pixels, and counts those whose
		// red, green and blue each lie within 7 of the target; alpha is ignored.
		for (int y = 0; y < shot.getHeight(); y += 2)
			for (int x = 0; x < shot.getWidth(); x += 2) {
				int p = shot.getPixel(x, y);
				if (Math.abs(Color.red(p) - Color.red(color)) < 8 && Math.abs(Color.green(p) - Color.green(color)) < 8
						&& Math.abs(Color.blue(p) - Color.blue(color)) < 8)
					n++;
			}
		return n;
	}

	@Test
	public void bookmarkAddedRenamedUsedAndDeleted() throws Exception {
		String path = new File(app.getCacheDir(), "Order Guide.pdf").getPath();
		menu(viewer, R.id.menu_goto_page);
		((EditText) find("1")).setText("2");
		tap("OK");
		tap("Camellia PDF, Navigate up");
		tap("Outline");
		// the spinner's choice, as picked from its drop-down
		((Spinner) viewer.findViewById(R.id.spnOutline)).setSelection(1);
		// The spinner's second choice is in effect from here; the "+" below then leads to a
		// bookmark, as the database check shows.
		idle();
		tap("+");
		((EditText) find("Page 2")).setText("Prices");
		tap("OK");
		waitFor("the bookmark", () -> find("Prices") != null);
		// Bookmarks are stored by file path; this file has exactly one, so index 0 is the new one.
		assertEquals("Prices", CAMDatabase.INSTANCE.getListBookMark(path).get(0).title);

		rowOf("Prices").performLongClick();
		idle();
		tap("Rename");
		((EditText) find("Prices")).setText("Totals");
		tap("OK");
		waitFor("the new name", () -> find("Totals") != null);
		assertEquals("Totals", CAMDatabase.INSTANCE.getListBookMark(path).get(0).title);
		// pageNo is zero-based, so 1 is page 2, unchanged by the rename.
		assertEquals(1, CAMDatabase.INSTANCE.getListBookMark(path).get(0).pageNo);

		menu(viewer, R.id.menu_goto_page);
		((EditText) find("2")).setText("3");
		tap("OK");
		// Tapping the bookmark from page 3 must bring the viewer back to page 2.
		tap("Totals");
		waitFor("page 2", () -> texts(screen).contains("2 of 3"));

		rowOf("Totals").performLongClick();
		idle();
		tap("Delete");
		tap("Yes");
		waitFor("no bookmark", () -> find("Totals") == null);
		assertTrue(CAMDatabase.INSTANCE.getListBookMark(path).isEmpty());
	}

	@Test
	public void annotationListShowsTheNotesOfEachPageAndGoesToThem() throws Exception {
		tap("Camellia PDF, Navigate up");
		tap("Notes");
		// The rows are expected to include the author and text of the page 3 note and a "Page 1"
		// entry, the page of the highlight.
		waitFor("the notes", () -> find("Ann: Check the prices") != null && find("Page 1") != null);
		// The highlight's row is expected to show the covered word; the list of texts is the
		// failure message.
		assertTrue(texts(screen).toString(), texts(screen).contains("camellia"));
		tap("Ann: Check the prices");
		assertEquals(2, page());
		// the note is picked for editing once its page is shown, by work that runs after the bar
		waitFor("the note's edit bar", () -> texts(screen).contains("Edit"));
		waitFor("the note's page", () -> ViewerDocument.pageView(viewer, 2) != null && ViewerDocument.pageView(viewer, 2).isShow());
		// Lets the note's editing work finish before the test ends.
		settle();
	}

	@Test
	public void reflowModeFindsTheNextAndPreviousMatch() throws Exception {
		menu(viewer, R.id.menu_view_mode_reflowed);
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.reflow_text_view).getVisibility());
		tap("Search");
		// Passing true submits the query as the keyboard's search key would.
		searchView(screen).setQuery("camellia", true);
		idle();
		assertEquals(0, page());
		menu(viewer, R.id.menu_search_next);
		// Next skips page 2, which has no match, and lands on page 3 (index 2); previous goes back
		// to page 1.
		assertEquals(2, page());
		menu(viewer, R.id.menu_search_previous);
		assertEquals(0, page());

		// The viewer leaves reflow mode while on page 3, so the switch back can be checked to keep
		// that page.
		menu(viewer, R.id.menu_search_next);
		tap("Navigate up");
		menu(viewer, R.id.menu_view_mode_original);
		assertEquals(View.GONE, viewer.findViewById(R.id.reflow_text_view).getVisibility());
		waitFor("page 3 in the page view", () -> texts(screen).contains("3 of 3"));
	}

	private static SearchView searchView(View view) {
		// Searches depth-first in child order and returns the first SearchView found, or null.
		if (view instanceof SearchView)
			return (SearchView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				SearchView found = searchView(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/** The list row that shows the text. */
	private static View rowOf(String text) {
		// Climbs from the found view to the ancestor whose parent is an AdapterView. The text must
		// be shown inside such a list, because a long click on that row opens its menu.
		View view = find(text);
		while (!(view.getParent() instanceof android.widget.AdapterView))
			view = (View) view.getParent();
		return view;
	}
}
