/*
 * Renders each stamp in a list as a bitmap preview inside a grid cell and reports taps on it.
 * getView sizes a bitmap from the stamp's point size, calls initColorStamp to pick a drawing
 * style, colors and label text, then sets font sizes and alignment and hands the canvas to one of
 * three draw methods. These steps pass data only through the adapter's fields (typeStamp, the
 * color strings, the text strings, the sizes and the alignment), so each cell overwrites the
 * values left by the previous cell and the order init, size, draw must be kept. Font sizes are
 * found by measuring the stamp name at 8 px and scaling that size up to fit the rectangle.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.seldetor.model.annotation.FactoryRubberStamp;
import com.seldetor.util.DateTimeUtils;
import com.seldetor.util.GraphicUtils;
import com.seldetor.util.PDFUtils;
import com.mbr.camellia.R;

import java.util.List;

/**
 * An array adapter for your list of stamps
 */
public class StampStandardGridAdapter extends ArrayAdapter<FactoryRubberStamp.Stamp> {

    /*
     * --- Types ---
     */

    /**
     * Holds the views of a 'drawer_stamp_item' cell.
     */
    static class ViewHolder {
        /**
         * Filled once when a cell is inflated and reused through the view's tag, so findViewById
         * runs only for new cells.
         */
        ImageView imageStamp;
    }

    /**
     * Chooses which draw method and which font sizing getView uses; set per stamp by
     * initColorStamp.
     */
    enum TypeStamp{
        Standard, SignHere, Dynamic;
    }

    /**
     * callback when item click
     */
    public interface onItemClickStamp{
        /**
         * Receives the stamp bound to the tapped cell, not its position.
         */
        void onItemClick(FactoryRubberStamp.Stamp stamp);
    }

    // The activity with this listView
    private Activity mContext;
    /**
     * Set through onItemClickStampAction; stays null until then, and clicks are ignored while it
     * is null.
     */
    private onItemClickStamp onClickListener;

    // The adapter's items
    private List<FactoryRubberStamp.Stamp> listStamp;

    // Border
    private float mWithBorder    = 3.0f;

    // Text name
    private String mTextName;

    /**
     * Second line of text drawn only by drawDynamicStamp, built in initColorStamp for dynamic
     * stamps.
     */
    private String mTextAuthorDate;

    // Text size
    private int mTextSize;

    // Text size Author
    private int mTextSizeAuthor;

    // Text color
    private String mTextColor;

    // Background color
    private String mBgColor;

    // Background color gradient
    private String mBgColorGradient;

    // Text Align
    private Paint.Align textAlign = Paint.Align.CENTER;

    // Type Stamp
    private TypeStamp typeStamp;

    /*
     * --- Methods ---
     */

