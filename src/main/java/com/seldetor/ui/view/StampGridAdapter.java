/*
 * Renders each rubber-stamp type into its own bitmap preview for a grid and passes a tapped cell's
 * stamp to one registered listener. getView sizes a bitmap from FactoryRubberStamp.getPointStamp
 * and starts a thread that posts the drawing back to the UI thread. There, draw calls
 * initColorStamp and then one of three renderers chosen by shape: a rounded box with one centred
 * word, a left-pointing tag with right-aligned text, or a rounded box with a title line and a
 * second author or date line. initColorStamp and the renderers share colours, text, font sizes,
 * border width, alignment and shape through instance fields, so each renderer reads whatever the
 * latest initColorStamp call stored. Font sizes are fitted to the target rectangle by scaling a
 * text measurement taken at 8 px.
 */
package com.seldetor.ui.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.seldetor.model.annotation.FactoryRubberStamp;
import com.seldetor.util.AppPreferences;
import com.seldetor.util.DateTimeUtils;
import com.seldetor.util.GraphicUtils;
import com.seldetor.util.PDFUtils;
import com.mbr.camellia.R;

import java.util.List;

/**
 * Each grid cell is an ImageView whose bitmap is drawn here, not loaded from resources.
 */
public class StampGridAdapter extends ArrayAdapter<FactoryRubberStamp.Stamp> {

    /**
     * The Activity supplies both the layout inflater and runOnUiThread for the posted drawing.
     */
    private Activity mContext;
    private List<FactoryRubberStamp.Stamp> listStamp;

    /**
     * Colour strings are passed to PDFUtils.convertToColorInt, and mBgColor also gates the
     * gradient fill, which is skipped when it is null or empty.
     */
    private String mTextColor;
    private String mTextName;
    private String mBgColor;
    private String mTextAuthorDate;
    /**
     * Sizes are whole pixels, truncated from the fitted float sizes; mTextSizeAuthor is set only
     * by the Dynamic stamps and is read only by drawDynamicStamp.
     */
    private int mTextSize;
    private int mTextSizeAuthor;

    /**
     * Stroke width before scaling by the draw scale factor; initColorStamp resets it to 2 on every
     * call.
     */
    private float mWithBorder = 2;

    /**
     * Applied to the text paint, so CENTER, RIGHT or LEFT positions the text relative to the whole
     * horizontal path it is drawn on.
     */
    private Paint.Align textAlign = Paint.Align.CENTER;


    public StampGridAdapter(Activity context, List<FactoryRubberStamp.Stamp> listStamp) {
        super(context, R.layout.drawer_stamp_item, listStamp);
        mContext = context;
        this.listStamp = listStamp;
    }

    /**
     * Picks which renderer draw uses; every stamp that initColorStamp matches sets exactly one of
     * these.
     */
    enum TypeStamp {Square, Triangle, Dynamic}

    /**
     * Stays null until initColorStamp matches a stamp, and an unmatched stamp leaves the previous
     * value in place.
     */
    private TypeStamp typeStamp;

    /**
     * Cached in the row's tag so a recycled row skips findViewById.
     */
    static class ViewHolder {
        ImageView imageStamp;
    }

