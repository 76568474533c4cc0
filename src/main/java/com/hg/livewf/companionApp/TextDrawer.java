/*
 * Draws text on a Canvas with three reusable paints: a black stroke paint and a fill paint drawn
 * at the same point give outlined text, and a left-aligned fill paint draws text without an
 * outline. The paints are shared and changed on every call, including size, colour, stroke width
 * and, in one overload, alignment, so each draw method sets what it needs before drawing.
 * changeFont loads one asset typeface into all three paints. drawMultiLinedText splits the text on
 * newlines and moves the baseline down after each line.
 */
package com.hg.livewf.companionApp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Typeface;

public class TextDrawer {
	private Context context;
	
	private Paint strokePaint = new Paint();
	private Paint fillPaint = new Paint();
	private Paint customCenterPaint = new Paint();
	
	/**
	 * Running baseline used by drawMultiLinedText.
	 */
	private float y;
	
	private Typeface tf;
	private static final int MAX_LINES = 6;
	/**
	 * Replaced by the result of split, so MAX_LINES does not cap how many lines are drawn.
	 */
	private String lines[] = new String[MAX_LINES];
	
	public TextDrawer(Context mCtx) {
		context = mCtx;
		
		initializePaints();
	}
	
	public void initializePaints() {
		 // Centre alignment makes x the horizontal middle of the text.
		 strokePaint.setTextAlign(Paint.Align.CENTER);
		 strokePaint.setTextSize(20.0f);
		 strokePaint.setAntiAlias(true);
		 strokePaint.setFilterBitmap(true);
		 
		 fillPaint.setTextAlign(Paint.Align.CENTER);
		 fillPaint.setTextSize(20.0f);
		 fillPaint.setAntiAlias(true);
		 fillPaint.setFilterBitmap(true);
		 
		 customCenterPaint.setTextAlign(Paint.Align.LEFT);
		 customCenterPaint.setTextSize(20.0f);
		 customCenterPaint.setAntiAlias(true);
		 customCenterPaint.setFilterBitmap(true);
		 customCenterPaint.setStyle(Style.FILL);
		 customCenterPaint.setColor(Color.WHITE);
		 
		 // The stroke straddles each glyph edge, so a width of 4 gives about 2 px of outline
		 // outside the letters.
		 strokePaint.setStyle(Style.STROKE);
		 strokePaint.setStrokeWidth(4.0f);
		 strokePaint.setColor(Color.BLACK);
		 
		 fillPaint.setStyle(Style.FILL);
		 fillPaint.setColor(Color.WHITE);
	}
	
	public void drawText(String text, float x, float y, float fontSize, int fillColor, Canvas c)
	{
		strokePaint.setTextSize(fontSize);
		strokePaint.setStrokeWidth(4.0f);
		strokePaint.setColor(Color.BLACK);
		
		fillPaint.setTextSize(fontSize);
		fillPaint.setColor(fillColor);
		
		// The stroke goes first and the fill covers its inner half, leaving a black rim around the
		// letters.
		c.drawText(text, x, y, strokePaint);
    	c.drawText(text, x, y, fillPaint);
	}
	
	public void changeFont(String path)
	{
		tf = Typeface.createFromAsset(context.getAssets(), path);
		fillPaint.setTypeface(tf);
		strokePaint.setTypeface(tf);
		customCenterPaint.setTypeface(tf);
	}
	
	public void drawTextCustomStrokeSize(String text, float x, float y, float fontSize, int fillColor, int strokeSize, Canvas c)
	{
		// Defaults the stroke colour to black.
		drawTextCustomStrokeSize(text, x, y, fontSize, fillColor, strokeSize, Color.BLACK, c);
	}
	
	public void drawTextCustomStrokeSize(String text, float x, float y, float fontSize, int fillColor, int strokeSize, int strokeColor, Canvas c)
	{
		strokePaint.setTextSize(fontSize);
		strokePaint.setStrokeWidth(strokeSize);
		strokePaint.setColor(strokeColor);
		
		fillPaint.setTextSize(fontSize);
		fillPaint.setColor(fillColor);
		
		c.drawText(text, x, y, strokePaint);
    	c.drawText(text, x, y, fillPaint);
	}
	
	public void drawTextCustomStrokeSize(String text, float x, float y, float fontSize, int fillColor, int strokeSize, int strokeColor, Align xAlign, Canvas c)
	{
		// Alignment is changed only for this draw and then put back to CENTER, which the other
		// methods rely on.
		strokePaint.setTextAlign(xAlign);
		fillPaint.setTextAlign(xAlign);
		
		drawTextCustomStrokeSize(text, x, y, fontSize, fillColor, strokeSize, strokeColor, c);
		
		fillPaint.setTextAlign(Align.CENTER);
		strokePaint.setTextAlign(Align.CENTER);
	}
	
	public void drawTextWithoutOutline(String text, float x, float y, float fontSize, int fillColor, Canvas c)
	{
		fillPaint.setTextSize(fontSize);
		fillPaint.setColor(fillColor);
		
		c.drawText(text, x, y, fillPaint);
	}
	
	public void drawTextWithoutOutlineLeftCenter(String text, float x, float y, float fontSize, int fillColor, Canvas c)
	{
		customCenterPaint.setTextSize(fontSize);
		customCenterPaint.setColor(fillColor);
		
		c.drawText(text, x, y, customCenterPaint);
	}
	
	public void drawMultiLinedText(String text, float x, float y, float fontSize, int fillColor, int strokeSize, int strokeColor, Align xAlign, float gapFactor, Canvas c)
	{
		this.y = y;
		// An empty string still gives one empty line; trailing empty lines are dropped by split.
		lines = text.split("\n");
    	for (int i = 0; i < lines.length; ++i)
    	{
    	    drawTextCustomStrokeSize(lines[i], x, this.y, fontSize, fillColor, strokeSize, strokeColor, xAlign, c);
    	    // Steps by line height (descent minus the negative ascent) times gapFactor, e.g.
    	    // ascent -40 and descent 10 with gap 1.2 moves 60 px; fillPaint already has this
    	    // fontSize.
    	    this.y += (-fillPaint.ascent() + fillPaint.descent()) * gapFactor;
    	}
	}
	
	public void onDestroy() {
		// Only the typeface reference is cleared; the paints keep using it.
		tf = null;
	}
}