    public StampStandardGridAdapter(Activity context, List<FactoryRubberStamp.Stamp> listAuthor) {
        // listStamp refers to the same list handed to the superclass, so getView reads items by
        // the same positions the adapter reports.
        super(context, R.layout.drawer_stamp_item, listAuthor);
        mContext   = context;
        listStamp = listAuthor;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder; // to reference the child views for later actions

        // cell layout inflation
        if (convertView == null) {
            // Inflated with attachToRoot false because the grid itself attaches the returned view.
            convertView = mContext.getLayoutInflater().inflate(R.layout.drawer_stamp_item, parent, false);

            holder = new ViewHolder(); // view lookup cache stored in tag
            holder.imageStamp = (ImageView) convertView.findViewById(R.id.stamp_item);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag(); // re-use existing view
        }

        // The stamp is final so the click listener below can capture it.
        final FactoryRubberStamp.Stamp stamp = listStamp.get(position);
        PointF point = FactoryRubberStamp.getPointStamp(stamp);
        // A zero or negative dimension would make Bitmap.createBitmap throw, so such items return
        // the cell without drawing or a click listener.
        if(point.x <= 0 || point.y <= 0){
            return convertView;
        }else {
            // Both sides are scaled by 1.2 and truncated; for a point of 200 x 50 the rect is
            // 0,0,240,60, matching the bitmap created below.
            RectF rect = new RectF(0, 0, (int) (point.x * 1.2), (int) (point.y * 1.2));
            // Must run before the switch, since it sets typeStamp, the colors and, for sign-here
            // and dynamic stamps, the label text that the draw methods read.
            initColorStamp(rect, stamp);

            int quality = (int) (point.x * 1.2);
            int sizeStamp = (int) (point.y * 1.2);

            Bitmap bitmap = Bitmap.createBitmap(quality, sizeStamp, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            switch (typeStamp) {
                case Standard:
                    // Standard stamps take their label from FactoryRubberStamp.getNameStamp,
                    // replacing whatever text a previous cell left in mTextName.
                    setTextName(FactoryRubberStamp.getNameStamp(stamp));
                    setTextSize(getFontSize(rect, stamp));
                    setTextAlign(Paint.Align.CENTER);
                    drawStandardStamp(stamp, canvas, 1f, rect);
                    break;

                case SignHere:
                    // Sign-here stamps keep the label set by initColorStamp; right alignment makes
                    // the text end at the right edge, with its trailing spaces as padding.
                    setTextSize(getFontSize(rect, stamp));
                    setTextAlign(Paint.Align.RIGHT);
                    drawSignHereStamp(stamp, canvas, 1f, rect);
                    break;

                case Dynamic:
                    // The title is sized against half the rect height and the author line against
                    // a smaller share; left alignment lets the leading spaces in the labels act as
                    // a margin.
                    setTextSize(getFontSizeDynamic(rect, stamp, true));
                    setTextSizeAuthor(getFontSizeDynamic(rect, stamp));
                    setTextAlign(Paint.Align.LEFT);
                    drawDynamicStamp(stamp, canvas, 1f, rect);
                    break;
            }
            holder.imageStamp.setImageBitmap(bitmap);

            // Replaced on every bind so a recycled cell reports its current stamp rather than the
            // one it showed before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onClickListener != null){
                        onClickListener.onItemClick(stamp);
                    }
                }
            });
        }
        return convertView;
    }

    /**
     * Stores one listener; a later call replaces the earlier one.
     */
    public void onItemClickStampAction(onItemClickStamp onClick){
        this.onClickListener = onClick;
    }

    /**
     * Border width of 3 px, used as the frame stroke width and inset, and halved for the sign-here
     * outline.
     */
    public float getWithBorder() {
        return mWithBorder;
    }

    public String getTextName() {
        return mTextName;
    }

    public void setTextName(String textName) {
        this.mTextName = textName;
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
        this.mTextSize = textSize;
    }

    public int getTextSizeAuthor() {
        return mTextSizeAuthor;
    }

    public void setTextSizeAuthor(int mTextSizeAuthor) {
        this.mTextSizeAuthor = mTextSizeAuthor;
    }

    public Paint.Align getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(Paint.Align textAlign) {
        this.textAlign = textAlign;
    }

    /**
     * Maps only Color.RED, Color.GREEN and Color.BLUE to the text, background and gradient color
     * strings from GraphicUtils; any other value leaves the three fields unchanged.
     */
    private void initColorStamp(int color) {
        switch (color){
            case Color.RED:
                mTextColor = GraphicUtils.group_color_red;
                mBgColor = GraphicUtils.group_color_red_bg;
                mBgColorGradient = GraphicUtils.group_color_red_bg_grd;
                break;
            case Color.GREEN:
                mTextColor = GraphicUtils.group_color_green;
                mBgColor = GraphicUtils.group_color_green_bg;
                mBgColorGradient = GraphicUtils.group_color_green_bg_grd;
                break;
            case Color.BLUE:
                mTextColor = GraphicUtils.group_color_blue;
                mBgColor = GraphicUtils.group_color_blue_bg;
                mBgColorGradient = GraphicUtils.group_color_blue_bg_grd;
                break;
        }
    }

    /**
     * Sets typeStamp, the three color strings and, for sign-here and dynamic stamps, the label and
     * author text; a stamp without a case here leaves all of these as the previous call set them.
     * Dynamic dates use System.currentTimeMillis, so they show the time the cell was drawn.
     */
    public void initColorStamp(RectF rect, FactoryRubberStamp.Stamp stamp) {

        switch (stamp) {
            case SBApproved:
                typeStamp = TypeStamp.Standard;
                initColorStamp(Color.GREEN);

                break;

            case SBNotApproved:
                typeStamp = TypeStamp.Standard;
                initColorStamp(Color.RED);

                break;

            case SBDraft:
                typeStamp = TypeStamp.Standard;
                initColorStamp(Color.BLUE);

                break;

            case SBFinal:
                typeStamp = TypeStamp.Standard;
                initColorStamp(Color.GREEN);

                break;

            case SBCompleted:
                typeStamp = TypeStamp.Standard;
                initColorStamp(Color.GREEN);

                break;

            case SBConfidential:
                typeStamp = TypeStamp.Standard;
                initColorStamp(Color.BLUE);

                break;

            case SBForPublicRelease:
                typeStamp = TypeStamp.Standard;
                initColorStamp(Color.BLUE);

                break;

            case SBNotForPublicRelease:
                typeStamp = TypeStamp.Standard;
                initColorStamp(Color.BLUE);

                break;

            case SBVoid:
                typeStamp = TypeStamp.Standard;
                initColorStamp(Color.RED);

                break;

            case SBForComment:
                typeStamp = TypeStamp.Standard;
                initColorStamp(Color.BLUE);

                break;

            case SBPreliminaryResults:
                typeStamp = TypeStamp.Standard;
                initColorStamp(Color.BLUE);

                break;

            case SBInformationOnly:
                typeStamp = TypeStamp.Standard;
                initColorStamp(Color.BLUE);

                break;

            case SHWitness:
                typeStamp = TypeStamp.SignHere;
                // Sign-here colors are given as strings here instead of through the int mapping,
                // and are later converted with PDFUtils.convertToColorInt.
                mTextColor = "d5b142";
                mBgColor = GraphicUtils.sh_group_color_yellow_bg;
                mBgColorGradient = GraphicUtils.sh_group_color_yellow_bg_grd;
                setTextName("WITNESS  ");
                break;

            case SHInitialHere:

                typeStamp = TypeStamp.SignHere;
                mTextColor = "403281";
                mBgColor = GraphicUtils.sh_group_color_purple_bg;
                mBgColorGradient = GraphicUtils.sh_group_color_purple_bg_grd;
                setTextName("INITIAL HERE  ");
                break;

            case SHSignHere:
                typeStamp = TypeStamp.SignHere;
                mTextColor = "851311";
                mBgColor = GraphicUtils.sh_group_color_red_pale_bg;
                mBgColorGradient = GraphicUtils.sh_group_color_red_pale_bg_grd;
                setTextName("SIGN HERE  ");
                break;

            case DRevised:
                typeStamp = TypeStamp.Dynamic;
                initColorStamp(Color.BLUE);
                setTextName(" REVISED");
                setTextAuthorDate("   " + DateTimeUtils.getStringTime(System.currentTimeMillis(),
                        DateTimeUtils.formatDateStamp));
                break;

            case DReceived:
                typeStamp = TypeStamp.Dynamic;
                initColorStamp(Color.BLUE);
                setTextName(" RECEIVED");
                setTextAuthorDate("  By " + "User" + " at " + DateTimeUtils.getStringTime(System.currentTimeMillis(),
                        DateTimeUtils.formatDateStamp));
                break;

            case DConfidential:
                typeStamp = TypeStamp.Dynamic;
                initColorStamp(Color.RED);
                setTextName(" CONFIDENTIAL");
                setTextAuthorDate(" " + "User");

                break;

            case DReviewed:
                typeStamp = TypeStamp.Dynamic;
                initColorStamp(Color.BLUE);
                setTextName(" REVIEWED");
                setTextAuthorDate("  By " + "User" + " at " + DateTimeUtils.getStringTime(System.currentTimeMillis(),
                        DateTimeUtils.formatDateStamp));
                break;

            case DApproved:
                typeStamp = TypeStamp.Dynamic;
                initColorStamp(Color.GREEN);
                setTextName(" APPROVED");
                setTextAuthorDate("  By " + "User" + " at " + DateTimeUtils.getStringTime(System.currentTimeMillis(),
                        DateTimeUtils.formatDateStamp));

                break;
        }
    }

    // draw standard stamps
    private void drawStandardStamp(FactoryRubberStamp.Stamp stamp,
                                   Canvas canvas, float scale, RectF pdfRect) {

        // Vertical middle of the rect; text drawn on a horizontal path at this height.
        float bottomLineY = (pdfRect.top + pdfRect.bottom) / 2;

        // Frame and gradient fill are drawn first so the text is painted on top.
        drawRoundRectStamp(pdfRect, canvas, scale);

        Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintText.setStyle(Paint.Style.FILL);
        paintText.setTextAlign(getTextAlign());
        paintText.setColor(PDFUtils.convertToColorInt(mTextColor));
        paintText.setTypeface(Typeface.DEFAULT_BOLD);

        Path path = new Path();
        path.moveTo(pdfRect.left, bottomLineY);
        path.lineTo(pdfRect.right, bottomLineY);

        // text
        paintText.setTextSize(getTextSize());
        // Offsetting the baseline down by half the measured text height centers the glyphs on the
        // middle line; for a 60 px rect and text 20 px tall, the baseline sits at 40.
        int height = getHeightText(getTextSize(), stamp, false);
        canvas.drawTextOnPath(getTextName(), path, 0, height / 2, paintText);
    }

    private void drawSignHereStamp(FactoryRubberStamp.Stamp stamp, Canvas canvas,
                                   float scale, RectF rect) {

        // Inset by half the border so the 1.5 px outline stroke stays inside the bitmap.
        RectF pdfRect = new RectF(rect);
        pdfRect.inset(getWithBorder() / 2, getWithBorder() / 2);

        // Left tip of the arrow shape, at the vertical middle of the inset rect.
        PointF offset = new PointF(pdfRect.left, (pdfRect.top + pdfRect.bottom) / 2);

        // The pointed end takes one fifth of the width; getFontSize leaves that part out when
        // fitting the text, by using four fifths of the width.
        float triang = pdfRect.width() / 5;
        Path path = new Path();
        path.moveTo(offset.x, offset.y);
        path.lineTo(pdfRect.left + triang, pdfRect.top);
        path.lineTo(pdfRect.right, pdfRect.top);
        path.lineTo(pdfRect.right, pdfRect.bottom);
        path.lineTo(pdfRect.left + triang, pdfRect.bottom);
        path.close();

        Paint paint = new Paint();
        // The fill is skipped when no background color was set; only the outline and text are
        // drawn then.
        if (mBgColor != null && !TextUtils.isEmpty(mBgColor)) {
            // Horizontal gradient from the gradient color at the left to the background color at
            // the right, clamped beyond the ends.
            Shader shader = new LinearGradient(pdfRect.left, (pdfRect.top + pdfRect.bottom) / 2,
                    pdfRect.right, (pdfRect.top + pdfRect.bottom) / 2,
                    PDFUtils.convertToColorInt(mBgColorGradient), PDFUtils.convertToColorInt(mBgColor),
                    Shader.TileMode.CLAMP);

            paint.setShader(shader);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(PDFUtils.convertToColorInt(mBgColor));

            canvas.drawPath(path, paint);
        }

        // The shader is cleared so the outline uses the plain text color instead of the gradient.
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getWithBorder() / 2);
        paint.setAntiAlias(true);
        paint.setColor(PDFUtils.convertToColorInt(mTextColor));

        canvas.drawPath(path, paint);

        float bottomLineY = (pdfRect.top + pdfRect.bottom) / 2;
        Path pathText = new Path();
        pathText.moveTo(pdfRect.left, bottomLineY);
        pathText.lineTo(pdfRect.right, bottomLineY);

        Paint paintText = new Paint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        paintText.setStyle(Paint.Style.FILL);
        paintText.setTextSize(getTextSize());
        paintText.setTextAlign(getTextAlign());
        // Sign-here labels are always drawn in black; mTextColor is used only for the outline.
        paintText.setColor(Color.BLACK);

        int height = getHeightText(getTextSize(), stamp, false);

        paintText.setTypeface(Typeface.DEFAULT_BOLD);

        canvas.drawTextOnPath(getTextName(), pathText, 0, height / 2, paintText);
    }

    private void drawDynamicStamp(FactoryRubberStamp.Stamp stamp, Canvas canvas,
                                  float scale, RectF pdfRect) {

        float bottomLineY = (pdfRect.top + pdfRect.bottom) / 2;
        drawRoundRectStamp(pdfRect, canvas, scale);

        Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG );
        paintText.setStyle(Paint.Style.FILL);
        paintText.setTextAlign(getTextAlign());
        paintText.setColor(PDFUtils.convertToColorInt(mTextColor));

        paintText.setTypeface(Typeface.DEFAULT_BOLD);

        Path path = new Path();
        // Dated stamps put the title in the upper half and the author and date line at three
        // quarters of the height; with a 60 px rect the author line is at 45 and the title line at
        // (0 + 30 + 10) / 2 = 20.
        if (stamp.equals(FactoryRubberStamp.Stamp.DApproved) || stamp.equals(FactoryRubberStamp.Stamp.DReviewed) ||
                stamp.equals(FactoryRubberStamp.Stamp.DReceived) || stamp.equals(FactoryRubberStamp.Stamp.DRevised)) {

            Path pathAuthor = new Path();
            float bottomLine = (bottomLineY + pdfRect.bottom) / 2;
            pathAuthor.moveTo(pdfRect.left, bottomLine);
            pathAuthor.lineTo(pdfRect.right, bottomLine);

            paintText.setTextSize(getTextSizeAuthor());
            int height = getHeightText(getTextSizeAuthor(), stamp, true);

            canvas.drawTextOnPath(getTextAuthorDate(), pathAuthor, 0, height / 2, paintText);

            bottomLine = (pdfRect.top + bottomLineY + 10) / 2;
            path.moveTo(pdfRect.left, bottomLine);
            path.lineTo(pdfRect.right, bottomLine);

        } else if (stamp.equals(FactoryRubberStamp.Stamp.DConfidential)) {
            Path pathAuthor = new Path();
            float bottomLine = (pdfRect.top + bottomLineY) / 2;
            pathAuthor.moveTo(pdfRect.left, bottomLine);
            pathAuthor.lineTo(pdfRect.right, bottomLine);

            paintText.setTextSize(getTextSizeAuthor());
            int height = getHeightText(getTextSizeAuthor(), stamp, true);

            canvas.drawTextOnPath(getTextAuthorDate(), pathAuthor, 0, height / 2, paintText);

            bottomLine = (pdfRect.bottom + bottomLineY) / 2;
            path.moveTo(pdfRect.left, bottomLine);
            path.lineTo(pdfRect.right, bottomLine);
        }

        // The title is drawn last with the title size, after the author text has used the author
        // size on the same Paint.
        paintText.setTextSize(getTextSize());
        int height = getHeightText(getTextSize(), stamp, false);
        canvas.drawTextOnPath(getTextName(), path, 0, height / 2, paintText);
    }

    /**
     * Draws the stroked frame inset by the border width, then, if a background color exists, a
     * translucent gradient fill over the same rounded rect. Corner radius is one eighth of the
     * height, 7.5 for a 60 px rect.
     */
    private void drawRoundRectStamp(RectF pdfRect, Canvas canvas, float scale) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getWithBorder());
        paint.setAntiAlias(true);
        paint.setColor(PDFUtils.convertToColorInt(mTextColor));

        float roundSize = pdfRect.height() / 8;
        RectF rectf = new RectF(pdfRect);
        rectf.inset(getWithBorder(), getWithBorder());
        canvas.drawRoundRect(rectf, roundSize, roundSize, paint);

        if (mBgColor != null && !TextUtils.isEmpty(mBgColor)) {
            Shader shader = new LinearGradient(rectf.left, (rectf.top + rectf.bottom) / 2,
                    rectf.right, (rectf.top + rectf.bottom) / 2,
                    PDFUtils.convertToColorInt(mBgColorGradient), PDFUtils.convertToColorInt(mBgColor),
                    Shader.TileMode.CLAMP);
            paint.setShader(shader);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(PDFUtils.convertToColorInt(mBgColor));
            // Alpha is set after setColor because setColor also replaces the alpha; 210 of 255
            // leaves the fill partly transparent over the frame stroke.
            paint.setAlpha(210);
            canvas.drawRoundRect(rectf, roundSize, roundSize, paint);
        }
    }

    /**
     * Measures the stamp name in bold at 8 px and scales that size by how many times it fits the
     * rect, less a margin of one eighth of the height. For a 240 x 60 rect and a name measuring 40
     * x 6: width ratio (240 - 7.5) / 40 = 5.81, height ratio (60 - 7.5) / 6 = 8.75, so the result
     * is (int) (8 * 5.81) = 46.
     */
    private int getFontSize(RectF rectf, FactoryRubberStamp.Stamp stamp) {
        float fontMin = 8;
        float width = rectf.width();
        float height = rectf.height();

        if (stamp.equals(FactoryRubberStamp.Stamp.SHInitialHere) || stamp.equals(FactoryRubberStamp.Stamp.SHSignHere) ||
                stamp.equals(FactoryRubberStamp.Stamp.SHWitness)) {
            // Sign-here stamps fit the text into four fifths of the width, leaving out the arrow
            // tip; in the example above this gives (192 - 7.5) / 40 = 4.61 and a size of 36.
            width = rectf.width() * 4 / 5;
        }

        Paint paint = new Paint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(fontMin);

        paint.setTypeface(Typeface.DEFAULT_BOLD);

        Rect bound = new Rect();
        paint.getTextBounds(FactoryRubberStamp.getNameStamp(stamp), 0, FactoryRubberStamp.getNameStamp(stamp).length(), bound);
        // If the name measures zero in a direction the division yields infinity or NaN, and the
        // int cast then gives Integer.MAX_VALUE or 0.
        float widthFont = (width - rectf.height() / 8) / bound.width();
        float heightFont = (height - rectf.height() / 8) / bound.height();
        float sizeFont = Math.min(widthFont, heightFont);
        return (int) (fontMin * sizeFont);
    }

    /**
     * Same scaling as getFontSize, but against half the rect height, since the title shares the
     * stamp with the author line. For a 240 x 60 rect and a 6 px tall name, the height ratio is
     * (30 - 7.5) / 6 = 3.75.
     */
    private int getFontSizeDynamic(RectF rectf, FactoryRubberStamp.Stamp stamp, boolean isTitle) {
        Paint paint = new Paint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        float fontMin = 8;
        float width = rectf.width();
        float height = rectf.height() / 2;

        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(fontMin);

        Rect bound = new Rect();
        paint.getTextBounds(FactoryRubberStamp.getNameStamp(stamp), 0, FactoryRubberStamp.getNameStamp(stamp).length(), bound);
        float widthFont = (width - rectf.height() / 8) / bound.width();
        float heightFont = (height - rectf.height() / 8) / bound.height();
        float sizeFont = Math.min(widthFont, heightFont);
        return (int) (fontMin * sizeFont);
    }

    /**
     * Sizes the author line by measuring the stamp name, not the author text, against one third of
     * the height, one quarter with a regular typeface for DRevised, and one half for
     * DConfidential.
     */
    private int getFontSizeDynamic(RectF rectf, FactoryRubberStamp.Stamp stamp) {
        Paint paint = new Paint(Paint.LINEAR_TEXT_FLAG  | Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        float fontMin = 8;
        float width = rectf.width();
        float height = rectf.height() / 3;

        paint.setTypeface(Typeface.DEFAULT_BOLD);

        if (stamp.equals(FactoryRubberStamp.Stamp.DRevised)) {
            paint.setTypeface(Typeface.DEFAULT);
            height = rectf.height() / 4;
        }

        if (stamp.equals(FactoryRubberStamp.Stamp.DConfidential)){
            height = rectf.height() / 2;
        }

        paint.setTextSize(fontMin);

        Rect bound = new Rect();
        paint.getTextBounds(FactoryRubberStamp.getNameStamp(stamp), 0, FactoryRubberStamp.getNameStamp(stamp).length(), bound);

        // The margin taken from both width and height is one eighth of the rect height for
        // DReviewed and one tenth otherwise; for a 60 px rect that is 7.5 or 6 px.
        float thickness;
        if (stamp.equals(FactoryRubberStamp.Stamp.DReviewed))
            thickness = 8;
        else
            thickness = 10;

        float widthFont = (width - rectf.height() / thickness) / bound.width();
        float heightFont = (height - rectf.height() / thickness) / bound.height();
        float sizeFont = Math.min(widthFont, heightFont);
        return (int) (fontMin * sizeFont);
    }

    /**
     * Returns the pixel height of the stamp name's bounds at the given size, used by the draw
     * methods to shift the baseline by half of it. Author lines of DRevised are measured in the
     * regular typeface to match how getFontSizeDynamic sized them; every other case is measured in
     * bold.
     */
    private int getHeightText(int size, FactoryRubberStamp.Stamp stamp, boolean isAuthor) {
        Paint paint = new Paint(Paint.LINEAR_TEXT_FLAG  | Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(size);

        paint.setTypeface(Typeface.DEFAULT_BOLD);

        if (isAuthor) {
            if (stamp.equals(FactoryRubberStamp.Stamp.DRevised)) {
                paint.setTypeface(Typeface.DEFAULT);
            } else
                paint.setTypeface(Typeface.DEFAULT_BOLD);
        }

        Rect bound = new Rect();
        paint.getTextBounds(FactoryRubberStamp.getNameStamp(stamp), 0, FactoryRubberStamp.getNameStamp(stamp).length(), bound);

        return bound.height();
    }

}
