/*
 * Represents a PDF sound annotation that shows a tinted speaker icon on a page and carries the
 * sound stream as a PDF stream object. A new annotation is built from a page and rect; a loaded
 * one reads its rect, flags and Sound stream from the parsed dictionary. The accessors read
 * channel count and sample rate from that stream's dictionary, with defaults when keys are absent.
 * convertToCAMDictionaryObject writes the annotation back out and creates a stream from the
 * recorded file when none was read. updateApEntry renders the same tinted icon to a temporary PNG
 * and passes it to CAMAPEngine to build the appearance stream.
 */
package com.seldetor.model.annotation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;

import com.seldetor.config.Global;
import com.seldetor.core.engine.CAMAPEngine;
import com.seldetor.core.object.CAMDictionaryObject;
import com.seldetor.core.object.CAMNameObject;
import com.seldetor.core.object.CAMStreamObject;
import com.seldetor.model.BaseAnnotation;
import com.seldetor.model.Document;
import com.seldetor.model.Page;
import com.seldetor.util.DateTimeUtils;
import com.seldetor.util.PDFUtils;
import com.seldetor.util.sound.SoundRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SoundAnnotation extends BaseAnnotation {

    /**
     * Set only from the loaded dictionary's Sound entry; stays null for annotations created with
     * the page-and-rect constructor.
     */
    private CAMStreamObject soundStream;
    /**
     * Sentinel -1 means not yet resolved; getOpacity fills it lazily on first call.
     */
    private float mOpacity = -1;

    public SoundAnnotation(Page page, RectF rect) {
        super(page);
        setAnnotationFlags(28);
        this.annotationType = Type.Sound;
        // Creation time is stamped here, so it is written as CreationDate when the annotation is
        // saved.
        createDate = DateTimeUtils.getLongTime();
        setRect(rect);
        // Color is yellow in both constructors; the loaded dictionary's color is not read.
        setColor(Color.YELLOW);
    }

    public SoundAnnotation(Page page, CAMDictionaryObject annotationDict) {
        super(page, annotationDict);
        String subtype = getSubtype();
        if ("Sound".equals(subtype)) {
            this.annotationType = Type.Sound;
        }

        // Both getters are called only for their side effects on the base class; their return
        // values are discarded.
        getRect();
        getAnnotationFlags();
        int color = Color.YELLOW;
        setColor(color);
        initSoundStream();
    }

    private void initSoundStream() {
        Object object = this.annotationDict.get("Sound");
        // Any non-stream value under Sound is ignored, leaving soundStream null.
        if (object != null && object instanceof CAMStreamObject) {
            this.soundStream = (CAMStreamObject) object;
        }
    }

    public CAMStreamObject getSoundStream() {
        return soundStream;
    }

    public int getSoundStreamNum() {
        // Returns -1 for both number and generation when there is no stream.
        return soundStream != null ? soundStream.getNum() : -1;
    }

    public int getSoundStreamGen() {
        return soundStream != null ? soundStream.getGen() : -1;
    }

    public int getSoundChannel() {
        // Defaults to 2 channels; the C entry wins only when it is stored as an Integer.
        int channel = 2;
        if (soundStream != null
                && soundStream.getDict() != null
                && soundStream.getDict().containsKey("C")) {

            Object object = soundStream.getDict().get("C");
            if (object != null && object instanceof Integer) {
                channel = (int) object;
            }
        }
        return channel;
    }

    public int getSoundSampleRate() {
        // Default rate when the stream has no usable R entry.
        int sampleRate = 41001;
        if (soundStream != null
                && soundStream.getDict() != null
                && soundStream.getDict().containsKey("R")) {

            Object object = soundStream.getDict().get("R");
            if (object != null) {
                if (object instanceof Float) {
                    // A Float rate is truncated, so 22050.7 becomes 22050.
                    float value = (float) object;
                    sampleRate = (int) value;
                } else if (object instanceof Integer) {
                    sampleRate = (int) object;
                }
            }
        }
        return sampleRate;
    }

    public void setOpacity(float opacity) {
        // Storing -1 here makes the next getOpacity call re-read CA from the dictionary.
        mOpacity = opacity;
    }

    public float getOpacity() {
        // Resolved once and then cached; CA is scaled from 0..1 to 0..255, so CA 0.5 gives 127.5,
        // and a missing or empty CA gives full 255.
        if (mOpacity == -1) {
            Object object = annotationDict.get("CA");
            if (object != null) {
                String opacity = annotationDict.get("CA").toString();
                if (!TextUtils.isEmpty(opacity)) {
                    mOpacity = Float.valueOf(opacity) * 0xFF;
                } else {
                    mOpacity = 0xFF;
                }
            } else {
                mOpacity = 0xFF;
            }
        }
        return mOpacity;
    }

    public long getDate() {
        // A nonzero modify date takes priority over the creation date.
        return (getModifyDate() != 0) ? modifyDate : getCreateDate();
    }

    @Override
    public void draw(Document document, int pageNumber, float zoom, Canvas canvas) {
        RectF rect = getRect();
        float tem_x = rect.centerX();
        float tem_y = rect.centerY();
        Paint pFilter = new Paint();
        // Multiplies the icon's channels by the annotation color, so a white icon takes on mColor.
        ColorFilter filter = new LightingColorFilter(mColor, 1);
        pFilter.setColorFilter(filter);
        canvas.save();

        // Dividing by zoom keeps the icon a constant on-screen size; a 48-pixel-high icon at zoom
        // 2 spans 24 page units, 12 above and below the center.
        float _fitSizeH = Global.SOUND.getHeight() / zoom / 2;
        float _fitSizeW = Global.SOUND.getWidth() / zoom / 2;
        RectF rectf = new RectF(tem_x - _fitSizeW, tem_y - _fitSizeH, tem_x + _fitSizeW, tem_y + _fitSizeH);
        canvas.drawBitmap(Global.SOUND, null, rectf, pFilter);

        if (isEdit) {        //annotation 在编辑状态时（表示可以移动和放大缩小），绘制边框
            // The 5-unit margin is not divided by zoom, unlike the stroke width below, so the gap
            // grows on screen as zoom rises.
            RectF rectRound = new RectF(tem_x - _fitSizeW - 5, tem_y - _fitSizeH - 5, tem_x + _fitSizeW + 5, tem_y + _fitSizeH + 5);
            Paint paint = new Paint();
            paint.setStrokeWidth(2 / zoom);
            paint.setStyle(Paint.Style.STROKE);//空心矩形
            paint.setColor(Color.BLUE);
            paint.setPathEffect(new DashPathEffect(new float[]{2, 3, 0}, 0));//虚线 2 3（实线2个像素，虚线3 个像素）
            canvas.drawRect(rectRound, paint);
        }
        canvas.restore();
        //Thread Comment to Correct pos to Draw
        if (commentArray != null && !commentArray.isEmpty()) {
            // Uses the icon rect rather than the annotation rect so the thread icon sits by what
            // is drawn.
            drawThreadCommentIcon(document, pageNumber, zoom, canvas, rectf);
        }
    }

    @Override
    public CAMDictionaryObject convertToCAMDictionaryObject(Document document) {
        CAMDictionaryObject dictionaryObject = new CAMDictionaryObject();
        dictionaryObject.put("Type", new CAMNameObject("Annot"));

        dictionaryObject.put("Subtype", PDFUtils.getSubType(annotationType));
	    // A fresh dictionary is built each time, so only the keys written here are kept.
	    dictionaryObject.put("Rect", PDFUtils.convertRectToPDF(mRect));
        dictionaryObject.put("T", getAccountAnnot());
        // Lock is written only for a nonzero flag value.
        if (flagAnnotation != 0) {
            dictionaryObject.put("Lock", flagAnnotation);
        }

        // date
        if (modifyDate != 0) {
            // the time zone is part of the date string
            dictionaryObject.put("M", DateTimeUtils
                    .reconfigDateString(DateTimeUtils.getStringTime(modifyDate, "yyyyMMddHHmmssZ")));
        }

        // Skipped when createDate is 0.
        if (createDate != 0) {
            dictionaryObject.put("CreationDate", DateTimeUtils
                    .reconfigDateString(DateTimeUtils.getStringTime(createDate, "yyyyMMddHHmmssZ")));
        }

        // Only annotations without a loaded stream get a Sound entry generated from the recorder
        // file.
        if (soundStream == null)
            dictionaryObject.put("Sound", createSoundStream());
        return dictionaryObject;
    }

    /**
     * Describes the recording as mono, 8-bit mu-law at the recorder's sample rate.
     */
    private CAMStreamObject createSoundStream() {
        CAMDictionaryObject dict = new CAMDictionaryObject();
        dict.put("Type", new CAMNameObject("Sound"));
        dict.put("E", new CAMNameObject("muLaw"));
        dict.put("C", 1);
        dict.put("B", 8);
        dict.put("R", SoundRecorder.SAMPLERATE);
        CAMStreamObject soundStream = new CAMStreamObject();
        // The data path must be set before getDataLength, which supplies the Length entry on the
        // next line.
        soundStream.setDataPath(SoundRecorder.getSoundPath(getId()));
        dict.put("Length", soundStream.getDataLength());
        soundStream.setDict(dict);
        return soundStream;
    }

    @Override
    public int getColorBackgroud() {
        return Color.WHITE;
    }

    /**
     * Writes the tinted icon as a PNG named by the current nanosecond time into the temp
     * directory; returns its path, or null if any step throws.
     */
    private String saveTextNoteIconToFile() {
        FileOutputStream fos = null;
        Bitmap resultBitmap;
        try {
            Paint pFilter = new Paint();
            ColorFilter filter = new LightingColorFilter(mColor, 1);
            pFilter.setColorFilter(filter);
            resultBitmap = Bitmap.createBitmap(Global.SOUND.getWidth(), Global.SOUND.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resultBitmap);
            canvas.drawBitmap(Global.SOUND, 0, 0, pFilter);
            String cacheContent = String.valueOf(System.nanoTime());
            File cacheFile = new File(Global.TEMPS_DIR_AP, cacheContent);

            fos = new FileOutputStream(cacheFile);
            resultBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            // The bitmap is recycled only after compression succeeds; the stream is closed in
            // finally on every path.
            resultBitmap.recycle();
            return cacheFile.getPath();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    @Override
    public void updateApEntry(Document doc) {
        float[] rectArray = convertRectToArray();
        // A unique output path per call, so repeated updates do not overwrite each other's files.
        apOutputPath = CAMAPEngine.getPath() + System.nanoTime();
        String iconPath = saveTextNoteIconToFile();
        // This centers the icon in the rect. Note that the halved icon sizes use
        // integer division. For example, width 100 and icon 33 give 50 - 16 = 34.
        float tem_x = mRect.width() / 2;
        float _fitSizeW = Global.SOUND.getWidth() / 2;
        // Offsets are relative to the rect's own origin, not page coordinates.
        int left = (int) (tem_x - _fitSizeW);
        int top = (int) (mRect.height() / 2 - Global.SOUND.getHeight() / 2);
        // A failed icon write or a failed drawSound both clear apOutputPath, leaving no appearance
        // entry.
        if (TextUtils.isEmpty(iconPath)
                || !CAMAPEngine.drawSound(apOutputPath, rectArray, iconPath, left, top, mColor))
            apOutputPath = null;
    }

}
