/*
 * Builds the viewer tests' PDF with PDFBox and supplies the helpers the tests use to drive the
 * viewer. write lays out text, annotations, links, an outline and an AcroForm on three A4 pages,
 * using the box constants that tapOnPage later turns into screen touches. open starts the viewer
 * as a VIEW intent would and waits for page 1. waitFor, idle and settle advance the Robolectric
 * main looper and real time so background work can progress. texts, find and tap read and press
 * shown views across all windows, dialogs included, and most helpers end with an idle so the UI
 * has handled the action before the next step.
 */
package com.seldetor.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;

import com.seldetor.activity.viewfile.PageView;
import com.seldetor.activity.viewfile.ReaderView;
import com.seldetor.model.Document;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionNamed;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionResetForm;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationHighlight;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDPushButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import device.StartDevice;

/**
 * The three-page test document of the viewer's tests, and the viewer opened on it as another app
 * opens a PDF. Page 1: text with "camellia" and three links (GoTo page 3, URI, Named NextPage);
 * a highlight over "camellia"; page 2: an order form (text fields with number format, range check
 * and a product, a check box, a radio group, a combo box, a phone field made of fields, reset and
 * submit buttons); page 3: text with "camellia" twice and a sticky note "Check the prices". Its
 * outline is Introduction (1), Order form (2) with the child Totals (2), The end (3).
 */
final class ViewerDocument {

	/** Where the links and form fields lie on their page, in PDF points (x, y, width, height). */
	static final float[] LINK_GOTO = { 55, 590, 200, 30 }, LINK_URI = { 55, 530, 200, 30 }, LINK_NEXT = { 55, 470, 200, 30 };
	/**
	 * Like the link boxes, these use PDF's bottom-left origin, so a larger y is higher on the
	 * page. For example, LINK_GOTO spans y 590 to 620 around "Go to the end", which is drawn at
	 * baseline 600. SIZE_M {240, 435} matches the middle radio widget, which write places at x 200
	 * + 1 * 40.
	 */
	static final float[] NAME = { 200, 685, 200, 22 }, QTY = { 200, 635, 200, 22 }, PRICE = { 200, 585, 200, 22 },
			TOTAL = { 200, 535, 200, 22 }, AGREE = { 200, 485, 20, 20 }, SIZE_M = { 240, 435, 20, 20 },
			COLOUR = { 200, 385, 150, 22 }, PHONE = { 200, 340, 200, 22 }, RESET = { 60, 296, 100, 24 }, SUBMIT = { 240, 296, 100, 24 };

	/**
	 * Holds only static helpers and is never instantiated.
	 */
	private ViewerDocument() {
	}

