/*
 * Fills the form on the second page of the generated order document the way a user would, by
 * tapping field boxes, typing and pressing dialog buttons. setUp starts a loopback HTTP server and
 * writes the document with that server's submit address. It then opens the viewer and uses the
 * go-to-page dialog to reach the page that holds the form. Tests compare the formatted value a
 * field draws with the raw value it stores. Some tests also save and reload the file with PDFBox
 * to confirm what was written. The server records each request body, so the submit test can
 * inspect what was posted.
 */
package com.seldetor.activity;

import static com.seldetor.activity.ViewerDocument.find;
import static com.seldetor.activity.ViewerDocument.idle;
import static com.seldetor.activity.ViewerDocument.menu;
import static com.seldetor.activity.ViewerDocument.tap;
import static com.seldetor.activity.ViewerDocument.texts;
import static com.seldetor.activity.ViewerDocument.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.seldetor.activity.viewfile.ReaderView;
import com.seldetor.core.object.CAMArrayObject;
import com.seldetor.core.object.CAMDictionaryObject;
import com.seldetor.core.object.CAMNameObject;
import com.seldetor.form.FieldText;
import com.seldetor.form.Form;
import com.seldetor.pdf.action.Builder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import device.StartDevice;

/** Filling the order form of the test document in the viewer, as a user taps and types. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-port-xhdpi")
public class ViewPageFormTest {

	private Application app;
	private File pdf;
	private ViewPageActivity viewer;
	private View screen;

	/** What the form's web address received. */
	private final List<String> posted = new ArrayList<>();
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		StartDevice.bindServices(app);
		// Port 0 lets the system choose a free port, and binding to loopback keeps the server
		// local. The backlog of 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/submit", exchange -> {
			try (InputStream in = exchange.getRequestBody()) {
				posted.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			// A length of -1 sends the 200 status with no response body, after the request body
			// has already been recorded.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		// The submit address is built from the port actually bound, so the document's submit
		// action points back to this server.
		pdf = ViewerDocument.write(new File(app.getCacheDir(), "Order Guide.pdf"),
				"http://localhost:" + server.getAddress().getPort() + "/submit");
		viewer = ViewerDocument.open(app, pdf);
		screen = viewer.getWindow().getDecorView();
		menu(viewer, R.id.menu_goto_page);
		((EditText) find("1")).setText("2");
		tap("OK");
		ViewerDocument.waitForPage(viewer, 1);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void tapField(float[] box) throws InterruptedException {
		// Each box constant from ViewerDocument is given in the coordinates of page index 1, where
		// the form lies.
		ViewerDocument.tapOnPage(viewer, 1, box);
	}

	/** Types into the field editor that has the focus. */
	private void type(String text) {
		View focus = screen.findFocus();
		// The failure message names whatever view has the focus, which helps when the tap did not
		// open an editor.
		assertTrue("a field editor has the focus: " + focus, focus instanceof EditText);
		((EditText) focus).setText(text);
		// Letting the main looper run lets the typed text reach the field before the next tap.
		idle();
	}

	private static FieldText text(String name) {
		// The cast fails if the named field is not a text field.
		return (FieldText) Form.findFieldByName(name);
	}

	@Test
	public void numbersAreFormattedAndTheTotalCalculated() throws Exception {
		tapField(ViewerDocument.QTY);
		type("3");
		tap("Next field");
		type("2.5");
		tap("Next field");
		// Quantity 3 and price 2.5 give a stored total of "7.5". That total is drawn as "$7.50",
		// just as the price 2.5 is drawn as "$2.50".
		assertEquals("3", text("qty").getDrawValue());
		assertEquals("$2.50", text("price").getDrawValue());
		assertEquals("7.5", text("total").getValue().get(0));
		assertEquals("$7.50", text("total").getDrawValue());
	}

	@Test
	public void aValueOutOfRangeIsRefusedWithAMessage() throws Exception {
		tapField(ViewerDocument.QTY);
		type("150");
		tap("Next field");
		// 150 is outside the allowed range of 1 to 99, so the value is rejected. After the message
		// is dismissed the field stays empty.
		assertTrue(find("Invalid value: must be greater than or equal to 1 and less than or equal to 99.") != null);
		tap("OK");
		assertTrue(text("qty").getValue().isEmpty());
	}

	@Test
	public void aFieldOfAFieldTakesItsParentsFormatAndFullName() throws Exception {
		tapField(ViewerDocument.PHONE);
		type("5551234");
		tap("Next field");
		// The child "home" under the parent "phone" has the full name "phone.home". It uses the
		// parent's format, so the digits 5551234 are drawn as 555-1234 but saved as the raw
		// digits.
		assertEquals("phone.home", text("phone.home").getFullName());
		assertEquals("555-1234", text("phone.home").getDrawValue());
		save();
		try (PDDocument saved = Loader.loadPDF(pdf)) {
			assertEquals("5551234", saved.getDocumentCatalog().getAcroForm().getField("phone.home").getValueAsString());
		}
	}

	@Test
	public void checkBoxRadioAndChoiceAreSetAndSaved() throws Exception {
		tapField(ViewerDocument.AGREE);
		tapField(ViewerDocument.SIZE_M);
		tapField(ViewerDocument.COLOUR);
		// Tapping the choice field opens a list whose entries appear asynchronously.
		waitFor("the choice list", () -> find("Blue") != null);
		tap("Blue");
		assertEquals("Yes", Form.findFieldByName("agree").getValue().get(0));
		assertEquals("M", Form.findFieldByName("size").getValue().get(0));
		assertEquals("Blue", Form.findFieldByName("colour").getValue().get(0));
		save();
		try (PDDocument saved = Loader.loadPDF(pdf)) {
			PDAcroForm form = saved.getDocumentCatalog().getAcroForm();
			assertTrue(((PDCheckBox) form.getField("agree")).isChecked());
			assertEquals("M", form.getField("size").getValueAsString());
			assertEquals(Arrays.asList("Blue"), ((PDComboBox) form.getField("colour")).getValue());
		}
	}

	@Test
	public void resetButtonClearsTheFormAfterConfirming() throws Exception {
		tapField(ViewerDocument.NAME);
		type("Ann");
		tap("Next field");
		tapField(ViewerDocument.AGREE);
		assertEquals("Ann", text("name").getValue().get(0));
		// Reset asks for confirmation first. Afterwards the text field is empty and the check box
		// reads "Off".
		tapField(ViewerDocument.RESET);
		waitFor("the question before resetting", () -> find("Confirm") != null);
		tap("Confirm");
		assertTrue(text("name").getValue().isEmpty());
		assertEquals("Off", Form.findFieldByName("agree").getValue().get(0));
	}

	@Test
	public void resetWithAFieldListAndNoFlagsResetsOnlyTheListedFields() throws Exception {
		tapField(ViewerDocument.NAME);
		type("Ann");
		tap("Next field");
		tapField(ViewerDocument.AGREE);
		// A ResetForm action with a Fields array and no Flags entry should reset only the listed
		// field, "agree". The name field must keep "Ann".
		CAMArrayObject fields = new CAMArrayObject();
		fields.add("agree");
		CAMDictionaryObject reset = new CAMDictionaryObject();
		reset.put("S", new CAMNameObject("ResetForm"));
		reset.put("Fields", fields);
		CAMDictionaryObject widget = new CAMDictionaryObject();
		widget.put("A", reset);
		// The action is run directly against the first child of the root view, which is cast to
		// ReaderView.
		Builder.build(widget).performAction(viewer, (ReaderView) ((ViewGroup) viewer.findViewById(R.id.root_view)).getChildAt(0));
		waitFor("the question before resetting", () -> find("Confirm") != null);
		tap("Confirm");
		assertEquals("Off", Form.findFieldByName("agree").getValue().get(0));
		assertEquals("Ann", text("name").getValue().get(0));
	}

	@Test
	public void submitButtonPostsTheFieldsToTheFormsAddress() throws Exception {
		tapField(ViewerDocument.QTY);
		type("3");
		tap("Next field");
		tapField(ViewerDocument.SUBMIT);
		waitFor("the question before sending", () -> find("Trying to submit some data to http://localhost:"
				+ server.getAddress().getPort() + "/submit!") != null);
		tap("OK");
		waitFor("the post", () -> !posted.isEmpty());
		// The posted body is split on & and must hold qty=3. The full body is printed if the
		// assertion fails.
		assertTrue(posted.get(0), Arrays.asList(posted.get(0).split("&")).contains("qty=3"));
	}

	/** Ends the form filling and saves the document. */
	private void save() throws Exception {
		// Ending the action mode closes form filling before the save menu item is used. settle
		// then waits for the save to finish.
		viewer.finishActionMode();
		idle();
		menu(viewer, R.id.menu_save);
		ViewerDocument.settle();
	}
}
