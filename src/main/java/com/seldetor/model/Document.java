/*
 * Wraps one opened PDF with two engines: a Radaee document handles page count, page sizes,
 * rendering and the outline tree, and a CAMPDFEngine addressed by docID handles object reads and
 * writes, annotations, forms, page edits and saving. One shared instance is built by init and read
 * through getInstance. Annotation edits wait in three lists (new, changed, deleted) and reach the
 * engine only when save or saveAs replays them; writeToFile then puts the engine's state on disk.
 * Most engine calls are bracketed by addTask/removeTask on a name stack, which close polls so it
 * can wait for calls still running before it releases both engines.
 */
package com.seldetor.model;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.seldetor.core.engine.CAMOutline;
import com.seldetor.core.engine.CAMOutlineItem;
import com.seldetor.core.engine.CAMPDFEngine;
import com.seldetor.core.engine.CAMTextBlock;
import com.seldetor.core.engine.CAMTextFlow;
import com.seldetor.core.object.CAMBaseObject;
import com.seldetor.core.object.CAMDictionaryObject;
import com.seldetor.core.object.CAMIndirectObject;
import com.seldetor.core.object.CAMNameObject;
import com.seldetor.core.object.CAMStreamObject;
import com.seldetor.database.CAMDatabase;
import com.seldetor.form.Form;
import com.seldetor.manager.FileManager;
import com.seldetor.model.annotation.TextNoteAnnotation;
import com.seldetor.util.AppPreferences;
import com.seldetor.util.FontUtils;
import com.radaee.pdf.Global;
import com.radaee.pdf.Matrix;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Stack;

public class Document {
	/**
	 * The shared instance; volatile, so a thread calling getInstance sees the object last set by
	 * init, or the null set by closeInstance.
	 */
	private static volatile Document document;
	private com.radaee.pdf.Document radaeeEngine;
	private Page[] pageArray;
	/**
	 * Created only when the constructor gets renderAnnotByRadaee false and the Radaee open
	 * returned 0 or -1; otherwise it stays null.
	 */
	private CAMPDFEngine xpdfEngine;
	/**
	 * Handle the engine gave this file; it is passed to every xpdfEngine call.
	 */
	private int docID;
	private String filePath;
	/**
	 * Last password tried; reloadDocument passes it to the engine again.
	 */
	private String password;
	private PointF[] pageSizeArray;
	/**
	 * Result of the last Radaee Open. It starts at -10 so no validity check passes before an open;
	 * the is...File checks read 0 as valid and -1 as locked.
	 */
	private int ret = -10;
	/**
	 * Pending annotation edits. save and saveAs replay them into the engine in the order changed,
	 * deleted, new, and save clears them afterwards.
	 */
	private ArrayList<BaseAnnotation> listNewAnnotation = new ArrayList<>();
	private ArrayList<BaseAnnotation> listChangeAnnotation = new ArrayList<>();
	private ArrayList<BaseAnnotation> listDeleteAnnotation = new ArrayList<>();
	private boolean isHighlightForm = false;
	/**
	 * Set by updateOutline and counted as an unsaved edit by hasEditDocument and save; nothing in
	 * this class resets it.
	 */
	public boolean updateOutline = false;
	/**
	 * Names of calls in progress; each wrapper pushes before its engine call and pops after, and
	 * close waits until the stack is empty.
	 */
	private Stack<String> taskManager = new Stack<>();
	private boolean saveToBackup = false;
	/**
	 * Set when writing the backup copy fails, so hasEditDocument still reports edits; cleared when
	 * a backup write succeeds.
	 */
	private boolean unwrittenEdits = false;
	/**
	 * Static, so bitmaps are shared by every Document instance; close empties it.
	 */
	private static Map<String, Bitmap> bitmapCache = new HashMap<>();

	/**
	 * Always opens the file with Radaee and an empty password, and passes the inverse of
	 * renderAnnotByRadaee to Global.setHideAnnots. Only when that flag is false does it also open
	 * the CAMPDFEngine, and only for Radaee results 0 or -1, so a locked file still gets an engine
	 * handle for a later tryToUnlockWithPassword. With the flag true, xpdfEngine stays null and
	 * isValidFile and isLockFile both return false.
	 */
	public Document(String path, boolean renderAnnotByRadaee) {
		addTask("Document");
		filePath = path;
		password = "";
		Global.setHideAnnots(!renderAnnotByRadaee);
		if (renderAnnotByRadaee) {
			radaeeEngine = new com.radaee.pdf.Document();
			ret = radaeeEngine.Open(filePath, "");
		} else {
			radaeeEngine = new com.radaee.pdf.Document();
			ret = radaeeEngine.Open(filePath, "");
			if (ret == 0 || ret == -1) {
				xpdfEngine = CAMPDFEngine.getEngine(path);
				docID = xpdfEngine.docID;
			}
			isHighlightForm = AppPreferences.INSTANCE.isFormHighlight();
		}
		removeTask();
	}

	public static Document getInstance() {
		return document;
	}

	/**
	 * Closes any previous instance first, which clears the static field and invalidates the form,
	 * then opens the new file with the engine path. The form is activated only when the file
	 * checks as valid, so a locked file waits for tryToUnlockWithPassword to do it.
	 */
	public static synchronized void init(String path) {
		if (document != null)
			document.closeInstance();
        document = new Document(path, false);
		if (document.isValidFile())
			Form.INSTANCE.activate();
        // Empties the task stack so close on this instance never waits for names left over from
        // construction.
        document.taskManager.clear();
    }

	public String getPath() {
		return filePath;
	}

    public void addTask(String taskName) {
        taskManager.push(taskName);
    }

    /**
     * Must pair with an earlier addTask; Stack.pop throws EmptyStackException when nothing was
     * pushed.
     */
    public void removeTask() {
        taskManager.pop();
    }

    public boolean isHighlightForm() {
        return isHighlightForm;
    }

    /**
     * Calls FileManager.deletePageThumb for the annotation's page, then replaces an entry that
     * equal() matches instead of adding it, so the list holds one entry per matching annotation,
     * the latest one.
     */
    public void addToListNewAnnotation(BaseAnnotation annotation) {
        FileManager.deletePageThumb(getFilePath(), annotation.getPageNumber());
        for (int i = 0; i < listNewAnnotation.size(); i++) {
            if (listNewAnnotation.get(i).equal(annotation)) {
                listNewAnnotation.set(i, annotation);
                return;
            }
        }
        listNewAnnotation.add(annotation);
    }

