/*
 * Stand-in for the native library behind com.seldetor.core.engine.CAMPDFEngine (not available
 * here): one open document of the PDF object engine, handed on to Apache PDFBox. It keeps the
 * table of object numbers that the app's model sees and converts between PDFBox's COS objects and
 * the app's CAM objects (core/object).
 */
package camnative;

import com.seldetor.core.object.CAMArrayObject;
import com.seldetor.core.object.CAMDictionaryObject;
import com.seldetor.core.object.CAMIndirectObject;
import com.seldetor.core.object.CAMNameObject;
import com.seldetor.core.object.CAMStreamObject;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNull;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.multipdf.LayerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class EngineDocument {

	/** Keys whose references are handed out unresolved: they point back up or across the tree. */
	private static final Set<String> KEEP_AS_REFERENCE = Set.of("P", "Parent", "IRT", "Popup");

	final String path;
	String password = "";
	PDDocument pdf;
	boolean locked;

	/**
	 * Object numbers as the model knows them, valid while the document is open. A parsed object
	 * keeps its number from the file unless another object took it first (pages inserted from
	 * another file bring their own numbers); new objects get the next free number at once.
	 */
	private final Map<Integer, COSBase> objects = new HashMap<>();
	private final Map<COSBase, Integer> numbers = new IdentityHashMap<>();
	private int lastNumber;

	EngineDocument(String path) {
		this.path = path;
	}

	/** Loads the file; a password-protected file stays locked until unlock() is given its password. */
	void load(String pwd) {
		try {
			PDDocument loaded = Loader.loadPDF(new File(path), pwd);
			if (pdf != null)
				pdf.close();
			pdf = loaded;
			password = pwd;
			locked = false;
			objects.clear();
			numbers.clear();
			lastNumber = (int) pdf.getDocument().getHighestXRefObjectNumber();
		} catch (InvalidPasswordException e) {
			locked = true;
		} catch (IOException e) {
			pdf = null;
		}
	}

	void close() {
		if (pdf != null) {
			try {
				pdf.close();
			} catch (IOException ignored) {
			}
			pdf = null;
		}
	}

	// ---------------------------------------------------------------- object numbers

	int numberOf(COSBase object) {
		Integer known = numbers.get(object);
		if (known != null)
			return known;
		int num;
		COSObjectKey key = object.getKey();
		if (key != null && !objects.containsKey((int) key.getNumber()))
			num = (int) key.getNumber();
		else
			num = ++lastNumber;
		lastNumber = Math.max(lastNumber, num);
		objects.put(num, object);
		numbers.put(object, num);
		return num;
	}

	/** The object with this number, or null. */
	COSBase lookup(int num, int gen) {
		COSBase object = objects.get(num);
		if (object == null && num > 0) {
			COSObject pooled = pdf.getDocument().getObjectFromPool(new COSObjectKey(num, gen));
			object = pooled == null || pooled.getObject() instanceof COSNull ? null : pooled.getObject();
			if (object != null && !numbers.containsKey(object)) {
				objects.put(num, object);
				numbers.put(object, num);
			}
		}
		return object;
	}

	CAMIndirectObject reference(COSBase object) {
		return new CAMIndirectObject(numberOf(object), 0);
	}

	// ---------------------------------------------------------------- COS to CAM

	/** An object as the model reads it: see CAMDictionaryObject and the notes on value types. */
	Object toCam(COSBase base) {
		return toCam(base, null, true, Collections.newSetFromMap(new IdentityHashMap<>()));
	}

	private Object toCam(COSBase base, String key, boolean resolve, Set<COSBase> path) {
		boolean indirect = base instanceof COSObject || base instanceof COSStream
				|| (base != null && (base.getKey() != null || numbers.containsKey(base)));
		if (base instanceof COSObject)
			base = ((COSObject) base).getObject();
		if (indirect && (base instanceof COSDictionary || base instanceof COSArray)
				&& (!resolve || (key != null && KEEP_AS_REFERENCE.contains(key)) || isPage(base) || path.contains(base)))
			return reference(base);
		if (base == null || base instanceof COSNull)
			return null;
		if (base instanceof COSName)
			return new CAMNameObject(((COSName) base).getName());
		if (base instanceof COSString)
			return ((COSString) base).getString();
		if (base instanceof COSInteger)
			return (int) ((COSInteger) base).longValue();
		if (base instanceof COSNumber)
			return ((COSNumber) base).floatValue();
		if (base instanceof COSBoolean)
			return ((COSBoolean) base).getValue();
		if (base instanceof COSArray) {
			CAMArrayObject array = new CAMArrayObject();
			if (base.getKey() != null || numbers.containsKey(base))
				array.setIndirectObject(reference(base));
			path.add(base);
			for (COSBase item : (COSArray) base)
				array.add(toCam(item, key, resolve, path));
			path.remove(base);
			return array;
		}
		if (base instanceof COSStream) {
			CAMStreamObject stream = new CAMStreamObject(toCamDictionary((COSDictionary) base, false, path));
			stream.setIndirectObject(reference(base));
			return stream;
		}
		if (base instanceof COSDictionary) {
			// appearance streams are read on their own (fetchObject), so the references in /AP stay
			CAMDictionaryObject dict = toCamDictionary((COSDictionary) base, resolve && !"AP".equals(key), path);
			if (base.getKey() != null || numbers.containsKey(base))
				dict.setIndirectObject(reference(base));
			return dict;
		}
		return null;
	}

	private CAMDictionaryObject toCamDictionary(COSDictionary base, boolean resolve, Set<COSBase> path) {
		CAMDictionaryObject dict = new CAMDictionaryObject();
		path.add(base);
		for (Map.Entry<COSName, COSBase> entry : base.entrySet()) {
			String name = entry.getKey().getName();
			Object value = toCam(entry.getValue(), name, resolve, path);
			if (value != null)
				dict.put(name, value);
		}
		path.remove(base);
		return dict;
	}

	private static boolean isPage(COSBase object) {
		if (!(object instanceof COSDictionary))
			return false;
		COSName type = ((COSDictionary) object).getCOSName(COSName.TYPE);
		return COSName.PAGE.equals(type) || COSName.PAGES.equals(type);
	}

	/** An annotation as the model reads it: its flags are read under "Lock" as well as "F". */
	CAMDictionaryObject annotationToCam(COSDictionary annot) {
		CAMDictionaryObject dict = (CAMDictionaryObject) toCam(annot);
		dict.setIndirectObject(reference(annot));
		if (dict.get("F") instanceof Integer)
			dict.put("Lock", dict.get("F"));
		return dict;
	}

	// ---------------------------------------------------------------- CAM to COS

	/**
	 * A value the model sends. References and objects that carry a number are the document's own
	 * objects; a stream with a data file is embedded from it.
	 */
	COSBase toCos(Object value) throws IOException {
		if (value == null)
			return COSNull.NULL;
		if (value instanceof CAMNameObject)
			return COSName.getPDFName(((CAMNameObject) value).getName());
		if (value instanceof String)
			return new COSString((String) value);
		if (value instanceof Integer || value instanceof Long || value instanceof Short)
			return COSInteger.get(((Number) value).longValue());
		if (value instanceof Number)
			return new COSFloat(((Number) value).floatValue());
		if (value instanceof Boolean)
			return COSBoolean.getBoolean((Boolean) value);
		if (value instanceof CAMIndirectObject) {
			CAMIndirectObject ref = (CAMIndirectObject) value;
			COSBase target = lookup(ref.getNum(), ref.getGen());
			if (target == null && ref.getObjectData() != null)
				return toCos(ref.getObjectData());
			return target == null ? COSNull.NULL : target;
		}
		if (value instanceof CAMArrayObject) {
			CAMArrayObject array = (CAMArrayObject) value;
			COSBase own = array.getNum() > 0 ? lookup(array.getNum(), array.getGen()) : null;
			if (own != null)
				return own;
			COSArray cos = new COSArray();
			for (Object item : array)
				cos.add(toCos(item));
			return cos;
		}
		if (value instanceof CAMDictionaryObject) {
			CAMDictionaryObject dict = (CAMDictionaryObject) value;
			COSBase own = dict.getNum() > 0 ? lookup(dict.getNum(), dict.getGen()) : null;
			if (own != null)
				return own;
			COSDictionary cos = new COSDictionary();
			cos.setDirect(true);
			for (Map.Entry<String, Object> entry : dict.entrySet())
				cos.setItem(COSName.getPDFName(entry.getKey()), toCos(entry.getValue()));
			return cos;
		}
		if (value instanceof CAMStreamObject) {
			CAMStreamObject stream = (CAMStreamObject) value;
			COSBase own = stream.getNum() > 0 ? lookup(stream.getNum(), stream.getGen()) : null;
			if (own != null)
				return own;
			COSStream cos = pdf.getDocument().createCOSStream();
			if (stream.getDict() != null) {
				for (Map.Entry<String, Object> entry : stream.getDict().entrySet()) {
					if (!"Length".equals(entry.getKey()) && !"Filter".equals(entry.getKey()))
						cos.setItem(COSName.getPDFName(entry.getKey()), toCos(entry.getValue()));
				}
			}
			byte[] data = stream.hasDataPath() ? samples(Files.readAllBytes(new File(stream.getDataPath()).toPath()))
					: stream.getData();
			try (OutputStream out = cos.createOutputStream(COSName.FLATE_DECODE)) {
				if (data != null)
					out.write(data);
			}
			return cos;
		}
		return COSNull.NULL;
	}

	/** A recording is kept as a WAV file; a PDF sound stream holds the samples alone. */
	private static byte[] samples(byte[] file) {
		if (file.length > 12 && new String(file, 0, 4).equals("RIFF") && new String(file, 8, 4).equals("WAVE")) {
			int pos = 12;
			while (pos + 8 <= file.length) {
				int size = (file[pos + 4] & 0xff) | (file[pos + 5] & 0xff) << 8 | (file[pos + 6] & 0xff) << 16
						| (file[pos + 7] & 0xff) << 24;
				if (new String(file, pos, 4).equals("data")) {
					int end = size <= 0 ? file.length : Math.min(file.length, pos + 8 + size);
					byte[] data = new byte[end - pos - 8];
					System.arraycopy(file, pos + 8, data, 0, data.length);
					return data;
				}
				pos += 8 + size + (size & 1);
			}
		}
		return file;
	}

	/** Writes the keys of a model dictionary into an annotation: flags sent as "Lock" go to /F. */
	void putAnnotationEntries(COSDictionary annot, CAMDictionaryObject dict) throws IOException {
		for (Map.Entry<String, Object> entry : dict.entrySet()) {
			String key = "Lock".equals(entry.getKey()) ? "F" : entry.getKey();
			annot.setItem(COSName.getPDFName(key), toCos(entry.getValue()));
		}
	}

	// ---------------------------------------------------------------- appearances

	/**
	 * Reads an appearance file written by the CAMAPEngine stand-in (ShadowCAMAPEngine): a one-page
	 * PDF whose page holds the appearance upright and whose /Rotate tells by how many degrees it is
	 * turned counter-clockwise on the annotation's page. Null when the file can't be read.
	 */
	PDFormXObject readAppearance(String apPath) {
		if (apPath == null || !new File(apPath).isFile())
			return null;
		try (PDDocument ap = Loader.loadPDF(new File(apPath))) {
			PDPage page = ap.getPage(0);
			int rotation = page.getRotation();
			page.setRotation(0);
			PDFormXObject form = new LayerUtility(pdf).importPageAsForm(ap, page);
			if (rotation != 0) {
				double r = Math.toRadians(rotation);
				COSArray matrix = new COSArray();
				for (double v : new double[] { Math.cos(r), Math.sin(r), -Math.sin(r), Math.cos(r), 0, 0 })
					matrix.add(new COSFloat((float) v));
				form.getCOSObject().setItem(COSName.MATRIX, matrix);
			}
			return form;
		} catch (IOException e) {
			return null;
		}
	}

	/** Sets /AP /N of an annotation or widget from an appearance file; nothing when there is none. */
	void setAppearance(COSDictionary annot, String apPath) {
		PDFormXObject form = readAppearance(apPath);
		if (form != null) {
			COSDictionary ap = new COSDictionary();
			ap.setDirect(true);
			ap.setItem(COSName.N, form.getCOSObject());
			annot.setItem(COSName.AP, ap);
		}
	}

	// ---------------------------------------------------------------- files

	/** Writes the document to path through a temporary file beside it, so an open file is replaced whole. */
	void saveTo(String target) throws IOException {
		File out = new File(target).getAbsoluteFile();
		File tmp = File.createTempFile(out.getName(), ".tmp", out.getParentFile());
		try {
			pdf.save(tmp);
			Files.move(tmp.toPath(), out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING,
					java.nio.file.StandardCopyOption.ATOMIC_MOVE);
		} finally {
			tmp.delete();
		}
	}

	/** An independent copy of the document as it is now, for jobs that must not change it. */
	PDDocument copy() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		pdf.save(bytes);
		return Loader.loadPDF(bytes.toByteArray(), password);
	}

	static byte[] read(COSStream stream) throws IOException {
		try (InputStream in = stream.createInputStream()) {
			return IOUtils.toByteArray(in);
		}
	}

	/** The annotations of a page, resolved, in /Annots order. */
	static List<COSDictionary> annotations(PDPage page) {
		List<COSDictionary> list = new ArrayList<>();
		COSArray annots = page.getCOSObject().getCOSArray(COSName.ANNOTS);
		if (annots != null) {
			for (int i = 0; i < annots.size(); i++) {
				COSBase item = annots.getObject(i);
				if (item instanceof COSDictionary)
					list.add((COSDictionary) item);
			}
		}
		return list;
	}
}