    /**
     * Holds at most one listener; when it is null, taps are ignored.
     */
    private onItemClickStamp onClickListener;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View rowView = convertView;
        // A null convertView means a fresh row must be inflated and tagged; otherwise the recycled
        // row's holder is reused.
        if (rowView == null) {
            LayoutInflater inflater = mContext.getLayoutInflater();
            rowView = inflater.inflate(R.layout.drawer_stamp_item, parent, false);
            holder = new ViewHolder();
            holder.imageStamp = (ImageView) rowView.findViewById(R.id.stamp_item);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        // The same list was handed to the superclass, so positions match what ArrayAdapter reports
        // as its items.
        final FactoryRubberStamp.Stamp stamp = listStamp.get(position);
        final PointF point = FactoryRubberStamp.getPointStamp(stamp);
        // The minimum size keeps the cell as large as the stamp bitmap, truncated to whole pixels.
        holder.imageStamp.setMinimumWidth((int) point.x);
        holder.imageStamp.setMinimumHeight((int) point.y);

        // A new bitmap is allocated on every call, including for recycled rows;
        // Bitmap.createBitmap throws if either truncated dimension is zero or less.
        final Bitmap bitmap = Bitmap.createBitmap((int) point.x, (int) point.y, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);


        // The rectangle spans the whole bitmap, so half of each border stroke, which is centred on
        // the edge, falls outside the bitmap and is clipped.
        final RectF rectf = new RectF(0, 0, (float) point.x, (float) point.y);
        final ViewHolder holderCopy = holder;
        // The started thread only posts a Runnable, so drawing and setImageBitmap run on the UI
        // thread after getView has already returned; until then a recycled row keeps its old
        // image.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Page index 0 and scale 1.0 leave the border at its unscaled width, for
                        // example 2 px for square stamps.
                        draw(stamp, 0, 1.0f, canvas, rectf);
                        holderCopy.imageStamp.setImageBitmap(bitmap);
                    }
                });
            }
        }).start();
        // The listener is replaced on every bind so that a recycled row reports the stamp of its
        // current position, not the one it showed before.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onClickListener != null) {
                    onClickListener.onItemClick(stamp);
                }
            }
        });


        return rowView;
    }

    /**
     * Callback that receives the stamp of the tapped cell.
     */
    public interface onItemClickStamp {
        public void onItemClick(FactoryRubberStamp.Stamp stamp);
    }

    /**
     * Replaces any earlier listener; passing null turns taps off.
     */
    public void onItemClickStampAction(onItemClickStamp onClick) {
        this.onClickListener = onClick;
    }


    public float getWithBorder() {
        return mWithBorder;
    }

    public void setWithBorder(float mWithBorder) {
        this.mWithBorder = mWithBorder;
    }


    public String getTextName() {
        return mTextName;
    }

    public void setTextName(String textName) {
        mTextName = textName;
    }

    public String getTextAuthorDate() {
        return mTextAuthorDate;
    }

    public void setTextAuthorDate(String mTextAuthorDate) {
        this.mTextAuthorDate = mTextAuthorDate;
    }

    public int getTextSize() {
        return mTextSize;
    }

    public void setTextSize(int textSize) {
        mTextSize = textSize;
    }

    public int getTextSizeAuthor() {
        return mTextSizeAuthor;
    }

    public void setTextSizeAuthor(int textSizeAuthor) {
        this.mTextSizeAuthor = textSizeAuthor;
    }

    public Paint.Align getTextAlign() {
        return textAlign;
    }


    public void setTextAlign(Paint.Align textAlign) {
        this.textAlign = textAlign;
    }


    /**
     * Stores the colours, label, font size, alignment, border width and shape for one stamp, with
     * font sizes fitted to pdfRect, so it must run before any renderer. Square stamps share one
     * layout and differ only in colour and label.
     */
    public void initColorStamp(RectF pdfRect, FactoryRubberStamp.Stamp mCurrentStamp) {
        setWithBorder(2);
        // The default branch changes nothing but the border width, so the other fields keep the
        // values from the previous stamp.
        switch (mCurrentStamp) {

            case SBApproved:
                typeStamp = TypeStamp.Square;

                mTextColor = GraphicUtils.group_color_green;
                mBgColor = GraphicUtils.group_color_green_bg;


                setTextName("APPROVED");
                setTextSize(getFontSize(pdfRect, mCurrentStamp));
                setTextAlign(Paint.Align.CENTER);

                break;
            case SBNotApproved:
                typeStamp = TypeStamp.Square;
                mTextColor = GraphicUtils.group_color_red;
                mBgColor = GraphicUtils.group_color_red_bg;


                setTextName("NOT APPROVED");
                setTextSize(getFontSize(pdfRect, mCurrentStamp));
                setTextAlign(Paint.Align.CENTER);

                break;
            case SBDraft:
                typeStamp = TypeStamp.Square;

                mTextColor = GraphicUtils.group_color_blue;
                mBgColor = GraphicUtils.group_color_blue_bg;


                setTextName("DRAFT");
                setTextSize(getFontSize(pdfRect, mCurrentStamp));
                setTextAlign(Paint.Align.CENTER);
                break;
            case SBFinal:
                typeStamp = TypeStamp.Square;

                mTextColor = GraphicUtils.group_color_green;
                mBgColor = GraphicUtils.group_color_green_bg;


                setTextName("FINAL");
                setTextSize(getFontSize(pdfRect, mCurrentStamp));
                setTextAlign(Paint.Align.CENTER);
                break;

            case SBCompleted:
                typeStamp = TypeStamp.Square;

                mTextColor = GraphicUtils.group_color_green;
                mBgColor = GraphicUtils.group_color_green_bg;


                setTextName("COMPLETED");
                setTextSize(getFontSize(pdfRect, mCurrentStamp));
                setTextAlign(Paint.Align.CENTER);
                break;
            case SBConfidential:
                typeStamp = TypeStamp.Square;

                mTextColor = GraphicUtils.group_color_blue;
                mBgColor = GraphicUtils.group_color_blue_bg;


                setTextName("CONFIDENTIAL");
                setTextSize(getFontSize(pdfRect, mCurrentStamp));
                setTextAlign(Paint.Align.CENTER);
                break;
            case SBForPublicRelease:
                typeStamp = TypeStamp.Square;

                mTextColor = GraphicUtils.group_color_blue;
                mBgColor = GraphicUtils.group_color_blue_bg;


                setTextName("FOR PUBLIC RELEASE");
                setTextSize(getFontSize(pdfRect, mCurrentStamp));
                setTextAlign(Paint.Align.CENTER);
                break;
            case SBNotForPublicRelease:
                typeStamp = TypeStamp.Square;

                mTextColor = GraphicUtils.group_color_blue;
                mBgColor = GraphicUtils.group_color_blue_bg;


                setTextName("NOT FOR PUBLIC RELEASE");
                setTextSize(getFontSize(pdfRect, mCurrentStamp));
                setTextAlign(Paint.Align.CENTER);
                break;
            case SBVoid:
                typeStamp = TypeStamp.Square;

                mTextColor = GraphicUtils.group_color_red;
                mBgColor = GraphicUtils.group_color_red_bg;


                setTextName("VOID");
                setTextSize(getFontSize(pdfRect, mCurrentStamp));
                setTextAlign(Paint.Align.CENTER);
                break;
            case SBForComment:
                typeStamp = TypeStamp.Square;

                mTextColor = GraphicUtils.group_color_blue;
                mBgColor = GraphicUtils.group_color_blue_bg;


                setTextName("FOR COMMENT");
                setTextSize(getFontSize(pdfRect, mCurrentStamp));
                setTextAlign(Paint.Align.CENTER);
                break;
            case SBPreliminaryResults:
                typeStamp = TypeStamp.Square;

                mTextColor = GraphicUtils.group_color_blue;
                mBgColor = GraphicUtils.group_color_blue_bg;


                setTextName("PRELIMINARY RESULTS");
                setTextSize(getFontSize(pdfRect, mCurrentStamp));
                setTextAlign(Paint.Align.CENTER);
                break;
            case SBInformationOnly:
                typeStamp = TypeStamp.Square;

                mTextColor = GraphicUtils.group_color_blue;
                mBgColor = GraphicUtils.group_color_blue_bg;


                setTextName("INFORMATION ONLY");
                setTextSize(getFontSize(pdfRect, mCurrentStamp));
                setTextAlign(Paint.Align.CENTER);
                break;
            case SHWitness:
                // The three tag-shaped stamps use right-aligned text and a thinner border.
                typeStamp = TypeStamp.Triangle;

                mTextColor = "d5b142";
                mBgColor = GraphicUtils.sh_group_color_yellow_bg;

                // With Align.RIGHT the text ends at the tag's right edge, so the trailing spaces
                // act as a right margin.
                setTextName("WITNESS  ");
                // The border width is a field, reset to 2 before the switch; the three triangle
                // stamps then set it to 1.
                setWithBorder(1);
                setTextSize(getFontSize(pdfRect, mCurrentStamp));
                setTextAlign(Paint.Align.RIGHT);
                break;
            case SHInitialHere:
                typeStamp = TypeStamp.Triangle;

                mTextColor = "403281";
                mBgColor = GraphicUtils.sh_group_color_red_pale_bg;

                setTextName("INITIAL HERE  ");
                setWithBorder(1);
                setTextSize(getFontSize(pdfRect, mCurrentStamp));
                setTextAlign(Paint.Align.RIGHT);
                break;
            case SHSignHere:
                typeStamp = TypeStamp.Triangle;

                mTextColor = "851311";
                mBgColor = GraphicUtils.sh_group_color_purple_bg;

                setTextName("SIGN HERE  ");
                setWithBorder(1);
                setTextSize(getFontSize(pdfRect, mCurrentStamp));
                setTextAlign(Paint.Align.RIGHT);
                break;
            case DRevised:
                typeStamp = TypeStamp.Dynamic;

                mTextColor = GraphicUtils.group_color_blue;
                mBgColor = GraphicUtils.group_color_blue_bg;

                // Leading spaces in both lines act as a left margin, because Dynamic stamps align
                // text LEFT from the box's left edge.
                setTextName(" REVISED");
                // The timestamp is read each time initColorStamp runs, so every redraw shows the
                // current time; DRevised's second line is only the date, while DReceived,
                // DReviewed and DApproved show the author and the date.
                setTextAuthorDate("   " + DateTimeUtils.getStringTime(System.currentTimeMillis(), DateTimeUtils.formatDateStamp));
                // The overload with a boolean fits the title into half the height, and the
                // two-argument overload fits the smaller second line.
                setTextSize(getFontSizeDynamic(pdfRect, mCurrentStamp, true));
                setTextSizeAuthor(getFontSizeDynamic(pdfRect, mCurrentStamp));
                setTextAlign(Paint.Align.LEFT);
                break;
            case DReceived:
                typeStamp = TypeStamp.Dynamic;

                mTextColor = GraphicUtils.group_color_blue;
                mBgColor = GraphicUtils.group_color_blue_bg;

                setTextName(" RECEIVED");
                setTextAuthorDate("  By " + AppPreferences.INSTANCE.getAnnotationAuthor() + " at " + DateTimeUtils.getStringTime(System.currentTimeMillis(), DateTimeUtils.formatDateStamp));
                setTextSize(getFontSizeDynamic(pdfRect, mCurrentStamp, true));
                setTextSizeAuthor(getFontSizeDynamic(pdfRect, mCurrentStamp));
                setTextAlign(Paint.Align.LEFT);
                break;
            case DConfidential:
                typeStamp = TypeStamp.Dynamic;

                mTextColor = GraphicUtils.group_color_red;
                mBgColor = GraphicUtils.group_color_red_bg;

                setTextName(" CONFIDENTIAL");
                // DConfidential's second line is the author alone, with no date.
                setTextAuthorDate(" " + AppPreferences.INSTANCE.getAnnotationAuthor());
                setTextSize(getFontSizeDynamic(pdfRect, mCurrentStamp, true));
                setTextSizeAuthor(getFontSizeDynamic(pdfRect, mCurrentStamp));
                setTextAlign(Paint.Align.LEFT);
                break;
            case DReviewed:
                typeStamp = TypeStamp.Dynamic;

                mTextColor = GraphicUtils.group_color_blue;
                mBgColor = GraphicUtils.group_color_blue_bg;

                setTextName(" REVIEWED");
                setTextAuthorDate("  By " + AppPreferences.INSTANCE.getAnnotationAuthor() + " at " + DateTimeUtils.getStringTime(System.currentTimeMillis(), DateTimeUtils.formatDateStamp));
                setTextSize(getFontSizeDynamic(pdfRect, mCurrentStamp, true));
                setTextSizeAuthor(getFontSizeDynamic(pdfRect, mCurrentStamp));
                setTextAlign(Paint.Align.LEFT);
                break;
            case DApproved:
                typeStamp = TypeStamp.Dynamic;

                mTextColor = GraphicUtils.group_color_green;
                mBgColor = GraphicUtils.group_color_green_bg;

                setTextName(" APPROVED");
                setTextAuthorDate("  By " + AppPreferences.INSTANCE.getAnnotationAuthor() + " at " + DateTimeUtils.getStringTime(System.currentTimeMillis(), DateTimeUtils.formatDateStamp));
                setTextSize(getFontSizeDynamic(pdfRect, mCurrentStamp, true));
                setTextSizeAuthor(getFontSizeDynamic(pdfRect, mCurrentStamp));
                setTextAlign(Paint.Align.LEFT);
                break;
            default:
                break;
        }

    }

    /**
     * Only mCurrentSubject, mScaleFactor, mCanvas and pdfRect are read. If no stamp has been
     * matched yet, typeStamp is null and the switch throws NullPointerException.
     */
    public void draw(FactoryRubberStamp.Stamp mCurrentSubject, int mPageIndex, float mScaleFactor, Canvas mCanvas, RectF pdfRect) {
        // Fields must be refreshed first, because each renderer reads them rather than taking them
        // as parameters.
        initColorStamp(pdfRect, mCurrentSubject);

        switch (typeStamp) {
            case Square:
                drawStandardStamp(mCurrentSubject, mCanvas, mScaleFactor, pdfRect);
                break;
            case Triangle:
                drawSignHereStamp(mCurrentSubject, mCanvas, mScaleFactor, pdfRect);
                break;
            case Dynamic:
                drawDynamicStamp(mCurrentSubject, mCanvas, mScaleFactor, pdfRect);
                break;
            default:
                break;
        }

    }

    /**
     * Draws the rounded box, then the label centred horizontally on a line through the box's
     * vertical centre.
     */
    private void drawStandardStamp(FactoryRubberStamp.Stamp
                                           mCurrentStamp, Canvas mCanvas, float mScaleFactor, RectF pdfRect) {

        float actualCenterY = (pdfRect.top + pdfRect.bottom) / 2.0f;
        // save and restore bracket the drawing, although these steps change no matrix or clip.
        mCanvas.save();

        drawRoundRectStamp(pdfRect, mCanvas, mScaleFactor);

        Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);


        paintText.setStyle(Paint.Style.FILL);
        paintText.setTextAlign(getTextAlign());
        paintText.setColor(PDFUtils.convertToColorInt(mTextColor));
        paintText.setTypeface(Typeface.DEFAULT_BOLD);

        // The path runs from the left edge to the right edge, so CENTER alignment centres the text
        // across the full width.
        Path path = new Path();
        path.moveTo((float) pdfRect.left, (float) actualCenterY);
        path.lineTo((float) pdfRect.right, (float) actualCenterY);
        paintText.setTextSize(getTextSize());

        // The height is measured on the stamp's name from getNameStamp at the chosen size, not on
        // the drawn string.
        int heightText = getHeightText(getTextSize(), mCurrentStamp, false);

        // A positive vOffset moves the baseline below the line by half the text height, which
        // centres the glyphs on it; for example, a height of 28 gives 14 (integer division).
        mCanvas.drawTextOnPath(getTextName(), path, 0, heightText / 2, paintText);
        mCanvas.restore();

    }

    /**
     * Draws a tag pointing left, with a fill, a border and right-aligned label text.
     */
    private void drawSignHereStamp(FactoryRubberStamp.Stamp
                                           mCurrentStamp, Canvas mCanvas, float mScaleFactor, RectF pdfRect) {
        // For a 200 x 50 rect at the origin, the five points are (0,25), (40,0), (200,0), (200,50)
        // and (40,50), so the point takes one fifth of the width.
        PointF pf0 = new PointF((float) pdfRect.left, (float) (pdfRect.top + pdfRect.bottom) / 2);
        PointF pf1 = new PointF((float) (pdfRect.left + pdfRect.width() / 5), (float) pdfRect.top);
        PointF pf2 = new PointF((float) pdfRect.right, (float) pdfRect.top);
        PointF pf3 = new PointF((float) pdfRect.right, (float) pdfRect.bottom);
        PointF pf4 = new PointF((float) (pdfRect.left + pdfRect.width() / 5), (float) pdfRect.bottom);

        mCanvas.save();
        // construct a path
        Path path = new Path();
        path.moveTo(pf0.x, pf0.y);
        path.lineTo(pf1.x, pf1.y);
        path.lineTo(pf2.x, pf2.y);
        path.lineTo(pf3.x, pf3.y);
        path.lineTo(pf4.x, pf4.y);
        path.close();

        Paint paint = new Paint();
        // Here the fill is drawn before the border, so the border stays fully visible on top of
        // it.
        if (mBgColor != null && !TextUtils.isEmpty(mBgColor)) {
            // The horizontal gradient runs from white at the left edge to the background colour at
            // the right and clamps beyond them.
            Shader shader = new LinearGradient(pdfRect.left, (pdfRect.top + pdfRect.bottom) / 2, pdfRect.right, (pdfRect.top + pdfRect.bottom) / 2, Color.WHITE, PDFUtils.convertToColorInt(mBgColor), Shader.TileMode.CLAMP);
            paint.setShader(shader);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(PDFUtils.convertToColorInt(mBgColor));
            mCanvas.drawPath(path, paint);
        }

        // The same Paint is reused for the stroke and still carries the shader set for the fill.
        paint.setStyle(Paint.Style.STROKE);
        // The triangle stamps set the border to 1, so at scale 1 this is a 1 px line.
        paint.setStrokeWidth(getWithBorder() * mScaleFactor);
        paint.setAntiAlias(true);
        paint.setColor(PDFUtils.convertToColorInt(mTextColor));
        mCanvas.drawPath(path, paint);


        Path pathText = new Path();
        pathText.moveTo((float) pdfRect.left, (float) (pdfRect.top + pdfRect.bottom) / 2);
        pathText.lineTo((float) pdfRect.right, (float) (pdfRect.top + pdfRect.bottom) / 2);


        Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.LINEAR_TEXT_FLAG);
        paintText.setStyle(Paint.Style.FILL);
        paintText.setTextSize(getTextSize());
        paintText.setTextAlign(getTextAlign());
        // The label is always drawn black, while the border uses mTextColor.
        paintText.setColor(PDFUtils.convertToColorInt("000000"));
        int heightText = getHeightText(getTextSize(), mCurrentStamp, false);
        paintText.setTypeface(Typeface.DEFAULT_BOLD);
        mCanvas.drawTextOnPath(getTextName(), pathText, 0, heightText / 2, paintText);
        mCanvas.restore();
    }

    /**
     * Draws the rounded box and two text lines whose order depends on the stamp: the second line
     * above the title, or for DConfidential, below it.
     */
    private void drawDynamicStamp(FactoryRubberStamp.Stamp
                                          mCurrentStamp, Canvas mCanvas, float mScaleFactor, RectF pdfRect) {
        float actualCenterY = (pdfRect.top + pdfRect.bottom) / 2.0f;
        mCanvas.save();

        drawRoundRectStamp(pdfRect, mCanvas, mScaleFactor);

        Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);


        paintText.setStyle(Paint.Style.FILL);
        paintText.setTextAlign(getTextAlign());
        paintText.setColor(PDFUtils.convertToColorInt(mTextColor));
        paintText.setTypeface(Typeface.DEFAULT_BOLD);
        Path path = new Path();
        // These four stamps put the author or date line in the upper half and the title in the
        // lower half.
        if (mCurrentStamp.equals(FactoryRubberStamp.Stamp.DApproved) || mCurrentStamp.equals(FactoryRubberStamp.Stamp.DReviewed) || mCurrentStamp.equals(FactoryRubberStamp.Stamp.DReceived) || mCurrentStamp.equals(FactoryRubberStamp.Stamp.DRevised)) {

            Path pathAuthor = new Path();
            // Halfway between the top and the centre; with top 0 and bottom 50 the centre is 25
            // and this line sits at 12.5.
            float middle = (pdfRect.top + actualCenterY) / 2;
            pathAuthor.moveTo((float) pdfRect.left, (float) middle);
            pathAuthor.lineTo((float) pdfRect.right, (float) middle);
            paintText.setTextSize(getTextSizeAuthor());

            int heightText = getHeightText(getTextSizeAuthor(), mCurrentStamp, true);

            mCanvas.drawTextOnPath(getTextAuthorDate(), pathAuthor, 0, heightText / 2, paintText);


            // The midpoint of the lower half, raised by 5 px; with top 0 and bottom 50 this gives
            // (50 + 25 - 10) / 2 = 32.5.
            middle = (pdfRect.bottom + actualCenterY - 10) / 2;

            path.moveTo((float) pdfRect.left, (float) middle);
            path.lineTo((float) pdfRect.right, (float) middle);

        } else if (mCurrentStamp.equals(FactoryRubberStamp.Stamp.DConfidential)) {
            // DConfidential reverses the layout: the author goes in the lower half and the title
            // in the upper half.
            Path pathAuthor = new Path();
            // With top 0 and bottom 50 this is (50 + 25) / 2 = 37.5, and the title below gets (0 +
            // 25) / 2 = 12.5.
            float middle = (pdfRect.bottom + actualCenterY) / 2;
            pathAuthor.moveTo((float) pdfRect.left, (float) middle);
            pathAuthor.lineTo((float) pdfRect.right, (float) middle);
            paintText.setTextSize(getTextSizeAuthor());
            int heightText = getHeightText(getTextSizeAuthor(), mCurrentStamp, true);
            mCanvas.drawTextOnPath(getTextAuthorDate(), pathAuthor, 0, heightText / 2, paintText);


            middle = (pdfRect.top + actualCenterY) / 2;

            path.moveTo((float) pdfRect.left, (float) middle);
            path.lineTo((float) pdfRect.right, (float) middle);

        }
        // The same Paint is resized from the second-line size back to the title size before the
        // title is drawn.
        paintText.setTextSize(getTextSize());

        // The lines are measured on the stamp's name either way, but only the second line's
        // measurement uses the DRevised regular typeface.
        int heightText = getHeightText(getTextSize(), mCurrentStamp, false);

        // The path gets a segment only in the two branches above; those branches cover all five
        // stamps that initColorStamp marks Dynamic.
        mCanvas.drawTextOnPath(getTextName(), path, 0, heightText / 2, paintText);
        mCanvas.restore();
    }

    /**
     * Strokes the rounded border in mTextColor, then fills inside it with the gradient when a
     * background colour is set.
     */
    private void drawRoundRectStamp(RectF pdfRect, Canvas mCanvas, float mScaleFactor) {

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getWithBorder() * mScaleFactor);
        paint.setAntiAlias(true);
        paint.setColor(PDFUtils.convertToColorInt(mTextColor));
        // The radius is a fixed 8 px and is not multiplied by the scale factor.
        mCanvas.drawRoundRect(pdfRect, 8, 8, paint);

        if (mBgColor != null && !TextUtils.isEmpty(mBgColor)) {
            // The inset is half the scaled stroke minus one pixel; a 2 px border at scale 1 gives
            // 0, so the fill covers the whole rect and is painted over the inner half of the
            // stroke already drawn.
            float offset = getWithBorder() / 2 * mScaleFactor - 1;
            RectF rectFill = new RectF(pdfRect.left + offset, (float) pdfRect.top + offset, pdfRect.right - offset, pdfRect.bottom - offset);
            Shader shader = new LinearGradient(rectFill.left, (rectFill.top + rectFill.bottom) / 2, rectFill.right, (rectFill.top + rectFill.bottom) / 2, Color.WHITE, PDFUtils.convertToColorInt(mBgColor), Shader.TileMode.CLAMP);
            paint.setShader(shader);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(PDFUtils.convertToColorInt(mBgColor));
            // The radius of 7 is one less than the border's 8.
            mCanvas.drawRoundRect(rectFill, 7, 7, paint);
        }
    }


    /**
     * Fits the stamp's name into the rect and returns a whole-pixel size. It measures the name at
     * 8 px, then scales 8 by whichever of the width and height ratios is smaller.
     */
    private int getFontSize(RectF pdfRect, FactoryRubberStamp.Stamp mCurrentStamp) {

        float fontSize = 8.0f;
        float maxWidthSquareStamp = pdfRect.width();
        float maxHeightStampNotApproved = pdfRect.height();

        // Tag stamps only have the part right of the point for text, so their width budget is four
        // fifths of the rect.
        if (mCurrentStamp.equals(FactoryRubberStamp.Stamp.SHInitialHere) || mCurrentStamp.equals(FactoryRubberStamp.Stamp.SHSignHere) || mCurrentStamp.equals(FactoryRubberStamp.Stamp.SHWitness)) {
            maxWidthSquareStamp = pdfRect.width() * 4 / 5;

        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.LINEAR_TEXT_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(fontSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        Rect textBounds = new Rect();

        // The name from FactoryRubberStamp.getNameStamp is measured, not the label set by
        // initColorStamp, so its bounds drive the fit.
        paint.getTextBounds(FactoryRubberStamp.getNameStamp(mCurrentStamp), 0, FactoryRubberStamp.getNameStamp(mCurrentStamp).length(),
                textBounds);

        // Both budgets subtract one eighth of the height as padding. For example, a 200 x 50 rect
        // with 40 x 6 bounds gives scaleX = 193.75 / 40 = 4.84 and scaleY = 43.75 / 6 = 7.29.
        float scaleX = (maxWidthSquareStamp - pdfRect.height() / 8) / textBounds.width();
        float scaleY = (maxHeightStampNotApproved - pdfRect.height() / 8) / textBounds.height();
        // The smaller ratio wins, so the text fits both ways; in the example that is 8 x 4.84 =
        // 38.75.
        if (scaleY < scaleX) {
            fontSize = fontSize * scaleY;
        } else {
            fontSize = fontSize * scaleX;

        }

        // The cast truncates, so 38.75 becomes 38; for a tag stamp in the same rect the width
        // budget of 160 gives 30.
        return (int) fontSize;

    }

    /**
     * Fits a Dynamic stamp's title into half the height with 1/8-height padding. For a 200 x 50
     * rect with 40 x 6 bounds, scaleY = (25 - 6.25) / 6 = 3.125 beats scaleX = 4.84, so the result
     * is 25.
     */
    private int getFontSizeDynamic(RectF pdfRect, FactoryRubberStamp.Stamp mCurrentStamp, boolean mProportion) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.LINEAR_TEXT_FLAG);
        paint.setStyle(Paint.Style.FILL);

        float fontSize = 8.0f;
        float maxWidth = pdfRect.width();
        // Half the height is budgeted because the title shares the box with a second line.
        float maxHeightStampNotApproved = pdfRect.height() / 2;

        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(fontSize);
        Rect textBounds = new Rect();

        paint.getTextBounds(FactoryRubberStamp.getNameStamp(mCurrentStamp), 0, FactoryRubberStamp.getNameStamp(mCurrentStamp).length(),
                textBounds);

        // Same padding as getFontSize, but the tag-shape width reduction does not apply here.
        float scaleX = (maxWidth - pdfRect.height() / 8) / textBounds.width();
        float scaleY = (maxHeightStampNotApproved - pdfRect.height() / 8) / textBounds.height();
        if (scaleY < scaleX) {
            fontSize = fontSize * scaleY;
        } else {
            fontSize = fontSize * scaleX;

        }

        return (int) fontSize;
    }


    /**
     * Fits the second line, reusing the measurement of the stamp's name with 1/10-height padding
     * and a height budget that depends on the stamp.
     */
    private int getFontSizeDynamic(RectF pdfRect, FactoryRubberStamp.Stamp mCurrentStamp) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.LINEAR_TEXT_FLAG);
        paint.setStyle(Paint.Style.FILL);

        float fontSize = 8.0f;
        float maxWidth = pdfRect.width();
        // The default budget is a third of the height; for a 200 x 50 rect with 40 x 6 bounds this
        // gives (16.67 - 5) / 6 = 1.94 and a size of 15.
        float maxHeightStampNotApproved = pdfRect.height() / 3;

        paint.setTypeface(Typeface.DEFAULT_BOLD);
        // DRevised is measured in the regular typeface with a quarter-height budget: (12.5 - 5) /
        // 6 = 1.25, giving a size of 10 in the example.
        if (mCurrentStamp.equals(FactoryRubberStamp.Stamp.DRevised)) {
            paint.setTypeface(Typeface.DEFAULT);
            maxHeightStampNotApproved = pdfRect.height() / 4;
        }
        // DConfidential gets half the height: (25 - 5) / 6 = 3.33, giving a size of 26 in the
        // example.
        if (mCurrentStamp.equals(FactoryRubberStamp.Stamp.DConfidential)) {
            maxHeightStampNotApproved = pdfRect.height() / 2;
        }
        paint.setTextSize(fontSize);
        Rect textBounds = new Rect();

        paint.getTextBounds(FactoryRubberStamp.getNameStamp(mCurrentStamp), 0, FactoryRubberStamp.getNameStamp(mCurrentStamp).length(),
                textBounds);

        // Width rarely wins here; in the example, scaleX = 195 / 40 = 4.875.
        float scaleX = (maxWidth - pdfRect.height() / 10) / textBounds.width();
        float scaleY = (maxHeightStampNotApproved - pdfRect.height() / 10) / textBounds.height();
        if (scaleY < scaleX) {
            fontSize = fontSize * scaleY;
        } else {
            fontSize = fontSize * scaleX;

        }

        return (int) fontSize;
    }

    /**
     * Returns the pixel height of the stamp's name at fontSize; the renderers halve it to get the
     * vertical offset that centres text on its path line.
     */
    private int getHeightText(int fontSize, FactoryRubberStamp.Stamp mCurrentStamp, boolean mProportion) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.LINEAR_TEXT_FLAG);
        paint.setStyle(Paint.Style.FILL);

        paint.setTextSize(fontSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        // With the proportion flag set, DRevised is measured in the regular typeface, matching the
        // two-argument size fit; every other case stays bold.
        if (mProportion) {
            if (mCurrentStamp.equals(FactoryRubberStamp.Stamp.DRevised)) {
                paint.setTypeface(Typeface.DEFAULT);
            } else {
                paint.setTypeface(Typeface.DEFAULT_BOLD);

            }
        }
        Rect textBounds = new Rect();
        paint.getTextBounds(FactoryRubberStamp.getNameStamp(mCurrentStamp), 0, FactoryRubberStamp.getNameStamp(mCurrentStamp).length(),
                textBounds);


        // Rect.height() is bottom minus top of the glyph bounds, so it covers ascenders and
        // descenders of the measured name, not the font's full line height.
        return textBounds.height();


    }
}