    /**
     * Same replace-or-append rule as the new list, used for annotations that already exist in the
     * file and keep their num/gen.
     */
    public void addToListChangeAnnotation(BaseAnnotation annotation) {
        FileManager.deletePageThumb(getFilePath(), annotation.getPageNumber());
        for (int i = 0; i < listChangeAnnotation.size(); i++) {
            if (listChangeAnnotation.get(i).equal(annotation)) {
                listChangeAnnotation.set(i, annotation);
                return;
            }
        }
        listChangeAnnotation.add(annotation);
    }

    /**
     * Takes back a queued delete: removes only the first entry with the same id and does nothing
     * when none matches.
     */
    public void removeToListDeleteAnnotation(BaseAnnotation annotation) {
        FileManager.deletePageThumb(getFilePath(), annotation.getPageNumber());
        for (int i = 0; i < listDeleteAnnotation.size(); i++) {
            if (listDeleteAnnotation.get(i).getId() == annotation.getId()) {
                listDeleteAnnotation.remove(i);
                break;
            }
        }
    }

    /**
     * Appends without a duplicate check, so deleting the same annotation twice queues two
     * removals.
     */
    public void addToListDeleteAnnotation(BaseAnnotation annotation) {
        FileManager.deletePageThumb(getFilePath(), annotation.getPageNumber());
        listDeleteAnnotation.add(annotation);
    }

