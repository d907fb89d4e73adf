/*
 * Stand-in for the native library that com.seldetor.core.engine.CAMPDFEngine loads (not available
 * here): a Robolectric shadow that serves the engine's native methods by handing them on to Apache
 * PDFBox. Each document opened gets an id (1, 2, ...) and an EngineDocument; calls on one document
 * are serialised. Arguments follow what model/Document passes (see the notes on parameter names).
 */
package camnative;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.seldetor.core.engine.CAMOutline;
import com.seldetor.core.engine.CAMOutlineItem;
import com.seldetor.core.engine.CAMTextFlow;
import com.seldetor.core.object.CAMDictionaryObject;
import com.seldetor.core.object.CAMIndirectObject;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDNameTreeNode;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves the engine's native calls from static state that every engine instance shares: the map
 * from document id to EngineDocument, and the list of source files that page inserts keep open.
 * openDoc loads the file and hands out the next id from a counter that only counts up. Most other
 * calls look the id up first and give a neutral result (0, false, null, an empty RectF or an empty
 * list) when the id is unknown or the file did not load. After that lookup, they work on that
 * document's PDFBox objects while holding its lock. Source files that pages were inserted from
 * stay open until cleanOpeningDocs closes and forgets them all.
 */
@Implements(className = "com.seldetor.core.engine.CAMPDFEngine", isInAndroidSdk = false)
public class ShadowCAMPDFEngine {

	private static final Map<Integer, EngineDocument> DOCS = new HashMap<>();
	/** Files that pages were inserted from: their objects are shared until cleanOpeningDocs. */
	private static final List<PDDocument> OPENING_DOCS = new ArrayList<>();
	private static int lastId;

	/** The real static block loads the native libraries, which this stand-in replaces. */
	@Implementation
	protected static void __staticInitializer__() {
	}

	private static EngineDocument doc(int docID) {
		synchronized (DOCS) {
			return DOCS.get(docID);
		}
	}

	private static PDPage page(EngineDocument d, int index) {
		return index >= 0 && index < d.pdf.getNumberOfPages() ? d.pdf.getPage(index) : null;
	}

	/** The stand-in has no global fonts or colour profiles to set up. */
	@Implementation
	protected void setUpGlobalParams(String defaultFontImage, String defaultFontCJK, String[] fontPath,
			String[] colorProfile) {
	}

	@Implementation
	protected int openDoc(String path) {
		EngineDocument d = new EngineDocument(path);
		d.load("");
		synchronized (DOCS) {
			DOCS.put(++lastId, d);
			return lastId;
		}
	}

	@Implementation
	protected int closeDoc(int docID) {
		EngineDocument d;
		synchronized (DOCS) {
			d = DOCS.remove(docID);
		}
		if (d != null) {
			synchronized (d) {
				d.close();
			}
		}
		return 0;
	}

	@Implementation
	protected void cleanOpeningDocs() {
		synchronized (OPENING_DOCS) {
			for (PDDocument source : OPENING_DOCS) {
				try {
					source.close();
				} catch (IOException ignored) {
				}
			}
			OPENING_DOCS.clear();
		}
	}

	/** Document passes the file path and the password here. */
	@Implementation
	protected boolean tryToUnlockWithPassword(int docID, String filePath, String password) {
		EngineDocument d = doc(docID);
		if (d == null)
			return false;
		synchronized (d) {
			d.load(password == null ? "" : password);
			return d.pdf != null && !d.locked;
		}
	}

	@Implementation
	protected boolean isValidPDFFile(int docID) {
		EngineDocument d = doc(docID);
		return d != null && d.pdf != null;
	}

	@Implementation
	protected boolean isLocked(int docID) {
		EngineDocument d = doc(docID);
		return d != null && d.locked;
	}

	@Implementation
	protected void writePDFFile(int docID, String path) {
		save(docID, path);
	}

	@Implementation
	protected void saveAsPDFFile(int docID, String path) {
		save(docID, path);
	}

