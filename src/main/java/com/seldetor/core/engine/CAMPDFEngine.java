/*
 * Binds to the native PDF engine. The static block loads the native libraries when the class
 * initialises, and each instance opens one document and keeps the returned handle in docID. Nearly
 * every native method takes a handle as an explicit argument, so callers pass engine.docID, or
 * another document's handle, rather than relying on the instance. Document, page, annotation,
 * stream, form and text operations are declared here.
 */
package com.seldetor.core.engine;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.seldetor.core.object.CAMBaseObject;
import com.seldetor.core.object.CAMDictionaryObject;
import com.seldetor.core.object.CAMIndirectObject;
import com.seldetor.core.object.CAMStreamObject;
import com.seldetor.model.PageManagement;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Hashtable;

public class CAMPDFEngine {
	
	/**
	 * Handle returned by openDoc for the constructor's path; public and writable.
	 */
	public int docID;
	
	static {
		// Libraries load in this fixed order with pdfengine last. An exception thrown here is only
		// printed, and any libraries after the failing call are not loaded.
		try {
			System.loadLibrary("gnustl_shared");
			System.loadLibrary("mp3lame");
			System.loadLibrary("pdfium");
			System.loadLibrary("skia_android");
			System.loadLibrary("render_pdfs");
			System.loadLibrary("pdfengine");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each new instance calls setUpGlobalParams with all-null arguments before openDoc, so this
	 * setup always precedes opening the file.
	 */
	private CAMPDFEngine(String path) {
		setUpGlobalParams(null, null, null, null);
		docID = openDoc(path);
	}
	
	/**
	 * Creates a new engine, and so opens the document again, on every call; nothing is cached per
	 * path.
	 */
	public static CAMPDFEngine getEngine(String path) {
		return new CAMPDFEngine(path);
	}
	
    public native void setUpGlobalParams(String defaultFontImage,
            String defaultFontCJK, String[] fontPath, String[] colorProfile);
	//Document
	public native int openDoc(String path);
	public native int closeDoc(int docID);
    public native void cleanOpeningDocs();
    public native boolean tryToUnlockWithPassword(int docID, String currentPassword, String newPassword);
    public native boolean isValidPDFFile(int docID);
    public native boolean isLocked(int docID);
    public native void writePDFFile(int docID, String path);
    public native CAMOutline loadOutline(int docID);
  
    //Pages
    public native int pageCount(int docID);
    //Page Manipulation
    public native 	void reloadDocument(int docID);
    public native 	void pushPagesFrom(int docID, int albumRef, int numPage);
    public native boolean extractPages(int docID, int[] indices, String outPutPath);
    public native void deletePage(int docID, int numPage);
    public native void rotatePageAtIndex(int docID, int pageIndex, int angle);
    public native int insertPagesFromPDFFileAtPath(int docID, String filePath, int insertIndex);
    public native Matrix pageCTM(int docID, int page, float zoom, int rotate);
    public native void updatePagesArray(int docID, PageManagement[] array, int n);
    /**
     * Maps a PDF object reference, given as object number and generation, to a page number.
     */
    public native int pageNumberFromPageRef(int docID,int object_num,int gen);
    public native RectF pageMediaBox(int docID, int pageIndex);
    public native int pageRotate(int docID, int pageIndex);
  
    //Annotation
    public native int addAnnot(int docID, int page, CAMDictionaryObject annotDict, String withAppearance);
 
    public native void addStream(int docID);
    public native void addStreamByteBuffer(int docID, ByteBuffer data, int dataLength, int object_num, Hashtable<?, ?> attr);
    public native void addStreamCAMStreamObject(int docID, CAMStreamObject stream);
  
    public native void updateOutline(int docID, CAMOutline dstOutline, int dstPage);
    public native int pageNumberFromDestName(int docID, String destName);
    public native void removeAnnotInPage(int docID, int index, int numPage, int parentObjectNumber);
    public native void updateChange(int docID, int numPage, int index, int parentObjectNumber, CAMDictionaryObject annotDict, String updateValue, boolean soundFile);
    public native Bitmap extractImageDataFromAppearanceStream(int docID, int object_num, int w, int h, float desired_fontSize, double[] widgetMatrix);
    public native CAMDictionaryObject getAcroFormDict(int docID);
    public native void updateChangeToAcroForm(int docID, CAMDictionaryObject acroForm);
    public native void updateChangeToXfa(int docID, String location, CAMDictionaryObject xfa, int xfaObjectNumber, int dstPageno);
    public native void saveAsPDFFile(int docID, String path);
    public native byte[] fetchStreamData(int docID, int object_num, int desired_length); //Get stream data from (object__num)
    public native Object fetchObject(int docID, int object_num, int gen_num, boolean type);
    public native boolean flatten(int docID, String src, String dst);
    public native int convertSoundToMp3(String soundPath, int flag, int space);

  
    public native CAMBaseObject getCatalog(int docID); //Obj return
    public native void updateWidgetAp(int docID, int object_num, int attrs_index, String update_value);
  
    public native ArrayList<CAMDictionaryObject> annotationsFromPage(int docID, int pageIndex);
    public native int documentXRefEntryLength(int dstID);
  
  
	/**
	 * Takes the page number first and the handle second, the reverse of most methods above;
	 * swapping the two ints still compiles.
	 */
	public native CAMTextFlow extractTextFromPage(int pageNo, int docId, String searchStr);
	public native CAMTextBlock rectTextBlockPage(int pageNo, int docId);
	public native CAMIndirectObject lookupPageRef(int docId, int pageIndex);
	/**
	 * Neither this nor extractSoundStream takes a document handle, only page and object arguments.
	 */
	public native String getDocumentScript(int pageNo);
	public native void extractSoundStream(int pageNo, int charIndex, int sound_object_num, String desFilePath);
}
