/*
 * Draws text onto an Android Canvas, mostly as outlined labels: a stroke pass is painted first,
 * and a fill pass is painted on top at the same point. Three Paint objects are kept and
 * reconfigured on each call, so size, color, stroke width and alignment are per-call state.
 * changeFont swaps the typeface on all three Paints. The aligned overload sets alignment,
 * delegates to the plain overload, and then restores center. The multi-line method builds on the
 * aligned overload, while drawTextCentered configures its own paints.
 */
package com.hg.livewf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

public class TextDrawer {

    /**
     * Shared by every outlined draw method, which each reset its size, width and color before
     * drawing.
     */
    private Paint strokePaint = new Paint();
    private Paint fillPaint = new Paint();
    private Context context;
    private final static int MAX_LINES = 6;
    /**
     * Replaced by the split result in drawMultiLinedText, so the number of lines drawn is not
     * capped by MAX_LINES.
     */
    private String[] lines = new String[MAX_LINES];

    private Typeface typeface;
    /**
     * Separate left-aligned fill paint, so the left-aligned method never disturbs the center
     * alignment of the other two paints.
     */
    private Paint customCenterPaint = new Paint();
    /**
     * Reused bounds buffers for drawTextCentered, avoiding a new Rect on each draw.
     */
    private final Rect textBoundsStroke = new Rect();
    private final Rect textBoundsFill = new Rect();
    private float currentY;


    public TextDrawer(Context context) {
        this.context = context;
        initializePaints();
    }