    /**
     * Looks in the new list first, then in the changed list, and stops at the first removal. The
     * delete list is not touched; false means the annotation was in neither list.
     */
    public boolean removeAnnotationFromList(BaseAnnotation annotation) {
        FileManager.deletePageThumb(getFilePath(), annotation.getPageNumber());

        for (int i = 0; i < listNewAnnotation.size(); i++) {
            if (listNewAnnotation.get(i).equal(annotation)) {
                listNewAnnotation.remove(i);
                return true;
            }
        }

        for (int i = 0; i < listChangeAnnotation.size(); i++) {
            if (listChangeAnnotation.get(i).equal(annotation)) {
                listChangeAnnotation.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * True while any annotation edit is queued, the form reports changes, the outline was updated,
     * or a backup write failed.
     */
    public boolean hasEditDocument() {
        return listNewAnnotation.size() > 0 || listChangeAnnotation.size() > 0 || listDeleteAnnotation.size() > 0
                || Form.INSTANCE.isModified() || updateOutline || unwrittenEdits;
    }

    /**
     * Replays queued edits into the engine and, when isSaveToFile is true, writes the file. With
     * false the engine holds the edits but the lists are still cleared, so hasEditDocument stops
     * reporting them unless another flag is set.
     */
    @SuppressLint("UseSparseArrays")
    public void save(boolean isSaveToFile) {
        addTask("save");

        Map<Long, CAMIndirectObject> listIndirect = new HashMap<>();
        ArrayList<BaseAnnotation> listTextNote = new ArrayList<>();

        // Changed annotations keep their own object numbers: updateApEntry refreshes the
        // appearance first, then the dictionary is written back under num/gen, and the pair is
        // recorded by id so a text note whose parent this is can point at it.
        for (BaseAnnotation annot : listChangeAnnotation) {
            // Touching any annotation on the first page sets the edit-annot-page preference once;
            // later passes see it already set.
            if (annot.getPageNumber() == 0 && !AppPreferences.INSTANCE.isEditAnnotPage())
                AppPreferences.INSTANCE.saveEditAnnotPage(true);
            CAMIndirectObject indirectObject = new CAMIndirectObject(annot.getNum(), annot.getGen());
            listIndirect.put(annot.getId(), indirectObject);
            annot.updateApEntry(this);
            updateChange(annot.getPageNumber(), annot.getNum(), annot.getGen(), annot.convertToCAMDictionaryObject(this), annot.apOutputPath);
        }

        // Deletes go by the annotation's existing num/gen and need no new number.
        for (BaseAnnotation annot : listDeleteAnnotation) {
            if (annot.getPageNumber() == 0 && !AppPreferences.INSTANCE.isEditAnnotPage())
                AppPreferences.INSTANCE.saveEditAnnotPage(true);
            removeAnnotInPage(annot.getPageNumber(), annot.getNum(), annot.getGen());
        }
        int num;
        // addAnnot returns the new object number; it is paired with generation 0, recorded by id
        // in listIndirect, and written into the annotation by setSaved so later edits target that
        // object.
        for (BaseAnnotation annot : listNewAnnotation) {
            annot.updateApEntry(this);
            if (annot.getPageNumber() == 0 && !AppPreferences.INSTANCE.isEditAnnotPage()) AppPreferences.INSTANCE.saveEditAnnotPage(true);

            if (!annot.getAnnottationType().equals(BaseAnnotation.Type.Text)) {
                num = addAnnot(annot.getPageNumber(), annot.convertToCAMDictionaryObject(this), annot.apOutputPath);
                CAMIndirectObject indirectObject = new CAMIndirectObject(num, 0);
                listIndirect.put(annot.getId(), indirectObject);
                setSaved(annot, indirectObject);
            } else {
                // A text note with a parent is held back, because the parent may itself be new in
                // this same list and has no object number until the loop adds it.
                if (((TextNoteAnnotation) annot).getParent() != null)
                    listTextNote.add(annot);
                else {
                    num = addAnnot(annot.getPageNumber(), annot.convertToCAMDictionaryObject(this), annot.apOutputPath);
                    CAMIndirectObject indirectObject = new CAMIndirectObject(num, 0);
                    listIndirect.put(annot.getId(), indirectObject);
                    setSaved(annot, indirectObject);
                }
            }
        }
        // add textNote to the end of file
        if (!listTextNote.isEmpty()) {
            // Runs after every other new annotation is in, so listIndirect already has the
            // parent's number whether the parent was new or changed in this save.
            for (BaseAnnotation annot : listTextNote) {
                if (((TextNoteAnnotation) annot).getParent() != null) {
                    CAMIndirectObject indirectObject = listIndirect.get(((TextNoteAnnotation) annot).getParentID());
                    // When the parent is in neither list, the note keeps whatever parent reference
                    // it already has.
                    if (indirectObject != null)
                        ((TextNoteAnnotation) annot).setIndirectObject(indirectObject.getNum(), indirectObject.getGen());
                    annot.updateApEntry(this);
                    num = addAnnot(annot.getPageNumber(), annot.convertToCAMDictionaryObject(this), annot.apOutputPath);
                    setSaved(annot, new CAMIndirectObject(num, 0));
                }
            }
        }

        // listTextNote only holds entries also in listNewAnnotation, so this is the same test as
        // hasEditDocument; with nothing pending, nothing is cleared or written.
        if (listNewAnnotation.size() > 0 || listChangeAnnotation.size() > 0 || listDeleteAnnotation.size() > 0 || listTextNote.size() > 0 ||
                Form.INSTANCE.isModified() || updateOutline || unwrittenEdits) {
            listNewAnnotation.clear();
            listChangeAnnotation.clear();
            listDeleteAnnotation.clear();
            listTextNote.clear();
            if (isSaveToFile) writeToFile();
        }
        removeTask();
    }

    /**
     * An added annotation is now the object the engine numbered: later edits change that object
     * and a delete removes it.
     */
    private static void setSaved(BaseAnnotation annot, CAMIndirectObject indirectObject) {
        annot.annotationDict.setIndirectObject(indirectObject);
        annot.setNew(false);
    }

	// Save edit to the new file path
    public void saveAs(String outPath) {
        addTask("saveAs");

        Map<Long, CAMIndirectObject> listIndirect = new HashMap<>();
        // Every annotation that addAnnot placed in the document, so the restore loop can remove
        // each one after the copy is written.
        ArrayList<BaseAnnotation> listRestoreAnnot = new ArrayList<>();
        ArrayList<BaseAnnotation> listTextNote = new ArrayList<>();
        int num;

        for (BaseAnnotation annot : listChangeAnnotation) {
            if (annot.getPageNumber() == 0 && !AppPreferences.INSTANCE.isEditAnnotPage())
                AppPreferences.INSTANCE.saveEditAnnotPage(true);
            CAMIndirectObject indirectObject = new CAMIndirectObject(annot.getNum(), annot.getGen());
            listIndirect.put(annot.getId(), indirectObject);
            annot.updateApEntry(this);
            updateChange(annot.getPageNumber(), annot.getNum(), annot.getGen(), annot.convertToCAMDictionaryObject(this), annot.apOutputPath);
        }

        for (BaseAnnotation annot : listDeleteAnnotation) {
            if (annot.getPageNumber() == 0 && !AppPreferences.INSTANCE.isEditAnnotPage())
                AppPreferences.INSTANCE.saveEditAnnotPage(true);

            removeAnnotInPage(annot.getPageNumber(), annot.getNum(), annot.getGen());
        }

        for (BaseAnnotation annot : listNewAnnotation) {
            annot.updateApEntry(this);
            if (annot.getPageNumber() == 0 && !AppPreferences.INSTANCE.isEditAnnotPage())
                AppPreferences.INSTANCE.saveEditAnnotPage(true);

            if (!annot.getAnnottationType().equals(BaseAnnotation.Type.Text)) {
                num = addAnnot(annot.getPageNumber(), annot.convertToCAMDictionaryObject(this), annot.apOutputPath);
                CAMIndirectObject indirectObject = new CAMIndirectObject(num, 0);
                listIndirect.put(annot.getId(), indirectObject);
                listRestoreAnnot.add(annot);
            } else {
                if (((TextNoteAnnotation) annot).getParent() != null)
                    listTextNote.add(annot);
                else {
                    num = addAnnot(annot.getPageNumber(), annot.convertToCAMDictionaryObject(this), annot.apOutputPath);
                    CAMIndirectObject indirectObject = new CAMIndirectObject(num, 0);
                    listIndirect.put(annot.getId(), indirectObject);
                    listRestoreAnnot.add(annot);
                }
            }
        }

        // add textNote to the end of file
        if (!listTextNote.isEmpty()) {
            for (BaseAnnotation annot : listTextNote) {
                if (((TextNoteAnnotation) annot).getParent() != null) {
                    CAMIndirectObject indirectObject = listIndirect.get(((TextNoteAnnotation) annot).getParentID());
                    if (indirectObject != null)
                        ((TextNoteAnnotation) annot).setIndirectObject(indirectObject.getNum(), indirectObject.getGen());

                    annot.updateApEntry(this);
                    num = addAnnot(annot.getPageNumber(), annot.convertToCAMDictionaryObject(this), annot.apOutputPath);
                    // Unlike save, the note's new number is recorded too, because the restore loop
                    // looks up every entry of listRestoreAnnot in listIndirect.
                    listIndirect.put(annot.getId(), new CAMIndirectObject(num, 0));
                    listRestoreAnnot.add(annot);
                }
            }
        }

        // The copy is written while the added annotations are still on their pages; removing them
        // before this call would leave them out of the copy.
        saveAsPDFFile(outPath);

        // Restore the original document after saving the file: the annotations added for the copy
        // are taken out again and stay pending.
        for (BaseAnnotation annot : listRestoreAnnot) {
            if (annot.getPageNumber() == 0 && !AppPreferences.INSTANCE.isEditAnnotPage())
                AppPreferences.INSTANCE.saveEditAnnotPage(true);

            // Never null here: each annotation added to listRestoreAnnot had its number put into
            // listIndirect just before.
            CAMIndirectObject added = listIndirect.get(annot.getId());
            removeAnnotInPage(annot.getPageNumber(), added.getNum(), added.getGen());
        }
        removeTask();
    }

    /**
     * save(true) runs first so queued edits reach disk before the engine flattens from path into
     * outputPath.
     */
    public boolean flattenAs(String path, String outputPath) {
        save(true);
        return xpdfEngine.flatten(docID, path, outputPath);
	}

	public void updateWidgetAp(int num, int gen, String apPath) {
        addTask("updateWidgetAp");
        xpdfEngine.updateWidgetAp(docID, num, gen, apPath);
        removeTask();
    }

	// Save edits to the file path, or to a backup copy when enabled
    public void writeToFile() {
        addTask("writeToFile");
        if (Form.INSTANCE.isModified()) Form.INSTANCE.update();
        // The extension test ignores case; for "/docs/a.PDF" the name before getCorrectFileName is
        // "/docs/a.annotated".
        if (saveToBackup && filePath.toLowerCase().endsWith(".pdf")) {
            String saveFilePath = filePath.substring(0, filePath.length() - ".pdf".length()) + ".annotated";
            saveFilePath = FileManager.getCorrectFileName(saveFilePath);
            try {
                FileManager.copyFile2(filePath, saveFilePath);
                writePDFFile(saveFilePath);
                unwrittenEdits = false;
                CAMDatabase.INSTANCE.addFileToCamellia(saveFilePath);
            } catch (IOException e) {
                // A failed copy or write keeps the edits counted as unwritten so hasEditDocument
                // still returns true.
                unwrittenEdits = true;
                e.printStackTrace();
            }
        } else {
            // Writing in place does not touch unwrittenEdits.
            writePDFFile(filePath);
            CAMDatabase.INSTANCE.addFileToCamellia(filePath);
        }
        AppPreferences.INSTANCE.saveCloudeEditFile();
        removeTask();
    }

    public void setSaveToBackup() {
        saveToBackup = true;
    }

    public boolean hasBeenEditedInCamellia() {
        return CAMDatabase.INSTANCE.editedBackup(filePath);
    }

    /**
     * For "/docs/a.pdf" in backup mode this returns "/docs/a.annotated.pdf"; otherwise the file
     * path itself.
     */
    public String getNewSavedFilePath() {
        return saveToBackup && filePath.toLowerCase().endsWith(".pdf") ? filePath.substring(0, filePath.length() - ".pdf".length()) + ".annotated.pdf" : filePath;
    }

    /**
     * Pages are built lazily and cached; the array is sized from the page count at the first call,
     * and indexes outside 0..count-1 return null.
     */
    public Page getPage(int pageNo) {
        Page page = null;
        if (pageNo < 0 || pageNo >= getPageCount()) return null;
        if (pageArray == null) {
            pageArray = new Page[getPageCount()];
        }
        if (pageArray[pageNo] == null) {
            pageArray[pageNo] = new Page(this, pageNo);
        }
        page = pageArray[pageNo];
        return page;
    }

	public com.radaee.pdf.Document getRadaeeDoc() {
		return radaeeEngine;
	}

	public com.radaee.pdf.Page getRadaeePage(int pageNo) {
		return radaeeEngine.GetPage(pageNo);
	}

	/**
	 * Closes the page only when the flag is false; when it is true the draw methods close each
	 * page right after rendering, so exactly one of the two paths handles closing.
	 */
	public void closeRadaeePage(int pageNo) {
		if ((!com.seldetor.config.Global.CLOSE_RADAEE_PAGE_AFTER_RENDER) && radaeeEngine != null) {
			com.radaee.pdf.Page page = radaeeEngine.GetPage(pageNo);
			if (page != null)
				page.Close();
		}
	}

	/**
	 * Replaces the whole size cache with fresh widths and heights for every page.
	 */
	public void getAllPageSize() {
		addTask("getAllPageSize");
		pageSizeArray = new PointF[getPageCount()];
		for (int i = 0; i < getPageCount(); i++) {
			float w = radaeeEngine.GetPageWidth(i);
			float h = radaeeEngine.GetPageHeight(i);
			pageSizeArray[i] = new PointF(w, h);
		}
		removeTask();
	}

	/**
	 * Fills one cache slot on first request and returns the cached PointF after that; no bounds
	 * check is made on pageNumber.
	 */
	public PointF getPageSize(int pageNumber) {
		addTask("getPageSize");
		if (pageSizeArray == null)
			pageSizeArray = new PointF[getPageCount()];
		if (pageSizeArray[pageNumber] == null) {
			float w = radaeeEngine.GetPageWidth(pageNumber);
			float h = radaeeEngine.GetPageHeight(pageNumber);
			pageSizeArray[pageNumber] = new PointF(w, h);
		}
		removeTask();
		return pageSizeArray[pageNumber];
	}

	/**
	 * Reads from Radaee every time and leaves the cache alone.
	 */
	public PointF getSinglePageSize(int pageNumber) {
		addTask("getSinglePageSize");
		float w = radaeeEngine.GetPageWidth(pageNumber);
		float h = radaeeEngine.GetPageHeight(pageNumber);
		removeTask();
		return new PointF(w, h);
	}

	public CAMPDFEngine getEngine()
	{
		return xpdfEngine;
	}

	public int getDocId() {
		return this.docID;
	}

	public String getFilePath() {
		return filePath;
	}

	/**
	 * Closes this instance and clears the static field, so getInstance returns null until the next
	 * init.
	 */
	public void closeInstance() {
		close();
		document = null;
		Form.INSTANCE.invalidate();
	}

    /**
     * Waits for running calls, releases both engines, fonts and the shared bitmap cache. The edit
     * lists are set to null, so nothing else may be called on this instance afterwards.
     */
    public void close() {
		long timeCount = 0;
		long TIME_MAX = 15 * 1000;
		// Polls every 100 ms; after 150 polls timeCount reaches 15000 and the loop gives up even
		// if tasks remain.
		while (taskManager.size() > 0 && timeCount < TIME_MAX) {
			timeCount += 100;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// On timeout the names still on the stack are logged and the close goes ahead regardless.
		if (timeCount >= TIME_MAX) {
			Log.i("error", "-------------------Close document is aborted");
			for (String taskString : taskManager) {
				Log.i("error", "---------------------------- " + taskString);
			}
		}

		pageArray = null;
		pageSizeArray = null;
		filePath = null;
		password = null;
		if (listNewAnnotation != null) {
			listNewAnnotation.clear();
			listNewAnnotation = null;
		}
		if (listChangeAnnotation != null) {
			listChangeAnnotation.clear();
			listChangeAnnotation = null;
		}
		if (listDeleteAnnotation != null) {
			listDeleteAnnotation.clear();
			listDeleteAnnotation = null;
		}

		// Errors while closing either engine are swallowed so the rest of the cleanup still runs.
		try {
			if (radaeeEngine != null) {
				radaeeEngine.Close();
				radaeeEngine = null;
			}
		} catch (Exception e) {
		}

		try {
			if (xpdfEngine!=null)
			{
				xpdfEngine.closeDoc(docID);
				xpdfEngine = null;
			}
		} catch (Exception e) {
		}

		FontUtils.getInstances().releaseTypeface();
		clearBitmapCache();
	}

	/**
	 * Needs a clean Radaee open and the engine's own check; the Radaee-only variants below look at
	 * ret alone.
	 */
	public boolean isValidFile() {
		return ret == 0 && xpdfEngine != null && xpdfEngine.isValidPDFFile(docID);
	}

	public boolean isLockFile() {
		return ret == -1 && xpdfEngine != null && xpdfEngine.isLocked(docID);
	}

	public boolean isRadaeeValidFile() {
		return ret == 0;
	}

	public boolean isRadaeeLockFile() {
		return ret == -1;
	}

	/**
	 * Reopens the Radaee document with the password, updating ret, and asks the engine to unlock
	 * its handle. The password is kept for reloadDocument, and the form is activated only when the
	 * result is valid.
	 */
	public boolean tryToUnlockWithPassword(String password) {
		addTask("tryToUnlockWithPassword");
		this.password = password;
		ret = radaeeEngine.Open(filePath, password);
		xpdfEngine.tryToUnlockWithPassword(docID,filePath, password);
		if (isValidFile()) {
			Form.INSTANCE.activate();
			removeTask();
			return true;
		}
		removeTask();
		return false;
	}

	/**
	 * Reopens through the engine with the stored password; Radaee and ret are left as they are.
	 */
	public void reloadDocument() {
		addTask("reloadDocument");
		xpdfEngine.tryToUnlockWithPassword(docID,filePath, password);
		removeTask();
	}

	private void writePDFFile(String path) {
		addTask("writePDFFile");
		xpdfEngine.writePDFFile(docID,path);
		removeTask();
	}

	public void saveAsPDFFile(String outputPath) {
        addTask("saveAsPDFFile");
        xpdfEngine.saveAsPDFFile(docID, outputPath);
        removeTask();
    }

    /**
     * Returns the object number the engine gives the new annotation; save and saveAs pair it with
     * generation 0.
     */
    public int addAnnot(int pageNo, CAMDictionaryObject optionalContent, String apPath) {
        addTask("addAnnot");
        int id = xpdfEngine.addAnnot(docID, pageNo, optionalContent, apPath);
        removeTask();
        return id;
    }

	/**
	 * A FreeText subtype sets the engine's last flag to true; every other subtype, or a missing
	 * Subtype key, sets it false.
	 */
	public void updateChange(int page, int num, int gen, CAMDictionaryObject optionalContent, String apPath) {
		addTask("updateChange");
		// Subtype, when present, must be a CAMNameObject or the cast throws ClassCastException.
		if (optionalContent.containsKey("Subtype") && ((CAMNameObject) optionalContent.get("Subtype")).equals("FreeText")) {
			xpdfEngine.updateChange(docID, page, num, gen, optionalContent, apPath, true);
		} else {
			xpdfEngine.updateChange(docID, page, num, gen, optionalContent, apPath, false);
		}
		removeTask();
	}

	public void removeAnnotInPage(int page, int num, int gen) {
		addTask("removeAnnotInPage");
		xpdfEngine.removeAnnotInPage(docID, page, num, gen);
		removeTask();
	}

	public int documentXRefEntryLength() {
		addTask("documentXRefEntryLength");
		int length = xpdfEngine.documentXRefEntryLength(docID);
		removeTask();
		return length;
	}

    public CAMOutline loadOutline() {
        addTask("loadOutline");
        CAMOutline outline = xpdfEngine.loadOutline(docID);
        removeTask();
        return outline;
    }

    /**
     * Marks the outline as an unsaved edit before the engine updates it, so save writes the file
     * even with no annotation changes.
     */
    public void updateOutline(CAMOutline outline, int length) {
        addTask("addOutlineItem");
        updateOutline = true;
        xpdfEngine.updateOutline(docID, outline, length);
        removeTask();
    }

	public byte[] fetchStreamData(int num, int gen) {
		addTask("fetchStreamData");
		byte[] mybyte = xpdfEngine.fetchStreamData(docID, num, gen);
		removeTask();
		return mybyte;
	}

	public void addStream() {
		addTask("addStream");
        xpdfEngine.addStream(docID);
        removeTask();
    }

    public void addStreamByteBuffer(ByteBuffer buffer, int num, int gen, Hashtable<?, ?> streamDicts) {
        addTask("addStreamByteBuffer");
        xpdfEngine.addStreamByteBuffer(docID, buffer, num, gen, streamDicts);
        removeTask();
    }

    public void addStreamCAMStreamObject(CAMStreamObject streamObject) {
        addTask("addStreamCAMStreamObject");
        xpdfEngine.addStreamCAMStreamObject(docID, streamObject);
        removeTask();
    }

	public void cleanOpeningDocs() {
		addTask("cleanOpeningDocs");
		xpdfEngine.cleanOpeningDocs();
		removeTask();
	}

	public void updatePagesArray(PageManagement[] pageOrderArray, int length) {
		addTask("updatePagesArray");
		xpdfEngine.updatePagesArray(docID, pageOrderArray, length);
		removeTask();
	}

	public void rotatePageAtIndex(int angle, int pageNo) {
		addTask("rotatePageAtIndex");
		xpdfEngine.rotatePageAtIndex(docID, pageNo, angle);
		removeTask();
	}

	public boolean extractPages(int[] pagesNumber, String fullPath) {
		addTask("extractPages");
		boolean isSuccessful = xpdfEngine.extractPages(docID, pagesNumber, fullPath);
		removeTask();
		return isSuccessful;
	}

	public int insertPagesFromPDFFileAtPath(String path, int index) {
		addTask("insertPagesFromPDFFileAtPath");
		int insertPageNumber = xpdfEngine.insertPagesFromPDFFileAtPath(docID, path, index);
		removeTask();
		return insertPageNumber;
	}

	public void deletePage(int pageIndex) {
		addTask("deletePage");
		xpdfEngine.deletePage(docID, pageIndex);
		removeTask();
	}

	public void pushPagesFrom(int from, int to) {
		addTask("pushPagesFrom");
		xpdfEngine.pushPagesFrom(docID, from, to);
		removeTask();
	}

	public CAMIndirectObject lookupPageRef(int index) {
		addTask("lookupPageRef");
		CAMIndirectObject indirectObj = xpdfEngine.lookupPageRef(docID, index);
		removeTask();
		return indirectObj;
	}

	public Object fetchObject(int num,int gen,boolean actionInline) {
		addTask("fetchObject");
		Object object = xpdfEngine.fetchObject(docID,num,gen,actionInline);
		removeTask();
		return object;
	}

	public CAMBaseObject getCatalog() {
		addTask("getCatalog");
		CAMBaseObject dictCatalog = xpdfEngine.getCatalog(docID);
		removeTask();
		return dictCatalog;
	}

	public CAMDictionaryObject getAcroFormDict() {
		addTask("getAcroFormDict");
		CAMDictionaryObject AcroFormDictObj = xpdfEngine.getAcroFormDict(docID);
		removeTask();
		return AcroFormDictObj;
	}

	public String getDocumentScript() {
		addTask("getDocumentScript");
        String script = xpdfEngine.getDocumentScript(docID);
        removeTask();
        return script;
    }

    public void updateChangeToAcroForm(CAMDictionaryObject acroform) {
        addTask("updateChangeToAcroForm");
        xpdfEngine.updateChangeToAcroForm(docID, acroform);
        removeTask();
    }

	public Bitmap extractImageDataFromAppearanceStream(int num,int gen,int page,float zoom,double[] rectf) {
		addTask("extractImageDataFromAppearanceStream");
		Bitmap imageOutput = xpdfEngine.extractImageDataFromAppearanceStream(docID,num,gen,page,zoom,rectf);
		removeTask();
		return imageOutput;
	}

	public void extractSoundStream(int num,int gen,String soundPath) {
		addTask("extractSoundStream");
		xpdfEngine.extractSoundStream(docID,num,gen,soundPath);
		removeTask();
	}

	public int converSoundToMP3(String soundPath,int channels,int samplerate) {
		addTask("converSoundToMP3");
		int ret = xpdfEngine.convertSoundToMp3(soundPath,channels,samplerate);
		removeTask();
		return ret;
	}

	public RectF pageMediaBox(int page) {
		addTask("pageMediaBox");
		RectF rectf = xpdfEngine.pageMediaBox(docID,page);
		removeTask();
		return rectf;
	}

	public float getPageWidth(int page) {
		addTask("getPageWidth");
		float page_width = radaeeEngine.GetPageWidth(page);
		removeTask();
		return page_width;
	}

	public float getPageHeight(int page) {
		addTask("getPageHeight");
		float page_height = radaeeEngine.GetPageHeight(page);
		removeTask();
		return page_height;
	}

	public int pageRotate(int page) {
		addTask("getPageHeight");
		int rotate = xpdfEngine.pageRotate(docID,page);
		removeTask();
		return rotate;
	}

	/**
	 * Sets up a canvas so drawing in PDF page units lands in view space: Canvas calls
	 * pre-concatenate, so a point is translated by the chosen media box corner first, then scaled
	 * with y flipped, then rotated. pageCTM builds the same matrix for Matrix-based mapping.
	 */
	public void setMatrixForCanvas(Canvas canvas, int pageNumber, float scale, int rotation) {
		RectF pageBounds = pageMediaBox(pageNumber);
		int pageRotate = pageRotate(pageNumber);
		// Java's % keeps the sign, so page rotate 90 with rotation -180 gives -90, which the next
		// step turns into 270.
		int angle = (pageRotate + rotation) % 360;

		if (angle < 0)
			angle = 360 + angle;
		canvas.rotate(angle);
		canvas.scale(scale, -scale);
		// The corner subtracted depends on the angle; any angle other than 90, 180 or 270 uses
		// left and bottom.
		if (angle == 90) {
			canvas.translate(-pageBounds.left, -pageBounds.top);
		} else if (angle == 180) {
			canvas.translate(-pageBounds.right, -pageBounds.top);
		} else if (angle == 270) {
			canvas.translate(-pageBounds.right, -pageBounds.bottom);
		} else
			canvas.translate(-pageBounds.left, -pageBounds.bottom);
	}

	/**
	 * Builds the Radaee matrix with scale and negated scale; rotation only picks which media box
	 * corner supplies x and y, and with isInMediaBox false both are 0. The matrix itself carries
	 * no rotation.
	 */
	public com.radaee.pdf.Matrix getRadaeeMatrix(int pageNumber, float scale, int rotation, boolean isInMediaBox) {
		float x = 0,
				y = 0;
		if (isInMediaBox) {
            RectF pageBounds = pageMediaBox(pageNumber);
            int pageRotate = pageRotate(pageNumber);
            int angle = (pageRotate + rotation) % 360;

            if (angle < 0)
                angle = 360 + angle;
            if (angle == 90) {
                x = pageBounds.right;
                y = pageBounds.top;
            } else if (angle == 180) {
                x = pageBounds.right;
                y = pageBounds.bottom;
            } else if (angle == 270) {
                x = pageBounds.left;
                y = pageBounds.bottom;
            } else {
                x = pageBounds.left;
                y = pageBounds.top;

            }
        }
        float translatex = -x * scale;
        // Example: isInMediaBox false, scale 1.5, page height 800 gives offsets 0 and 1200.
        float tranlatey = (y + getPageHeight(pageNumber)) * scale;
		com.radaee.pdf.Matrix ctm = new com.radaee.pdf.Matrix(scale, -scale, translatex, tranlatey);
		return ctm;
	}

	/**
	 * Uses the corner-adjusted matrix; the input array is read and the result written into the
	 * second array. Each call creates its own matrix and releases it with Destroy.
	 */
	public RectF transformRectRadaee(RectF rectOnPage, int pageNumber, float scale, int rotation, boolean isMapToPDF) {
		float[] rect_pdf = {rectOnPage.left, rectOnPage.top, rectOnPage.right, rectOnPage.bottom};
		float[] rect_dib = new float[4];
		com.radaee.pdf.Matrix mat = getRadaeeMatrix(pageNumber, scale, rotation, true);
		if (isMapToPDF) {
			Global.ToPDFRect(mat, rect_pdf, rect_dib);
		} else {
			Global.ToDIBRect(mat, rect_pdf, rect_dib);
		}
		mat.Destroy();
		return new RectF(rect_dib[0], rect_dib[1], rect_dib[2], rect_dib[3]);
	}

    /**
     * Same as transformRectRadaee but with isInMediaBox false, so the offsets use only the page
     * height and no media box corner.
     */
    public RectF transformRectMediaboxRadaee(RectF rectOnPage, int pageNumber, float scale, int rotation, boolean isMapToPDF) {
        float[] rect_pdf = {rectOnPage.left, rectOnPage.top, rectOnPage.right, rectOnPage.bottom};
        float[] rect_dib = new float[4];
        com.radaee.pdf.Matrix mat = getRadaeeMatrix(pageNumber, scale, rotation, false);
        if (isMapToPDF) {
            Global.ToPDFRect(mat, rect_pdf, rect_dib);
        } else {
            Global.ToDIBRect(mat, rect_pdf, rect_dib);
        }
        mat.Destroy();
        return new RectF(rect_dib[0], rect_dib[1], rect_dib[2], rect_dib[3]);
    }

	/**
	 * Point version of transformRectRadaee, using the same corner-adjusted matrix and the same
	 * Destroy after use.
	 */
	public PointF transformPointRadaee(PointF pointOnPage, int pageNumber, float scale, int rotation, boolean isMapToPDF) {
		float[] pointInput = {pointOnPage.x, pointOnPage.y};
		float[] pointOutput = new float[2];
		com.radaee.pdf.Matrix mat = getRadaeeMatrix(pageNumber, scale, rotation, true);
		if (isMapToPDF) {
			Global.ToPDFPoint(mat, pointInput, pointOutput);
		} else {
			Global.ToDIBPoint(mat, pointInput, pointOutput);
		}
		mat.Destroy();
		return new PointF(pointOutput[0], pointOutput[1]);
	}

	/**
	 * Forward mapping goes from PDF to view; with isMapToPDFPage the inverse of pageCTM maps back.
	 * mapRect returns the bounding box, so rotated results come back sorted as left < right, top <
	 * bottom.
	 */
	public RectF transformRect(RectF rectOnPage, int pageNumber, float scale, int rotation, boolean isMapToPDFPage) {
		android.graphics.Matrix ctm = pageCTM(pageNumber, scale, rotation);
		RectF result = new RectF();

		if (isMapToPDFPage) {
			android.graphics.Matrix invertCTM = new android.graphics.Matrix();
			ctm.invert(invertCTM);
			invertCTM.mapRect(result, rectOnPage);
		} else
			ctm.mapRect(result, rectOnPage);

		return result;
	}

	public PointF transformPoint(PointF pointOnPage, int pageNumber, float scale, int rotation, boolean isMapToPDFPage) {
		android.graphics.Matrix ctm = pageCTM(pageNumber, scale, rotation);
		PointF result = new PointF();
		float[] pts = {pointOnPage.x, pointOnPage.y};
		if (isMapToPDFPage) {
			android.graphics.Matrix invertCTM = new android.graphics.Matrix();
			ctm.invert(invertCTM);
			invertCTM.mapPoints(pts);
		} else
			ctm.mapPoints(pts);
		result.set(pts[0], pts[1]);
		return result;
	}

	/**
	 * Composes translate, then flip-scale, then rotate with postConcat, so a point is moved by the
	 * media box corner first.
	 */
	public android.graphics.Matrix pageCTM(int pageNumber, float scale, int rotation) {
		android.graphics.Matrix ctm = new android.graphics.Matrix();
		android.graphics.Matrix transCTM = new android.graphics.Matrix();
		android.graphics.Matrix rotateCTM = new android.graphics.Matrix();
		android.graphics.Matrix flipCTM = new android.graphics.Matrix();

		RectF pageBounds = pageMediaBox(pageNumber);
		int pageRotate = pageRotate(pageNumber);
		int angle = (pageRotate + rotation) % 360;
		if (angle < 0)
			angle = 360 + angle;
		if (angle == 90) {
			transCTM.setTranslate(-pageBounds.left, -pageBounds.top);
		} else if (angle == 180) {
			transCTM.setTranslate(-pageBounds.right, -pageBounds.top);
		} else if (angle == 270) {
			transCTM.setTranslate(-pageBounds.right, -pageBounds.bottom);
		} else
			transCTM.setTranslate(-pageBounds.left, -pageBounds.bottom);
		// Example at angle 0 with left 10, bottom 20, scale 2: point (30, 25) becomes (20, 5)
		// after the translate and (40, -10) after the flip.
		flipCTM.postScale(scale, -scale);
		rotateCTM.postRotate(angle);
		ctm.postConcat(transCTM);
		ctm.postConcat(flipCTM);
		ctm.postConcat(rotateCTM);
		return ctm;
	}

	/**
	 * Reads the count from Radaee, so it answers even when xpdfEngine is null.
	 */
	public int getPageCount() {
		addTask("getPageCount");
		int pageCount = radaeeEngine.GetPageCount();
		removeTask();
		return pageCount;
	}

	public CAMTextFlow extractTextFromPage(int pageNo, String separator) {
		addTask("extractTextFromPage");
		CAMTextFlow textObj = xpdfEngine.extractTextFromPage(pageNo, docID, separator);
		removeTask();
		return textObj;
	}

	/**
	 * ObjsStart runs before the character count is read, and the page is closed here whatever the
	 * close flag says.
	 */
	public int getTextLength(int pageNumber) {
		addTask("getTextLength");
		com.radaee.pdf.Page page = getRadaeePage(pageNumber);
		page.ObjsStart();
		int len = page.ObjsGetCharCount();
		page.Close();
		removeTask();
		return len;
	}

	public CAMTextBlock rectTextBlockPage(int pageNo) {
		addTask("rectTextBlockPage");
		CAMTextBlock textBlock = xpdfEngine.rectTextBlockPage(pageNo, docID);
		removeTask();
		return (textBlock);
	}

	public ArrayList<CAMDictionaryObject> annotationsFromPage(int page) {
		addTask("annotationsFromPage");
		ArrayList<CAMDictionaryObject> listAnno = xpdfEngine.annotationsFromPage(docID, page);
		removeTask();
		return listAnno;
	}

	public int pageNumberFromPageRef(CAMIndirectObject pageRef) {
		addTask("pageNumberFromDestName");
		int num = xpdfEngine.pageNumberFromPageRef(docID, pageRef.getNum(), pageRef.getGen());
		removeTask();
		return num;
	}

	public int pageNumberFromDestName(String name) {
		addTask("pageNumberFromDestName");
		int num = xpdfEngine.pageNumberFromDestName(docID, name);
		removeTask();
		return num;
	}

	/**
	 * Renders a view-sized window of the page into a Radaee DIB, copies it into the bitmap at 0,0
	 * and inverts it in night mode. The matrix offsets -startX and cached_height - startY move the
	 * requested window to the DIB origin. Exceptions are printed and swallowed, and the task is
	 * popped on every path.
	 */
	public synchronized void drawPartPage(Bitmap bitmap, int pageIndex, float cached_zoom, float cached_height, int startX, int startY, int view_width, int view_height) {
		addTask("drawPartPage");
		if (bitmap == null) {
			removeTask();
			return;
		}
		try {
			com.radaee.pdf.Page mypage = radaeeEngine.GetPage(pageIndex);

			com.radaee.pdf.Matrix mat = new com.radaee.pdf.Matrix(cached_zoom, 0, 0, -cached_zoom, -startX, cached_height - startY);

			int dib = Global.dibGet(0, view_width, view_height);
			mypage.RenderPrePare(dib);
			mypage.Render(dib, mat);

			bitmap.eraseColor(0xFFFFFF);

			int bmp = Global.lockBitmap(bitmap);
			Global.drawToBmp(bmp, dib, 0, 0);

			if (AppPreferences.INSTANCE.isNightMode()) Global.invertBmp(bmp);
			Global.unlockBitmap(bitmap, bmp);
			mat.Destroy();
			Global.dibFree(dib);

			// With the flag false the page stays open and closeRadaeePage is expected to close it.
			if (com.seldetor.config.Global.CLOSE_RADAEE_PAGE_AFTER_RENDER) {
				mypage.Close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		removeTask();
	}

	/**
	 * Same DIB path as drawPartPage for the full page with offset h, and it always inverts the
	 * result regardless of the night mode preference.
	 */
	public synchronized void drawNightModeFullPage(Bitmap bitmap, int pageIndex, float cached_zoom, float w, float h) {
		addTask("drawNightModeFullPage");
		if (bitmap == null) {
			removeTask();
			return;
		}
		try {
			com.radaee.pdf.Page mypage = radaeeEngine.GetPage(pageIndex);
			com.radaee.pdf.Matrix mat = new com.radaee.pdf.Matrix(cached_zoom, 0, 0, -cached_zoom, 0, h);
			int dib = Global.dibGet(0, (int) w, (int) h);
			mypage.RenderPrePare(dib);
			mypage.Render(dib, mat);
			bitmap.eraseColor(Color.BLACK);

			int bmp = Global.lockBitmap(bitmap);
			Global.drawToBmp(bmp, dib, 0, 0);
			Global.invertBmp(bmp);
			Global.unlockBitmap(bitmap, bmp);
			mat.Destroy();
			Global.dibFree(dib);

			if (com.seldetor.config.Global.CLOSE_RADAEE_PAGE_AFTER_RENDER) {
				mypage.Close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		removeTask();
	}

	/**
	 * Renders straight into the bitmap with RenderToBmp, without a DIB, after clearing it to
	 * white.
	 */
	public synchronized void drawFullPage(Bitmap bitmap, int pageIndex, float cached_zoom, float h) {
		addTask("drawFullPage");
		if (bitmap == null) {
			removeTask();
			return;
		}
		try {
			com.radaee.pdf.Page mypage = radaeeEngine.GetPage(pageIndex);
			com.radaee.pdf.Matrix mat = new com.radaee.pdf.Matrix(cached_zoom, 0, 0, -cached_zoom, 0, h);
			bitmap.eraseColor(Color.WHITE);
			mypage.RenderToBmp(bitmap, mat);
			mat.Destroy();

			if (com.seldetor.config.Global.CLOSE_RADAEE_PAGE_AFTER_RENDER) {
				mypage.Close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		removeTask();
	}

	/**
	 * Full-page render through a DIB of w by h, copied into the locked bitmap without inversion.
	 */
	public synchronized void drawFullPageWithLockBitmap(Bitmap bitmap, int pageIndex, float cached_zoom, int w, int h) {
		addTask("drawFullPageWithLockBitmap");
		if (bitmap == null) {
			removeTask();
			return;
		}
		try {
			com.radaee.pdf.Page mypage = radaeeEngine.GetPage(pageIndex);
			com.radaee.pdf.Matrix mat = new com.radaee.pdf.Matrix(cached_zoom, 0, 0, -cached_zoom, 0, h);
			int dib = Global.dibGet(0, w, h);
			mypage.RenderPrePare(dib);
			mypage.Render(dib, mat);
			bitmap.eraseColor(Color.WHITE);

			int bmp = Global.lockBitmap(bitmap);
			Global.drawToBmp(bmp, dib, 0, 0);
			Global.unlockBitmap(bitmap, bmp);
			mat.Destroy();
			Global.dibFree(dib);

			if (com.seldetor.config.Global.CLOSE_RADAEE_PAGE_AFTER_RENDER) {
				mypage.Close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		removeTask();
	}

	/**
	 * Walks the top-level siblings and converts each through getOutline, dropping nulls; returns
	 * null when there is no root or every item was dropped.
	 */
	public CAMOutline getOutlines() {
		addTask("getOutlines");
		com.radaee.pdf.Document.Outline root = radaeeEngine.GetOutlines();
		if (root != null) {
			ArrayList<CAMOutlineItem> outlines = new ArrayList<>();
			do {
				CAMOutlineItem outline = getOutline(root);
				if (outline != null) {
					outlines.add(outline);
				}
				root = root.GetNext();
			} while (root != null);
			if (outlines.size() > 0) {
				removeTask();
				return new CAMOutline(outlines);
			}
		}
		removeTask();
		return null;
	}

	/**
	 * Recurses depth-first through children, so the depth of the recursion equals the outline's
	 * nesting depth.
	 */
	private CAMOutlineItem getOutline(com.radaee.pdf.Document.Outline currentNode) {
		CAMOutlineItem item = null;
		// A node whose destination is -1 is dropped together with all its children, even ones that
		// have a destination of their own.
		if (currentNode.GetDest() == -1)
			return null;
		ArrayList<CAMOutlineItem> childOutlines = new ArrayList<>();
		com.radaee.pdf.Document.Outline childNode = currentNode.GetChild();
		if (childNode != null) {
			do {
				CAMOutlineItem childItem = getOutline(childNode);
				if (childItem != null)
					childOutlines.add(childItem);
				childNode = childNode.GetNext();
			} while (childNode != null);
		}
		item = new CAMOutlineItem(currentNode.GetTitle(), childOutlines, currentNode.GetDest());
		return item;
	}

    /**
     * Returns the live list, not a copy; changes made by the caller alter what save replays.
     */
    public ArrayList<BaseAnnotation> getListNewAnnotation() {
        return listNewAnnotation;
	}

	public ArrayList<BaseAnnotation> getListDeleteAnnotation() {
		return listDeleteAnnotation;
	}

	public void updateChangeToXfa(String id, CAMDictionaryObject xfaDict, int num, int gen) {
		addTask("updateChangeToXfa");
		xpdfEngine.updateChangeToXfa(docID, id, xfaDict, num, gen);
		removeTask();
	}

    public Bitmap getBitmapFromCache(String key) {
        return bitmapCache.get(key);
    }

    /**
     * Keeps the first bitmap stored under a key; a later call with the same key leaves the old one
     * in place.
     */
    public void addBitmapToCache(Bitmap bitmap, String key) {
        Bitmap b = bitmapCache.get(key);
        if (b == null) {
            bitmapCache.put(key, bitmap);
        }
    }

    public void removeBitmapToCache(String key) {
        if (bitmapCache.get(key) != null) {
            bitmapCache.remove(key);
        }
    }

    /**
     * Called from close, which empties the cache for every instance since the map is static.
     */
    public void clearBitmapCache() {
        bitmapCache.clear();
	}
}