	/** Writes the document; submitUrl is the address of its submit button. */
	static File write(File file, String submitUrl) throws Exception {
		// try-with-resources closes the document after save, so the caller gets only the file.
		try (PDDocument doc = new PDDocument()) {
			PDType1Font helv = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
			// A4 is 595 by 842 points, so text at y 760 sits near the top of the page.
			for (int i = 0; i < 3; i++)
				doc.addPage(new PDPage(PDRectangle.A4));
			PDPage p1 = doc.getPage(0), p2 = doc.getPage(1), p3 = doc.getPage(2);
			text(doc, p1, helv, 28, 60, 760, "Introduction");
			text(doc, p1, helv, 16, 60, 700, "The camellia flower blooms in winter.");
			text(doc, p1, helv, 16, 60, 600, "Go to the end");
			text(doc, p1, helv, 16, 60, 540, "Visit the web");
			text(doc, p1, helv, 16, 60, 480, "Next page");
			text(doc, p2, helv, 28, 60, 760, "Order form");
			text(doc, p3, helv, 28, 60, 760, "The end");
			text(doc, p3, helv, 16, 60, 700, "A camellia closes the book of camellias.");
			PDAnnotationHighlight highlight = new PDAnnotationHighlight();
			// The rectangle spans x 92 to 150.5 and y 695 to 715, around "camellia" in the
			// 16-point line at baseline 700. The quad points repeat that box as upper-left,
			// upper-right, lower-left and lower-right corners.
			highlight.setRectangle(new PDRectangle(92, 695, 58.5f, 20));
			highlight.setQuadPoints(new float[] { 92, 715, 150.5f, 715, 92, 695, 150.5f, 695 });
			highlight.setColor(new PDColor(new float[] { 1, 1, 0 }, PDDeviceRGB.INSTANCE));
			// Sets the author "Ann", which the annotation list shows before a note's text.
			highlight.setTitlePopup("Ann");
			p1.getAnnotations().add(highlight);
			PDAnnotationText note = new PDAnnotationText();
			note.setRectangle(new PDRectangle(400, 690, 20, 20));
			note.setContents("Check the prices");
			note.setTitlePopup("Ann");
			p3.getAnnotations().add(note);

			PDActionGoTo gotoEnd = new PDActionGoTo();
			// A page-fit destination on page 3, reached by the first link.
			gotoEnd.setDestination(fit(p3));
			link(p1, LINK_GOTO, gotoEnd);
			PDActionURI uri = new PDActionURI();
			uri.setURI("https://example.com/camellia");
			link(p1, LINK_URI, uri);
			PDActionNamed next = new PDActionNamed();
			next.setN("NextPage");
			link(p1, LINK_NEXT, next);

			PDDocumentOutline outline = new PDDocumentOutline();
			doc.getDocumentCatalog().setDocumentOutline(outline);
			outline.addLast(item("Introduction", p1));
			PDOutlineItem form = item("Order form", p2);
			// Totals is the child of Order form, and both point at page 2.
			form.addLast(item("Totals", p2));
			outline.addLast(form);
			outline.addLast(item("The end", p3));

			PDAcroForm acro = new PDAcroForm(doc);
			doc.getDocumentCatalog().setAcroForm(acro);
			PDResources dr = new PDResources();
			// The default resources name Helvetica "Helv", so every "/Helv 12 Tf 0 g" appearance
			// string resolves to 12-point Helvetica in black.
			dr.put(COSName.getPDFName("Helv"), helv);
			acro.setDefaultResources(dr);
			acro.setDefaultAppearance("/Helv 12 Tf 0 g");
			textField(acro, p2, "name", NAME, null, null, null);
			// qty's keystroke and format take whole numbers, and its validation keeps values from
			// 1 to 99.
			textField(acro, p2, "qty", QTY, "AFNumber_Keystroke(0, 0, 0, 0, \"\", true);",
					"AFNumber_Format(0, 0, 0, 0, \"\", true);", "AFRange_Validate(true, 1, true, 99);");
			textField(acro, p2, "price", PRICE, "AFNumber_Keystroke(2, 0, 0, 0, \"\", true);",
					"AFNumber_Format(2, 0, 0, 0, \"$\", true);", null);
			// The cast on the next line needs the /AA dictionary that textField creates because a
			// format is given. That step adds a calculate action under /C that multiplies qty by
			// price.
			PDTextField total = textField(acro, p2, "total", TOTAL, null, "AFNumber_Format(2, 0, 0, 0, \"$\", true);", null);
			((COSDictionary) total.getCOSObject().getDictionaryObject(COSName.AA)).setItem(COSName.C,
					js("AFSimple_Calculate(\"PRD\", new Array(\"qty\", \"price\"));"));
			total.setReadOnly(true);
			COSArray co = new COSArray();
			co.add(total.getCOSObject());
			// The form's /CO array lists the fields to calculate, in order; total is the only one.
			acro.getCOSObject().setItem(COSName.CO, co);

			PDCheckBox agree = new PDCheckBox(acro);
			agree.setPartialName("agree");
			// The check box's on state is named "Yes", and its value starts Off.
			widget(doc, p2, agree.getWidgets().get(0), AGREE, "Yes");
			agree.getCOSObject().setItem(COSName.V, COSName.Off);
			acro.getFields().add(agree);

			PDRadioButton size = new PDRadioButton(acro);
			size.setPartialName("size");
			List<PDAnnotationWidget> buttons = new ArrayList<>();
			String[] sizes = { "S", "M", "L" };
			for (int i = 0; i < sizes.length; i++) {
				PDAnnotationWidget button = new PDAnnotationWidget();
				// Widgets for S, M and L sit at x 200, 240 and 280 on the row of SIZE_M, each 20
				// points square.
				widget(doc, p2, button, new float[] { 200 + i * 40, SIZE_M[1], 20, 20 }, sizes[i]);
				// Each widget points back at the radio field as its parent, so all three act as
				// one group.
				button.getCOSObject().setItem(COSName.PARENT, size.getCOSObject());
				buttons.add(button);
			}
			size.setWidgets(buttons);
			size.getCOSObject().setItem(COSName.V, COSName.Off);
			acro.getFields().add(size);

			PDComboBox colour = new PDComboBox(acro);
			colour.setPartialName("colour");
			colour.setOptions(Arrays.asList("Red", "Green", "Blue"));
			colour.setDefaultAppearance("/Helv 12 Tf 0 g");
			place(p2, colour.getWidgets().get(0), COLOUR);
			acro.getFields().add(colour);
			// The value is set only after the field is placed and added to the form.
			colour.setValue("Red");

			// a field of fields: phone (with the format) and its field home (with the widget)
			COSDictionary phone = new COSDictionary();
			phone.setString(COSName.T, "phone");
			phone.setItem(COSName.FT, COSName.TX);
			COSDictionary phoneActions = new COSDictionary();
			phoneActions.setItem(COSName.F, js("AFSpecial_Format(2);"));
			phone.setItem(COSName.AA, phoneActions);
			PDAnnotationWidget home = new PDAnnotationWidget();
			place(p2, home, PHONE);
			home.getCOSObject().setString(COSName.T, "home");
			home.getCOSObject().setItem(COSName.FT, COSName.TX);
			home.getCOSObject().setString(COSName.DA, "/Helv 12 Tf 0 g");
			home.getCOSObject().setItem(COSName.PARENT, phone);
			COSArray phoneKids = new COSArray();
			phoneKids.add(home);
			phone.setItem(COSName.KIDS, phoneKids);
			// The parent is a raw dictionary, so it goes straight into the form's /Fields array
			// rather than through PDAcroForm.getFields(). Its kid "home" is both widget and
			// terminal field, named phone.home in full.
			acro.getCOSObject().getCOSArray(COSName.FIELDS).add(phone);

			PDPushButton reset = button(acro, p2, "reset", RESET);
			// A ResetForm action with no field list applies to every field of the form.
			reset.getWidgets().get(0).setAction(new PDActionResetForm());
			PDPushButton submit = button(acro, p2, "submit", SUBMIT);
			COSDictionary action = new COSDictionary();
			action.setItem(COSName.S, COSName.getPDFName("SubmitForm"));
			COSDictionary url = new COSDictionary();
			// A file specification of type URL; F holds the submitUrl passed in.
			url.setItem(COSName.FS, COSName.URL);
			url.setString(COSName.F, submitUrl);
			action.setItem(COSName.F, url);
			// bit 3: HTML form format, posted
			action.setInt(COSName.FLAGS, 4);
			submit.getWidgets().get(0).getCOSObject().setItem(COSName.A, action);
			doc.save(file);
		}
		return file;
	}