	private static void save(int docID, String path) {
		EngineDocument d = doc(docID);
		if (d == null || d.pdf == null)
			return;
		synchronized (d) {
			try {
				d.saveTo(path);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// ------------------------------------------------------------------ pages

	@Implementation
	protected RectF pageMediaBox(int docID, int pageIndex) {
		EngineDocument d = doc(docID);
		if (d == null || d.pdf == null)
			return new RectF();
		synchronized (d) {
			PDPage page = page(d, pageIndex);
			if (page == null)
				return new RectF();
			PDRectangle box = page.getMediaBox();
			return new RectF(box.getLowerLeftX(), box.getLowerLeftY(), box.getUpperRightX(), box.getUpperRightY());
		}
	}

	@Implementation
	protected int pageRotate(int docID, int pageIndex) {
		EngineDocument d = doc(docID);
		if (d == null || d.pdf == null)
			return 0;
		synchronized (d) {
			PDPage page = page(d, pageIndex);
			return page == null ? 0 : normalAngle(page.getRotation());
		}
	}

	private static int normalAngle(int angle) {
		return ((angle % 360) + 360) % 360;
	}

	/** Moves the page at from so that it ends up at index to. */
	@Implementation
	protected void pushPagesFrom(int docID, int from, int to) {
		EngineDocument d = doc(docID);
		if (d == null || d.pdf == null)
			return;
		synchronized (d) {
			PDPageTree pages = d.pdf.getPages();
			PDPage page = page(d, from);
			if (page == null || from == to)
				return;
			keepInherited(page);
			pages.remove(from);
			insert(pages, page, to);
		}
	}

	/** A page moved within the page tree keeps what it inherited from the node it leaves. */
	private static void keepInherited(PDPage page) {
		for (COSName key : new COSName[] { COSName.RESOURCES, COSName.MEDIA_BOX, COSName.CROP_BOX, COSName.ROTATE }) {
			COSBase value = PDPageTree.getInheritableAttribute(page.getCOSObject(), key);
			if (value != null)
				page.getCOSObject().setItem(key, value);
		}
	}

	private static void insert(PDPageTree pages, PDPage page, int index) {
		if (index < pages.getCount())
			pages.insertBefore(page, pages.get(Math.max(index, 0)));
		else
			pages.add(page);
	}

	@Implementation
	protected void deletePage(int docID, int page) {
		EngineDocument d = doc(docID);
		if (d == null || d.pdf == null)
			return;
		synchronized (d) {
			if (page(d, page) != null)
				d.pdf.getPages().remove(page);
		}
	}

	/** The angle is absolute, from -270 to 270. */
	@Implementation
	protected void rotatePageAtIndex(int docID, int pageIndex, int angle) {
		EngineDocument d = doc(docID);
		if (d == null || d.pdf == null)
			return;
		synchronized (d) {
			PDPage page = page(d, pageIndex);
			if (page != null)
				page.setRotation(normalAngle(angle));
		}
	}

	/** Inserts every page of the file at insertIndex; the file stays open until cleanOpeningDocs. */
	@Implementation
	protected int insertPagesFromPDFFileAtPath(int docID, String filePath, int insertIndex) {
		EngineDocument d = doc(docID);
		if (d == null || d.pdf == null)
			return 0;
		synchronized (d) {
			try {
				PDDocument source = Loader.loadPDF(new File(filePath));
				synchronized (OPENING_DOCS) {
					OPENING_DOCS.add(source);
				}
				PDPageTree pages = d.pdf.getPages();
				int count = 0;
				for (PDPage sourcePage : source.getPages()) {
					PDPage page = d.pdf.importPage(sourcePage);
					// the annotations now belong to the inserted page, not to the page of the source
					for (COSDictionary annot : EngineDocument.annotations(page))
						annot.setItem(COSName.P, page);
					pages.remove(page);
					insert(pages, page, insertIndex + count);
					count++;
				}
				return count;
			} catch (IOException e) {
				e.printStackTrace();
				return 0;
			}
		}
	}

	/** Writes the pages at the given indexes, in that order, to a new file. */
	@Implementation
	protected boolean extractPages(int docID, int[] indices, String outPath) {
		EngineDocument d = doc(docID);
		if (d == null || d.pdf == null || indices == null || indices.length == 0)
			return false;
		synchronized (d) {
			try (PDDocument copy = d.copy()) {
				List<PDPage> kept = new ArrayList<>();
				for (int index : indices) {
					if (index < 0 || index >= copy.getNumberOfPages())
						return false;
					PDPage page = copy.getPage(index);
					keepInherited(page);
					kept.add(page);
				}
				PDPageTree pages = copy.getPages();
				while (pages.getCount() > 0)
					pages.remove(0);
				for (PDPage page : kept)
					pages.add(page);
				copy.setAllSecurityToBeRemoved(true);
				copy.save(new File(outPath));
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
	}

	@Implementation
	protected CAMIndirectObject lookupPageRef(int docId, int pageIndex) {
		EngineDocument d = doc(docId);
		if (d == null || d.pdf == null)
			return null;
		synchronized (d) {
			PDPage page = page(d, pageIndex);
			return page == null ? null : d.reference(page.getCOSObject());
		}
	}

	/** 1-based; 0 when no page has that reference. */
	@Implementation
	protected int pageNumberFromPageRef(int docID, int num, int gen) {
		EngineDocument d = doc(docID);
		if (d == null || d.pdf == null)
			return 0;
		synchronized (d) {
			COSBase target = d.lookup(num, gen);
			int index = 0;
			for (PDPage page : d.pdf.getPages()) {
				index++;
				if (page.getCOSObject() == target)
					return index;
			}
			return 0;
		}
	}

	/** 1-based; 0 when the name leads to no page. */
	@Implementation
	protected int pageNumberFromDestName(int docID, String destName) {
		EngineDocument d = doc(docID);
		if (d == null || d.pdf == null || destName == null)
			return 0;
		synchronized (d) {
			try {
				PDPageDestination dest = d.pdf.getDocumentCatalog()
						.findNamedDestinationPage(new PDNamedDestination(destName));
				return dest == null ? 0 : dest.retrievePageNumber() + 1;
			} catch (IOException e) {
				return 0;
			}
		}
	}

	/** Replaces the outline with the first topLevelCount items and their kids. */
	@Implementation
	protected void updateOutline(int docID, CAMOutline outline, int topLevelCount) {
		EngineDocument d = doc(docID);
		if (d == null || d.pdf == null)
			return;
		synchronized (d) {
			PDDocumentOutline root = new PDDocumentOutline();
			List<CAMOutlineItem> items = outline == null ? new ArrayList<>() : outline.getItems();
			for (int i = 0; i < items.size() && i < topLevelCount; i++)
				addOutlineItem(d, root, items.get(i));
			d.pdf.getDocumentCatalog().setDocumentOutline(root);
		}
	}

	private static void addOutlineItem(EngineDocument d, PDOutlineNode parent, CAMOutlineItem item) {
		if (item == null)
			return;
		PDOutlineItem node = new PDOutlineItem();
		node.setTitle(item.title == null ? "" : item.title);
		PDPage page = page(d, item.getDestPageNo());
		if (page != null) {
			PDPageFitDestination dest = new PDPageFitDestination();
			dest.setPage(page);
			node.setDestination(dest);
		}
		parent.addLast(node);
		for (CAMOutlineItem kid : item.getKids())
			addOutlineItem(d, node, kid);
	}

	// ------------------------------------------------------------------ annotations

	/** Every annotation of the page that has a subtype, widgets included. */
	@Implementation
	protected ArrayList<CAMDictionaryObject> annotationsFromPage(int docID, int pageIndex) {
		ArrayList<CAMDictionaryObject> list = new ArrayList<>();
		EngineDocument d = doc(docID);
		if (d == null || d.pdf == null)
			return list;
		synchronized (d) {
			PDPage page = page(d, pageIndex);
			if (page == null)
				return list;
			for (COSDictionary annot : EngineDocument.annotations(page)) {
				if (annot.getCOSName(COSName.SUBTYPE) != null)
					list.add(d.annotationToCam(annot));
			}
			return list;
		}
	}

	/** Returns the new annotation's object number (generation 0). */
	@Implementation
	protected int addAnnot(int docID, int page, CAMDictionaryObject annotDict, String apPath) {
		EngineDocument d = doc(docID);
		if (d == null || d.pdf == null || annotDict == null)
			return 0;
		synchronized (d) {
			PDPage pdPage = page(d, page);
			if (pdPage == null)
				return 0;
			try {
				COSDictionary annot = new COSDictionary();
				d.putAnnotationEntries(annot, annotDict);
				annot.setItem(COSName.P, pdPage);
				d.setAppearance(annot, apPath);
				COSArray annots = pdPage.getCOSObject().getCOSArray(COSName.ANNOTS);
				if (annots == null) {
					annots = new COSArray();
					pdPage.getCOSObject().setItem(COSName.ANNOTS, annots);
				}
				annots.add(annot);
				return d.numberOf(annot);
			} catch (IOException e) {
				e.printStackTrace();
				return 0;
			}
		}
	}

	/**
	 * Merges the model's keys into the annotation; keys it does not send stay. A FreeText edit drops
	 * the rich text, which would otherwise stand for the edited Contents.
	 */
	@Implementation
	protected void updateChange(int docID, int page, int num, int gen, CAMDictionaryObject annotDict, String apPath,
			boolean isFreeText) {
		EngineDocument d = doc(docID);
		if (d == null || d.pdf == null || annotDict == null)
			return;
		synchronized (d) {
			COSBase target = d.lookup(num, gen);
			if (!(target instanceof COSDictionary))
				return;
			COSDictionary annot = (COSDictionary) target;
			try {
				d.putAnnotationEntries(annot, annotDict);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (isFreeText)
				annot.removeItem(COSName.RC);
			d.setAppearance(annot, apPath);
		}
	}

	/** Removes the annotation, and its pop-up, from the page. */
	@Implementation
	protected void removeAnnotInPage(int docID, int page, int num, int gen) {
		EngineDocument d = doc(docID);
		if (d == null || d.pdf == null)
			return;
		synchronized (d) {
			PDPage pdPage = page(d, page);
			COSBase target = d.lookup(num, gen);
			if (pdPage == null || !(target instanceof COSDictionary))
				return;
			COSArray annots = pdPage.getCOSObject().getCOSArray(COSName.ANNOTS);
			if (annots == null)
				return;
			COSBase popup = ((COSDictionary) target).getDictionaryObject(COSName.POPUP);
			for (int i = annots.size() - 1; i >= 0; i--) {
				COSBase item = annots.getObject(i);
				if (item == target || (popup != null && item == popup))
					annots.remove(i);
			}
		}
	}

	/**
	 * Writes a flattened copy: widgets through the AcroForm, every other annotation that has an
	 * appearance drawn into its page. The open document stays as it is; src is not read.
	 */
	@Implementation
	protected boolean flatten(int docID, String src, String dst) {
		EngineDocument d = doc(docID);
		if (d == null || d.pdf == null)
			return false;
		synchronized (d) {
			try (PDDocument copy = d.copy()) {
				PDAcroForm form = copy.getDocumentCatalog().getAcroForm(null);
				if (form != null)
					form.flatten();
				for (PDPage page : copy.getPages()) {
					List<PDAnnotation> left = new ArrayList<>();
					try (PDPageContentStream out = new PDPageContentStream(copy, page,
							PDPageContentStream.AppendMode.APPEND, true, true)) {
						for (PDAnnotation annot : page.getAnnotations()) {
							PDAppearanceStream ap = annot.getNormalAppearanceStream();
							if (ap == null || annot.isHidden() || annot.isNoView()
									|| "Link".equals(annot.getSubtype()) || "Popup".equals(annot.getSubtype())) {
								left.add(annot);
								continue;
							}
							drawAppearance(out, ap, annot.getRectangle());
						}
					}
					left.removeIf(annot -> !"Link".equals(annot.getSubtype()));
					page.setAnnotations(left);
				}
				copy.setAllSecurityToBeRemoved(true);
				copy.save(new File(dst));
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
	}

	/** Places an appearance in its annotation rectangle the way a viewer does (BBox through Matrix onto Rect). */
	private static void drawAppearance(PDPageContentStream out, PDFormXObject ap, PDRectangle rect) throws IOException {
		PDRectangle bbox = ap.getBBox();
		if (bbox == null || rect == null || bbox.getWidth() == 0 || bbox.getHeight() == 0)
			return;
		org.apache.pdfbox.util.Matrix m = ap.getMatrix();
		float[][] corners = { { bbox.getLowerLeftX(), bbox.getLowerLeftY() }, { bbox.getUpperRightX(), bbox.getLowerLeftY() },
				{ bbox.getLowerLeftX(), bbox.getUpperRightY() }, { bbox.getUpperRightX(), bbox.getUpperRightY() } };
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		for (float[] c : corners) {
			java.awt.geom.Point2D.Float p = m.transformPoint(c[0], c[1]);
			minX = Math.min(minX, p.x);
			minY = Math.min(minY, p.y);
			maxX = Math.max(maxX, p.x);
			maxY = Math.max(maxY, p.y);
		}
		if (maxX == minX || maxY == minY)
			return;
		float sx = rect.getWidth() / (maxX - minX);
		float sy = rect.getHeight() / (maxY - minY);
		out.saveGraphicsState();
		out.transform(new org.apache.pdfbox.util.Matrix(sx, 0, 0, sy, rect.getLowerLeftX() - minX * sx,
				rect.getLowerLeftY() - minY * sy));
		out.drawForm(ap);
		out.restoreGraphicsState();
	}

	/**
	 * The annotation's appearance as a bitmap: its image when the appearance holds one (custom
	 * stamps), else the appearance rendered at zoom.
	 */
	@Implementation
	protected Bitmap extractImageDataFromAppearanceStream(int docID, int num, int gen, int page, float zoom,
			double[] rect) {
		EngineDocument d = doc(docID);
		if (d == null || d.pdf == null)
			return null;
		synchronized (d) {
			COSBase target = d.lookup(num, gen);
			if (!(target instanceof COSDictionary))
				return null;
			try {
				PDAppearanceStream ap = PDAnnotation.createAnnotation(target).getNormalAppearanceStream();
				if (ap == null)
					return null;
				PDImageXObject image = firstImage(ap.getResources(), 0);
				BufferedImage picture = image != null ? image.getImage() : render(ap, zoom);
				int w = picture.getWidth(), h = picture.getHeight();
				int[] pixels = picture.getRGB(0, 0, w, h, null, 0, w);
				return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	private static PDImageXObject firstImage(PDResources resources, int depth) throws IOException {
		if (resources == null || depth > 8)
			return null;
		for (COSName name : resources.getXObjectNames()) {
			PDXObject xobject = resources.getXObject(name);
			if (xobject instanceof PDImageXObject)
				return (PDImageXObject) xobject;
			if (xobject instanceof PDFormXObject) {
				PDImageXObject inner = firstImage(((PDFormXObject) xobject).getResources(), depth + 1);
				if (inner != null)
					return inner;
			}
		}
		return null;
	}

	private static BufferedImage render(PDAppearanceStream ap, float zoom) throws IOException {
		PDRectangle bbox = ap.getBBox();
		try (PDDocument sheet = new PDDocument()) {
			PDPage page = new PDPage(new PDRectangle(bbox.getWidth(), bbox.getHeight()));
			sheet.addPage(page);
			try (PDPageContentStream out = new PDPageContentStream(sheet, page)) {
				out.transform(org.apache.pdfbox.util.Matrix.getTranslateInstance(-bbox.getLowerLeftX(), -bbox.getLowerLeftY()));
				out.drawForm(ap);
			}
			return new PDFRenderer(sheet).renderImage(0, zoom > 0 ? zoom : 1f);
		}
	}

	// ------------------------------------------------------------------ objects and forms

	@Implementation
	protected byte[] fetchStreamData(int docID, int num, int gen) {
		EngineDocument d = doc(docID);
		if (d == null || d.pdf == null)
			return null;
		synchronized (d) {
			COSBase target = d.lookup(num, gen);
			try {
				return target instanceof COSStream ? EngineDocument.read((COSStream) target) : null;
			} catch (IOException e) {
				return null;
			}
		}
	}

	@Implementation
	protected Object fetchObject(int docID, int num, int gen, boolean inline) {
		EngineDocument d = doc(docID);
		if (d == null || d.pdf == null)
			return null;
		synchronized (d) {
			COSBase target = d.lookup(num, gen);
			return target == null ? null : d.toCam(target);
		}
	}

	@Implementation
	protected CAMDictionaryObject getAcroFormDict(int docID) {
		EngineDocument d = doc(docID);
		if (d == null || d.pdf == null)
			return null;
		synchronized (d) {
			COSBase acroForm = d.pdf.getDocumentCatalog().getCOSObject().getDictionaryObject(COSName.ACRO_FORM);
			return acroForm instanceof COSDictionary ? (CAMDictionaryObject) d.toCam(acroForm) : null;
		}
	}

	/** The document-level JavaScript (the JavaScript name tree), joined in order; null when none. */
	@Implementation
	protected String getDocumentScript(int docID) {
		EngineDocument d = doc(docID);
		if (d == null || d.pdf == null)
			return null;
		synchronized (d) {
			PDDocumentNameDictionary names = d.pdf.getDocumentCatalog().getNames();
			if (names == null || names.getJavaScript() == null)
				return null;
			StringBuilder script = new StringBuilder();
			try {
				collectScripts(names.getJavaScript(), script);
			} catch (IOException e) {
				return null;
			}
			return script.length() == 0 ? null : script.toString();
		}
	}

	private static void collectScripts(PDNameTreeNode<PDActionJavaScript> node, StringBuilder script) throws IOException {
		Map<String, PDActionJavaScript> names = node.getNames();
		if (names != null) {
			for (PDActionJavaScript action : names.values()) {
				if (action != null && action.getAction() != null)
					script.append(action.getAction()).append('\n');
			}
		}
		List<PDNameTreeNode<PDActionJavaScript>> kids = node.getKids();
		if (kids != null) {
			for (PDNameTreeNode<PDActionJavaScript> kid : kids)
				collectScripts(kid, script);
		}
	}

	/** Writes the field's value (V, RV) and state (AS) back to its object. */
	@Implementation
	protected void updateChangeToAcroForm(int docID, CAMDictionaryObject fieldDict) {
		EngineDocument d = doc(docID);
		if (d == null || d.pdf == null || fieldDict == null)
			return;
		synchronized (d) {
			COSBase target = d.lookup(fieldDict.getNum(), fieldDict.getGen());
			if (!(target instanceof COSDictionary))
				return;
			COSDictionary field = (COSDictionary) target;
			try {
				for (String key : new String[] { "V", "RV", "AS" }) {
					if (fieldDict.get(key) != null)
						field.setItem(COSName.getPDFName(key), d.toCos(fieldDict.get(key)));
					else
						field.removeItem(COSName.getPDFName(key));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Implementation
	protected void updateWidgetAp(int docID, int num, int gen, String apPath) {
		EngineDocument d = doc(docID);
		if (d == null || d.pdf == null)
			return;
		synchronized (d) {
			COSBase target = d.lookup(num, gen);
			if (target instanceof COSDictionary)
				d.setAppearance((COSDictionary) target, apPath);
		}
	}

	/** Replaces the data of the XFA datasets stream with the given XML. */
	@Implementation
	protected void updateChangeToXfa(int docID, String xml, CAMDictionaryObject xfaDict, int num, int gen) {
		EngineDocument d = doc(docID);
		if (d == null || d.pdf == null || xml == null)
			return;
		synchronized (d) {
			COSBase target = d.lookup(num, gen);
			if (!(target instanceof COSStream))
				return;
			try (OutputStream out = ((COSStream) target).createOutputStream(COSName.FLATE_DECODE)) {
				out.write(xml.getBytes("UTF-8"));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// ------------------------------------------------------------------ text

	/**
	 * The text of a page with one rectangle per character, in device space at scale 1 with the
	 * page rotation (the space of Document.pageCTM(page, 1, 0)). Each line break adds the
	 * separator, each of its characters with a rectangle (0, 0, 0, k), k counting up so that no two
	 * rectangles in a row are equal. Null when the page has no text.
	 */
	@Implementation
	protected CAMTextFlow extractTextFromPage(int pageNo, int docId, String separator) {
		EngineDocument d = doc(docId);
		if (d == null || d.pdf == null)
			return null;
		final String sep = separator == null ? "" : separator;
		final StringBuilder text = new StringBuilder();
		final List<RectF> rects = new ArrayList<>();
		synchronized (d) {
			final PDPage page = page(d, pageNo);
			if (page == null)
				return null;
			final PDRectangle crop = page.getCropBox();
			final Matrix device = deviceMatrix(page);
			PDFTextStripper stripper;
			try {
				stripper = new PDFTextStripper() {
					private RectF last;
					private int separators;

					@Override
					protected void writeString(String string, List<TextPosition> positions) throws IOException {
						for (TextPosition position : positions) {
							String unicode = position.getUnicode();
							if (unicode == null || unicode.isEmpty())
								continue;
							RectF glyph = glyphRect(position, crop);
							float slice = glyph.width() / unicode.length();
							for (int i = 0; i < unicode.length(); i++)
								add(unicode.charAt(i), new RectF(glyph.left + i * slice, glyph.top,
										glyph.left + (i + 1) * slice, glyph.bottom));
						}
					}

					@Override
					protected void writeWordSeparator() {
						if (last != null)
							add(' ', new RectF(last.right, last.top, last.right + last.height() / 4f, last.bottom));
					}

					@Override
					protected void writeLineSeparator() {
						// with no separator (reading aloud) the words at a line end still part
						if (sep.isEmpty())
							writeWordSeparator();
						for (int i = 0; i < sep.length(); i++) {
							text.append(sep.charAt(i));
							rects.add(new RectF(0, 0, 0, ++separators));
						}
					}

					private void add(char c, RectF pdfRect) {
						if (last != null && pdfRect.equals(last))
							pdfRect.offset(0.01f, 0);
						last = new RectF(pdfRect);
						RectF r = new RectF();
						device.mapRect(r, pdfRect);
						text.append(c);
						rects.add(r);
					}
				};
				stripper.setStartPage(pageNo + 1);
				stripper.setEndPage(pageNo + 1);
				stripper.writeText(d.pdf, new StringWriter());
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		if (text.toString().trim().isEmpty())
			return null;
		CAMTextFlow flow = new CAMTextFlow(pageNo, rects.size());
		for (RectF r : rects)
			flow.append(r.left, r.top, r.right, r.bottom);
		flow.appendText(text.toString());
		return flow;
	}

	/**
	 * A glyph's box in PDF user space: its advance along the baseline, from the font's descent to
	 * its ascent. PDFBox gives text positions relative to the crop box corner.
	 */
	private static RectF glyphRect(TextPosition position, PDRectangle crop) {
		org.apache.pdfbox.util.Matrix tm = position.getTextMatrix();
		PDFont font = position.getFont();
		float advance = 0;
		try {
			advance = font.getDisplacement(position.getCharacterCodes()[0]).getX();
		} catch (IOException | RuntimeException ignored) {
		}
		if (advance <= 0)
			advance = 0.5f;
		float ascent = 0.8f, descent = -0.2f;
		PDFontDescriptor fd = font.getFontDescriptor();
		if (fd != null) {
			if (fd.getAscent() > 500 && fd.getAscent() < 1200)
				ascent = fd.getAscent() / 1000f;
			if (fd.getDescent() < 0 && fd.getDescent() > -500)
				descent = fd.getDescent() / 1000f;
		}
		float x0 = tm.getTranslateX() + crop.getLowerLeftX();
		float y0 = tm.getTranslateY() + crop.getLowerLeftY();
		float ax = tm.getScaleX() * advance, ay = tm.getShearY() * advance;
		float ux = tm.getShearX(), uy = tm.getScaleY();
		float[] xs = { x0 + ux * descent, x0 + ax + ux * descent, x0 + ux * ascent, x0 + ax + ux * ascent };
		float[] ys = { y0 + uy * descent, y0 + ay + uy * descent, y0 + uy * ascent, y0 + ay + uy * ascent };
		RectF r = new RectF(xs[0], ys[0], xs[0], ys[0]);
		for (int i = 1; i < 4; i++)
			r.union(xs[i], ys[i]);
		return r;
	}

	/** PDF user space to device space at scale 1, built the way model/Document.pageCTM builds it. */
	private static Matrix deviceMatrix(PDPage page) {
		PDRectangle box = page.getMediaBox();
		int angle = normalAngle(page.getRotation());
		Matrix ctm = new Matrix();
		if (angle == 90)
			ctm.setTranslate(-box.getLowerLeftX(), -box.getLowerLeftY());
		else if (angle == 180)
			ctm.setTranslate(-box.getUpperRightX(), -box.getLowerLeftY());
		else if (angle == 270)
			ctm.setTranslate(-box.getUpperRightX(), -box.getUpperRightY());
		else
			ctm.setTranslate(-box.getLowerLeftX(), -box.getUpperRightY());
		ctm.postScale(1, -1);
		ctm.postRotate(angle);
		return ctm;
	}

	// ------------------------------------------------------------------ sound

	/** Writes the sound stream as a WAV file (the format from the stream's E, B, C and R). */
	@Implementation
	protected void extractSoundStream(int docID, int num, int gen, String outPath) {
		EngineDocument d = doc(docID);
		if (d == null || d.pdf == null)
			return;
		byte[] data;
		int bits, channels, rate;
		String encoding;
		synchronized (d) {
			COSBase target = d.lookup(num, gen);
			if (!(target instanceof COSStream))
				return;
			COSStream sound = (COSStream) target;
			try {
				data = EngineDocument.read(sound);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			bits = sound.getInt(COSName.B, 8);
			channels = sound.getInt(COSName.C, 1);
			rate = (int) sound.getFloat(COSName.R, 8000);
			encoding = sound.getNameAsString(COSName.E, "Raw");
		}
		int format = 1;
		if ("muLaw".equals(encoding)) {
			format = 7;
			bits = 8;
		} else if ("ALaw".equals(encoding)) {
			format = 6;
			bits = 8;
		} else if (bits == 16) {
			// PDF keeps samples high byte first, WAV low byte first and signed
			for (int i = 0; i + 1 < data.length; i += 2) {
				byte high = data[i];
				data[i] = data[i + 1];
				data[i + 1] = "Signed".equals(encoding) ? high : (byte) (high ^ 0x80);
			}
		} else if ("Signed".equals(encoding)) {
			// 8-bit WAV samples are unsigned
			for (int i = 0; i < data.length; i++)
				data[i] = (byte) (data[i] ^ 0x80);
		}
		try {
			writeWav(outPath, format, channels, rate, bits, data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * No Java MP3 encoder is served, so this stand-in does not write MP3: it writes what MediaPlayer
	 * plays, a 16-bit PCM WAV, decoded from the µ-law or A-law samples of the file (a WAV file, or
	 * bare µ-law samples with the given channels and rate). Returns 0, or -1 when it can't.
	 */
	@Implementation
	protected int convertSoundToMp3(String soundPath, int channels, int sampleRate) {
		try {
			byte[] file = Files.readAllBytes(new File(soundPath).toPath());
			int format = 7;
			byte[] samples = file;
			if (file.length >= 44 && new String(file, 0, 4).equals("RIFF") && new String(file, 8, 4).equals("WAVE")) {
				format = le16(file, 20);
				channels = le16(file, 22);
				sampleRate = le32(file, 24);
				samples = java.util.Arrays.copyOfRange(file, 44, file.length);
			}
			if (format != 7 && format != 6)
				return -1;
			byte[] pcm = new byte[samples.length * 2];
			for (int i = 0; i < samples.length; i++) {
				short s = format == 7 ? ulaw(samples[i]) : alaw(samples[i]);
				pcm[2 * i] = (byte) s;
				pcm[2 * i + 1] = (byte) (s >> 8);
			}
			writeWav(soundPath, 1, Math.max(channels, 1), sampleRate, 16, pcm);
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	}

	private static int le16(byte[] b, int at) {
		return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8;
	}

	private static int le32(byte[] b, int at) {
		return le16(b, at) | le16(b, at + 2) << 16;
	}

	private static short ulaw(byte b) {
		int u = ~b & 0xff;
		int t = ((u & 0x0f) << 3) + 0x84;
		t <<= (u & 0x70) >> 4;
		return (short) ((u & 0x80) != 0 ? 0x84 - t : t - 0x84);
	}

	private static short alaw(byte b) {
		int a = (b ^ 0x55) & 0xff;
		int t = (a & 0x0f) << 4;
		int seg = (a & 0x70) >> 4;
		if (seg == 0)
			t += 8;
		else
			t = (t + 0x108) << (seg - 1);
		return (short) ((a & 0x80) != 0 ? t : -t);
	}

	private static void writeWav(String path, int format, int channels, int rate, int bits, byte[] data)
			throws IOException {
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(header);
		out.writeBytes("RIFF");
		out.writeInt(Integer.reverseBytes(36 + data.length));
		out.writeBytes("WAVEfmt ");
		out.writeInt(Integer.reverseBytes(16));
		out.writeShort(Short.reverseBytes((short) format));
		out.writeShort(Short.reverseBytes((short) channels));
		out.writeInt(Integer.reverseBytes(rate));
		out.writeInt(Integer.reverseBytes(rate * channels * bits / 8));
		out.writeShort(Short.reverseBytes((short) (channels * bits / 8)));
		out.writeShort(Short.reverseBytes((short) bits));
		out.writeBytes("data");
		out.writeInt(Integer.reverseBytes(data.length));
		try (FileOutputStream file = new FileOutputStream(path)) {
			file.write(header.toByteArray());
			file.write(data);
		}
	}
}