    /**
     * Defaults only; each draw method overwrites text size and color before drawing.
     */
    public void initializePaints() {

        strokePaint.setTextAlign(Paint.Align.CENTER);
        strokePaint.setTextSize(20);
        strokePaint.setAntiAlias(true);
        strokePaint.setFilterBitmap(true);

        fillPaint.setTextAlign(Paint.Align.CENTER);
        fillPaint.setTextSize(20);
        fillPaint.setAntiAlias(true);
        fillPaint.setFilterBitmap(true);

        customCenterPaint.setTextAlign(Paint.Align.LEFT);
        customCenterPaint.setTextSize(20);
        customCenterPaint.setAntiAlias(true);
        customCenterPaint.setFilterBitmap(true);
        customCenterPaint.setStyle(Paint.Style.FILL);
        customCenterPaint.setColor(Color.WHITE);

        // Android centers the stroke on the glyph edge, so half of the width lies outside the
        // letters.
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(4);
        strokePaint.setColor(Color.BLACK);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);

    }

    public void drawText(String text, float x, float y, float defaultFontSize, int fontColor, Canvas c) {

        strokePaint.setTextSize(defaultFontSize);
        strokePaint.setStrokeWidth(4);
        strokePaint.setColor(Color.BLACK);

        fillPaint.setTextSize(defaultFontSize);
        fillPaint.setColor(fontColor);

        // The stroke must be drawn first: the fill then covers the inner half of the stroke,
        // leaving a clean outline around each glyph.
        c.drawText(text, x, y, strokePaint);
        c.drawText(text, x, y, fillPaint);

    }


    public void changeFont(String fontName) {

        // fontName is a path inside the app's assets folder; the typeface persists on all three
        // paints for later calls.
        typeface = Typeface.createFromAsset(context.getAssets(), fontName);
        fillPaint.setTypeface(typeface);
        strokePaint.setTypeface(typeface);
        customCenterPaint.setTypeface(typeface);

    }


    /* draws text with a black stroke of custom width */
    public void drawTextCustomStrokeSize(String text, float x, float y, float defaultFontSize, int fontColor,
                                         int strokeWidth, Canvas c) {

        // Delegates with black as the outline color.
        drawTextCustomStrokeSize(text, x, y, defaultFontSize, fontColor, strokeWidth, Color.BLACK, c);

    }



    /* draws text with a stroke of custom width and stroke color */
    public void drawTextCustomStrokeSize(String text, float x, float y, float defaultFontSize, int fontColor,
                                         int strokeWidth, int strokeColor, Canvas c) {

        strokePaint.setTextSize(defaultFontSize);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(strokeColor);

        fillPaint.setTextSize(defaultFontSize);
        fillPaint.setColor(fontColor);

        c.drawText(text, x, y, strokePaint);
        c.drawText(text, x, y, fillPaint);

    }


    /* draws text with a stroke of custom width, stroke color and alignment; alignment is reset to center afterwards */
    public void drawTextCustomStrokeSize(String text, float x, float y, float defaultFontSize, int fontColor,
                                         int strokeWidth, int strokeColor, Paint.Align align, Canvas c) {

        // The alignment decides whether x marks the left edge, center or right edge of the text.
        strokePaint.setTextAlign(align);
        fillPaint.setTextAlign(align);

        drawTextCustomStrokeSize(text, x, y, defaultFontSize, fontColor, strokeWidth, strokeColor, c);

        // Restores center so that later callers that never set alignment still get centered text.
        fillPaint.setTextAlign(Paint.Align.CENTER);
        strokePaint.setTextAlign(Paint.Align.CENTER);

    }




    /* draws text without stroke */
    public void drawTextWithoutOutline(String text, float x, float y, float defaultFontSize, int fontColor, Canvas c) {

        fillPaint.setTextSize(defaultFontSize);
        fillPaint.setColor(fontColor);

        c.drawText(text, x, y, fillPaint);

    }


    /* draws left-aligned text without stroke */
    public void drawTextWithoutOutlineLeftCenter(String text, float x, float y, float defaultFontSize, int fontColor, Canvas c) {

        customCenterPaint.setTextSize(defaultFontSize);
        customCenterPaint.setColor(fontColor);

        c.drawText(text, x, y, customCenterPaint);

    }


    /* draws multi line text with a stroke of custom width, stroke color and alignment */
    public void drawMultiLinedText(String text, float x, float y, float defaultFontSize, int fontColor,
                                   int strokeWidth, int strokeColor,  Paint.Align align,
                                   float lineGapFactor, Canvas c) {

        currentY = y;
        // A trailing newline adds no extra line, because String.split drops trailing empty
        // strings.
        lines = text.split("\n");

        for(int i = 0; i < lines.length; i ++) {

            drawTextCustomStrokeSize(lines[i], x, currentY, defaultFontSize, fontColor, strokeWidth, strokeColor, align, c);
            // The line advance is the font height times lineGapFactor, for example ascent -18 and
            // descent 5 give 23, and a factor of 1.5 gives 34.5. It is measured after the draw
            // call has set the text size.
            currentY += (-fillPaint.ascent() + fillPaint.descent()) * lineGapFactor;

        }

    }


    /* centers text horizontally and vertically on (x, y); always uses center alignment */
    public void drawTextCentered(String text, float x, float y,
									 float defaultFontSize, int fontColor, Canvas c) {

		strokePaint.setTextSize(defaultFontSize);
		strokePaint.setStrokeWidth(4);
		strokePaint.setColor(Color.BLACK);

		fillPaint.setTextSize(defaultFontSize);
		fillPaint.setColor(fontColor);

        fillPaint.setTextAlign(Paint.Align.CENTER);
        strokePaint.setTextAlign(Paint.Align.CENTER);

		// Bounds are relative to the baseline, so exactCenterY is negative for text above it. For
		// top -20 and bottom 4 the center is -8, so the baseline drops to y+8 and the glyph box is
		// centered on y.
		strokePaint.getTextBounds(text, 0, text.length(), textBoundsStroke);
        c.drawText(text, x, y - textBoundsStroke.exactCenterY(), strokePaint);

        fillPaint.getTextBounds(text, 0, text.length(), textBoundsFill);
        c.drawText(text, x, y - textBoundsFill.exactCenterY(), fillPaint);

	}


}