	/** The viewer started by the intent another app sends for this file, with its first page shown. */
	static ViewPageActivity open(Application app, File pdf) throws Exception {
		// The intent is resolved through the package manager, so the test opens whatever activity
		// the manifest registers for PDF views. The cast below fails if that activity is not a
		// ViewPageActivity.
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf");
		ResolveInfo info = app.getPackageManager().resolveActivity(view, 0);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		// setup() takes the activity through create, start and resume and makes it visible.
		ViewPageActivity activity = (ViewPageActivity) org.robolectric.Robolectric.buildActivity(screen, view).setup().get();
		final View root = activity.getWindow().getDecorView();
		waitFor("the first page", () -> texts(root).contains("1 of 3"));
		return activity;
	}

	/** Lets the looper and the background work run until the condition holds (at most 30 s). */
	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Runs up to 300 rounds, each advancing main looper time by 100 ms and sleeping 100 ms of
		// real time so background threads can progress, about 30 s in all. The loop stops early
		// once the condition holds.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		// A last idle runs anything already due, and the condition is checked once more, so a
		// timeout fails with "waited for" and the given description.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("waited for " + what, condition.getAsBoolean());
	}

	static void settle() throws InterruptedException {
		StartDevice.settle();
	}

	/** The visible texts under view. */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		// An invisible view hides its whole subtree, so texts in hidden panels never count.
		if (view.getVisibility() != View.VISIBLE)
			return texts;
		if (view instanceof TextView)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}

	/** The shown view with this text or description in the top window that has one, or null. */
	static View find(String text) {
		WindowManagerGlobal global = WindowManagerGlobal.getInstance();
		// Window roots are tried from last to first, so a dialog added over the activity wins over
		// the views under it.
		List<String> names = new ArrayList<>(Arrays.asList(global.getViewRootNames()));
		for (int i = names.size() - 1; i >= 0; i--) {
			View found = find(global.getRootView(names.get(i)), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The shown view under view with this text or description, or null. */
	static View find(View view, String text) {
		// isShown also checks the visibility of every ancestor.
		if (!view.isShown())
			return null;
		// contentEquals compares the whole text, so partial matches do not count.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
			return view;
		if (view.getContentDescription() != null && text.contentEquals(view.getContentDescription()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Taps the text as a finger does: the clickable view around it, or the list row that shows it. */
	static void tap(String text) {
		// Fails at once, naming the text, if no shown view carries it.
		View view = find(text);
		assertTrue("nothing shows \"" + text + "\"", view != null);
		// Walks up from the found view, and the first clickable ancestor gets the click. If a list
		// row is met first, it gets an item click with its position and id instead. If the root is
		// reached without either, the found view itself is clicked.
		for (View child = view; ; child = (View) child.getParent()) {
			if (child.isClickable()) {
				child.performClick();
				break;
			}
			if (child.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) child.getParent();
				int position = list.getPositionForView(child);
				list.performItemClick(child, position, list.getItemIdAtPosition(position));
				break;
			}
			if (!(child.getParent() instanceof View)) {
				view.performClick();
				break;
			}
		}
		// 100 ms of looper time then lets the work the click posted run.
		idle();
	}

	static PageView pageView(ViewPageActivity viewer, int page) {
		// The root view's first child must be a ReaderView here; waitForPage checks for the null
		// this returns while the page view is not there yet.
		return ((ReaderView) ((ViewGroup) viewer.findViewById(R.id.root_view)).getChildAt(0)).getPageViewAt(page);
	}

	/** Waits until the page is drawn with its annotations and form fields (they answer taps). */
	static void waitForPage(ViewPageActivity viewer, int page) throws InterruptedException {
		// hasInactiveAnnot on the page's pagePDF is taken as the sign that its annotations and
		// fields are loaded.
		waitFor("page " + (page + 1) + " with its annotations", () -> pageView(viewer, page) != null && pageView(viewer, page).isShow()
				&& pageView(viewer, page).pagePDF != null && pageView(viewer, page).pagePDF.hasInactiveAnnot());
	}

	/**
	 * A finger tap on the middle of the box {x, y, width, height} (PDF points) of the page, once the
	 * loading overlay, which takes the touches while the page is busy, is gone.
	 */
	static void tapOnPage(ViewPageActivity viewer, int page, float[] box) throws InterruptedException {
		// Waits for the overlay first, because while it shows it would receive the tap.
		waitFor("the page free to touch", () -> viewer.findViewById(R.id.loadingView).getVisibility() == View.GONE);
		PageView pv = pageView(viewer, page);
		// For example, LINK_GOTO {55, 590, 200, 30} has its centre at (155, 605) in PDF points.
		// Document.transformPoint maps that point at the page view's scale. Adding the view's
		// location in the window then gives coordinates for the decor view.
		PointF pt = Document.getInstance().transformPoint(new PointF(box[0] + box[2] / 2, box[1] + box[3] / 2), page, pv.getScale(), 0, false);
		int[] at = new int[2];
		pv.getLocationInWindow(at);
		float x = at[0] + pt.x, y = at[1] + pt.y;
		View screen = viewer.getWindow().getDecorView();
		long down = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Only 50 ms of shadow-clock time pass between down and up, so the touch is a tap and not
		// a long press.
		ShadowSystemClock.advanceBy(Duration.ofMillis(50));
		screen.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** Picks an item of the options menu. */
	static void menu(Activity activity, int id) {
		// clickMenuItem sends this id to the activity's menu handling without opening the menu.
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	static void idle() {
		// Advances main looper time by 100 ms without any real sleep, so work on other threads
		// gets no extra time here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static PDPageFitDestination fit(PDPage page) {
		PDPageFitDestination dest = new PDPageFitDestination();
		dest.setPage(page);
		return dest;
	}

	private static PDOutlineItem item(String title, PDPage page) {
		PDOutlineItem item = new PDOutlineItem();
		item.setTitle(title);
		item.setDestination(fit(page));
		return item;
	}

	private static void link(PDPage page, float[] r, PDAction action) throws Exception {
		PDAnnotationLink link = new PDAnnotationLink();
		// The rectangle is built from x, y, width and height, the order of the box constants.
		link.setRectangle(new PDRectangle(r[0], r[1], r[2], r[3]));
		link.setAction(action);
		page.getAnnotations().add(link);
	}

	private static void place(PDPage page, PDAnnotationWidget widget, float[] r) throws Exception {
		widget.setRectangle(new PDRectangle(r[0], r[1], r[2], r[3]));
		// The widget records its page and joins the page's annotations, so it is both drawn there
		// and tappable.
		widget.setPage(page);
		page.getAnnotations().add(widget);
	}

	/**
	 * Each non-null script becomes a JavaScript action in the field's additional actions: K for
	 * keystroke, F for format and V for validation. With all three null, no /AA entry is written.
	 */
	private static PDTextField textField(PDAcroForm acro, PDPage page, String name, float[] r, String keystroke, String format,
			String validate) throws Exception {
		PDTextField field = new PDTextField(acro);
		field.setPartialName(name);
		field.setDefaultAppearance("/Helv 12 Tf 0 g");
		place(page, field.getWidgets().get(0), r);
		acro.getFields().add(field);
		if (keystroke != null || format != null || validate != null) {
			COSDictionary aa = new COSDictionary();
			if (keystroke != null)
				aa.setItem(COSName.K, js(keystroke));
			if (format != null)
				aa.setItem(COSName.F, js(format));
			if (validate != null)
				aa.setItem(COSName.V, js(validate));
			field.getCOSObject().setItem(COSName.AA, aa);
		}
		return field;
	}

	private static PDPushButton button(PDAcroForm acro, PDPage page, String name, float[] r) throws Exception {
		PDPushButton button = new PDPushButton(acro);
		button.setPartialName(name);
		place(page, button.getWidgets().get(0), r);
		acro.getFields().add(button);
		return button;
	}

	/** A check box or radio widget with the on state "on" and the state Off. */
	private static void widget(PDDocument doc, PDPage page, PDAnnotationWidget widget, float[] r, String on) throws Exception {
		place(page, widget, r);
		COSDictionary normal = new COSDictionary();
		// The normal appearance has two states, the on name and Off. The widget starts in Off,
		// matching the field value Off that its caller sets.
		normal.setItem(COSName.getPDFName(on), box(doc, r, true));
		normal.setItem(COSName.Off, box(doc, r, false));
		PDAppearanceDictionary ap = new PDAppearanceDictionary();
		ap.getCOSObject().setItem(COSName.N, normal);
		widget.setAppearance(ap);
		widget.setAppearanceState("Off");
	}

	private static PDAppearanceStream box(PDDocument doc, float[] r, boolean filled) throws Exception {
		PDAppearanceStream stream = new PDAppearanceStream(doc);
		// The bounding box is the widget's size at the origin, for example 20 by 20 for AGREE.
		stream.setBBox(new PDRectangle(r[2], r[3]));
		try (PDPageContentStream content = new PDPageContentStream(doc, stream)) {
			if (filled) {
				// The on state fills a square inset 4 points on each side, from 4 to 16 in a
				// 20-point box.
				content.addRect(4, 4, r[2] - 8, r[3] - 8);
				content.fill();
			} else {
				// The Off state strokes a frame inset by half a point, so the default 1-point line
				// stays inside the bounding box.
				content.addRect(0.5f, 0.5f, r[2] - 1, r[3] - 1);
				content.stroke();
			}
		}
		return stream;
	}

	private static COSDictionary js(String script) {
		COSDictionary action = new COSDictionary();
		action.setItem(COSName.S, COSName.getPDFName("JavaScript"));
		action.setString(COSName.JS, script);
		return action;
	}

	private static void text(PDDocument doc, PDPage page, PDType1Font font, float size, float x, float y, String text) throws Exception {
		// APPEND adds a new content stream after the page's existing ones, so each call keeps the
		// text drawn before; true compresses the new stream.
		try (PDPageContentStream content = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true)) {
			content.beginText();
			content.setFont(font, size);
			// x and y are where the text's baseline starts, in points from the page's bottom-left
			// corner.
			content.newLineAtOffset(x, y);
			content.showText(text);
			content.endText();
		}
	}
}
