/*
 * Draws a preview tile for one watch-face style: a scaled background, then either a digital face
 * with the fixed text "09:30" or analog hands at fixed angles, then a selection outline or a dark
 * translucent overlay on top. Every size and position is written in units of a 1080 px wide
 * display and multiplied by realDisplayScaleValue, which the constructor computes once from the
 * default display's width. The id chooses the digital or analog path in onDraw, while changeFont
 * and changeAnalogStyle swap the bitmaps and offsets those paths use. releaseResources nulls the
 * drawing state, so it belongs after the last draw.
 */
package com.hg.livewf.companionApp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.hg.livewf.R;
import com.hg.livewf.SpriteSingle;
import com.hg.livewf.Vector2D;

public class StyleSelectorView extends View {
	
	/**
	 * Picks the drawing path: values below 6 draw the digital face, and 6 or more draw analog
	 * hands; 5 draws the digital face without the time text.
	 */
	private int id;

	/**
	 * Ratio of display width to 1080, e.g. 720 px gives 0.667, so a 280-unit background becomes
	 * 186 px.
	 */
	private float realDisplayScaleValue;
	
	private Bitmap background;
	private Bitmap scaledBackground;
	private SpriteSingle clockBackground;
	/**
	 * Unscaled base spot (185, 252) of the clock face; changeFont adds per-font x offsets to it
	 * before scaling.
	 */
	private Vector2D clockBackgroundPosition;
	
	private Bitmap selectedOutline;
	private Bitmap scaledOutline;
	
	private Paint paint;
	private Paint textPaint;
	private boolean selected = false;
	
	private int standardTextSize;
	/**
	 * Starts as a raw 50 px, not scaled, until changeFont sets it from standardTextSize.
	 */
	private int scaledTextSize;
	/**
	 * Start as raw unscaled coordinates; changeFont replaces them with scaled ones and
	 * releaseResources restores these raw values.
	 */
	private int textXPosition = 185;
	private int textYPosition = 270;
	
	private Paint overlayPaint;
	
	private TextDrawer textDrawer;
	
	/**
	 * Field initializers run after super(context) returns, so getContext() already has the context
	 * here.
	 */
	WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
	Display display = wm.getDefaultDisplay();
	Point size = new Point();
		
	private Vector2D handScaleVector;
	private SpriteSingle minutePointer;
	private SpriteSingle minuteShadow;
	private SpriteSingle hourPointer;
	private SpriteSingle hourShadow;
	
	/**
	 * Scale applied to the clock face bitmap after every font change.
	 */
	private Vector2D scaleVector;
	
	public StyleSelectorView(Context context, int id, Bitmap background, Bitmap clockBackground, Bitmap selectedOutline, Bitmap minuteHand, Bitmap minuteHandShadow, Bitmap hourHand, Bitmap hourHandShadow) {
		super(context);
		
		this.id = id;
		
		//Scale size information, relative to a 1080 px wide display
		display.getSize(size);
		int width = size.x;
		int height = size.y;
		// Float division keeps the fraction, e.g. 1440 px gives 1.333.
		realDisplayScaleValue = width / 1080.0f; 
		
		clockBackgroundPosition = new Vector2D(185.0f, 252.0f);
		
		scaleVector = new Vector2D(0.56f * realDisplayScaleValue, 0.56f * realDisplayScaleValue);
		
		//init backgrounds
		this.background = background;
		// 280 units drawn at offset 15 leaves a 15-unit margin on each side of the 310-unit tile
		// (15 + 280 + 15 = 310).
		scaledBackground = Bitmap.createScaledBitmap(background, (int)(280.0f * realDisplayScaleValue), (int)(280.0f * realDisplayScaleValue), true);
		this.clockBackground = new SpriteSingle(clockBackground);
		this.clockBackground.setDrawPosition(new Vector2D(clockBackgroundPosition.getX() * realDisplayScaleValue, clockBackgroundPosition.getY() * realDisplayScaleValue));
		
		//init selected outline
		this.selectedOutline = selectedOutline;
		// 302 units drawn at offset 4 spans 4 to 306, just inside the 310-unit tile.
		scaledOutline = Bitmap.createScaledBitmap(selectedOutline, (int)(302.0f * realDisplayScaleValue), (int)(302.0f * realDisplayScaleValue), true);
		
		//init paints
		paint = new Paint();
		
		//text size values scaled to the display
		standardTextSize = (int)(45.0f * realDisplayScaleValue);
		scaledTextSize = 50;
		
		// Lets the framework call onDraw for this view.
		setWillNotDraw(false);
		
		//set minimum size of this view
		setMinimumWidth((int)(310.0f * realDisplayScaleValue));
		// The 310-unit minimum matches the overlay rectangle and is what onMeasure ends up
		// reporting.
		setMinimumHeight((int)(310.0f * realDisplayScaleValue));
		
		overlayPaint = new Paint();
		// Alpha 100 of 255 darkens unselected tiles by about 39 %.
		overlayPaint.setColor(Color.argb(100, 0, 0, 0));
		
		textDrawer = new TextDrawer(context);
		
		//init constant vector for analog scaling
		handScaleVector = new Vector2D(0.6f * realDisplayScaleValue, 0.6f * realDisplayScaleValue);
		//init the analog basic hands
		minutePointer = new SpriteSingle(minuteHand);
		// Hands pivot at (155, 155), the tile's centre; shadows sit 2 units lower so they show
		// beneath their hands.
		minutePointer.setDrawPosition(new Vector2D(155.0f * realDisplayScaleValue, 155.0f * realDisplayScaleValue));
		minutePointer.scale(handScaleVector);
		minuteShadow = new SpriteSingle(minuteHandShadow);
		minuteShadow.setDrawPosition(new Vector2D(155.0f * realDisplayScaleValue, 157.0f * realDisplayScaleValue));
		minuteShadow.scale(handScaleVector);
		
		hourPointer = new SpriteSingle(hourHand);
		hourPointer.setDrawPosition(new Vector2D(155.0f * realDisplayScaleValue, 155.0f * realDisplayScaleValue));
		hourPointer.scale(handScaleVector);
		hourShadow = new SpriteSingle(hourHandShadow);
		hourShadow.setDrawPosition(new Vector2D(155.0f * realDisplayScaleValue, 157.0f * realDisplayScaleValue));
		hourShadow.scale(handScaleVector);
			
		invalidate();
	}

	/**
	 * Order matters: background first, then the face or hands, and the outline or overlay last so
	 * the overlay dims everything under it.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
			
		//draw background
		canvas.drawBitmap(scaledBackground, 15.0f * realDisplayScaleValue, 15.0f * realDisplayScaleValue, paint);	
		
		//call the corresponding draw method
		if(id < 6)
			drawDigital(canvas);
		else
			drawAnalog(canvas);
		
		//draw overlay or outline
		if(selected)
			canvas.drawBitmap(scaledOutline, 4.0f * realDisplayScaleValue, 4.0f * realDisplayScaleValue, paint);
		else
			canvas.drawRect(0.0f, 0.0f, 310.0f * realDisplayScaleValue, 310.0f * realDisplayScaleValue, overlayPaint);
	}
	
	protected void drawDigital(Canvas canvas)
	{
		// The face sprite is drawn before the text so the digits sit on top; the text is centred
		// on textXPosition with textYPosition as its baseline.
		clockBackground.onDraw(canvas, paint);
		//style 5 gets no time text
		if(id != 5)
			textDrawer.drawText("09:30", textXPosition, textYPosition, scaledTextSize, Color.WHITE, canvas);
	}
	
	/**
	 * Rotates each hand about the same point it is drawn at, hours to 270 and minutes to 180, and
	 * each shadow about its own point 2 units lower so it turns with its hand.
	 */
	protected void drawAnalog(Canvas canvas)
	{
		hourPointer.rotate(270.0f, new Vector2D(155.0f * realDisplayScaleValue, 155.0f * realDisplayScaleValue));
		minuteShadow.rotate(180.0f, new Vector2D(155.0f * realDisplayScaleValue, 157.0f * realDisplayScaleValue));
		minutePointer.rotate(180.0f, new Vector2D(155.0f * realDisplayScaleValue, 155.0f * realDisplayScaleValue));
		hourShadow.rotate(270.0f, new Vector2D(155.0f * realDisplayScaleValue, 157.0f * realDisplayScaleValue));
		
		// Each shadow is drawn before its hand, and the hour pair before the minute pair, so the
		// minute hand ends up on top.
		hourShadow.onDraw(canvas, paint);
		hourPointer.onDraw(canvas, paint);
		minuteShadow.onDraw(canvas, paint);
		minutePointer.onDraw(canvas, paint);
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // super.onMeasure overwrites this: 50 read as a measure spec has mode UNSPECIFIED, so the
        // view takes its suggested minimum, the 310-unit size set in the constructor.
        setMeasuredDimension(50, 50);

        super.onMeasure(50, 50);
    }
	
	/**
	 * Rescales the new bitmap to the same 280 units as the constructor does and redraws.
	 */
	public void setBackground(Bitmap background)
	{
		this.background = background;
		scaledBackground = Bitmap.createScaledBitmap(background, (int)(280.0f * realDisplayScaleValue), (int)(280.0f * realDisplayScaleValue), true);
		invalidate();
	}
	
	/**
	 * Does not call invalidate, so the outline or overlay changes only when the caller triggers a
	 * redraw.
	 */
	public void setViewSelected(boolean selected) {
		this.selected = selected;
	}
	
	public int getPosition() {
		return id;
	}
	
	/**
	 * Changing the id also changes which drawing path onDraw takes.
	 */
	public void setPosition(int newPosition)
	{
		id = newPosition;
	}
	
	/**
	 * The typeface changes for any path, but only the six listed paths swap the face bitmap; the
	 * old face bitmap is recycled first, including the one passed to the constructor, so callers
	 * must not draw it again.
	 */
	public void changeFont(String newFont) {
		textDrawer.changeFont(newFont);
		switch(newFont) {
			case "fonts/xolonium.ttf":
				clockBackground.getBitmap().recycle();
				clockBackground.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.background_xolonium75));
				clockBackground.drawPosition.set(clockBackgroundPosition.getX() * realDisplayScaleValue, clockBackgroundPosition.getY() * realDisplayScaleValue);
				// Text size is standardTextSize times the font's size over 80, e.g. on a 1080 px
				// display 45 * 75 / 80 = 42.19, truncated to 42.
				scaledTextSize = (int)(standardTextSize * 75.0f / 80.0f);
				textXPosition = (int)(185.0f * realDisplayScaleValue);
				textYPosition = (int)(265.0f * realDisplayScaleValue);
				break;
			case "fonts/numansregular.ttf":
				clockBackground.getBitmap().recycle();
				clockBackground.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.background_numans100));
				clockBackground.drawPosition.set(clockBackgroundPosition.getX() * realDisplayScaleValue, clockBackgroundPosition.getY() * realDisplayScaleValue);
				scaledTextSize = (int)(standardTextSize * 100.0f / 80.0f);
				textXPosition = (int)(185.0f * realDisplayScaleValue);
				textYPosition = (int)(272.0f * realDisplayScaleValue);
				break;
			case "fonts/ptsans.ttf":
				clockBackground.getBitmap().recycle();
				clockBackground.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.background_ptsans110italic));
				// Some fonts move the face, by 10, 20 or 15 units; the others put it back in place.
				clockBackground.drawPosition.set((clockBackgroundPosition.getX() + 10.0f) * realDisplayScaleValue, clockBackgroundPosition.getY() * realDisplayScaleValue);
				scaledTextSize = (int)(standardTextSize * 110.0f / 80.0f);
				textXPosition = (int)(193.0f * realDisplayScaleValue);
				textYPosition = (int)(272.0f * realDisplayScaleValue);
				break;
			case "fonts/mishmash.ttf":
				clockBackground.getBitmap().recycle();
				clockBackground.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.background_mishmash80brk));
				clockBackground.drawPosition.set(clockBackgroundPosition.getX() * realDisplayScaleValue, clockBackgroundPosition.getY() * realDisplayScaleValue);
				scaledTextSize = (int)(standardTextSize * 80.0f / 80.0f);
				textXPosition = (int)(185.0f * realDisplayScaleValue);
				textYPosition = (int)(268.0f * realDisplayScaleValue);
				break;
			case "fonts/rationaleregular.ttf":
				clockBackground.getBitmap().recycle();
				clockBackground.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.background_ledfont_image));
				// This font keeps whatever text size and position the previous font set.
				clockBackground.drawPosition.set((clockBackgroundPosition.getX() + 20.0f) * realDisplayScaleValue, clockBackgroundPosition.getY() * realDisplayScaleValue);
				break;
			case "fonts/sharebold.ttf":
				clockBackground.getBitmap().recycle();
				clockBackground.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.background_share110bold));
				clockBackground.drawPosition.set((clockBackgroundPosition.getX() + 15.0f) * realDisplayScaleValue, clockBackgroundPosition.getY() * realDisplayScaleValue);
				scaledTextSize = (int)(standardTextSize * 110.0f / 80.0f);
				textXPosition = (int)(198.0f * realDisplayScaleValue);
				textYPosition = (int)(273.0f * realDisplayScaleValue);
				break;
		}
		
		// Runs after the switch, so it applies even when no case matched.
		clockBackground.scale(scaleVector);
		
		invalidate();
	}
	
	/**
	 * Rebuilds all four hand sprites from resources for style 1 or 2 with the constructor's
	 * placement; other values leave the hands as they are, and nothing here calls invalidate.
	 */
	public void changeAnalogStyle(int clockPosition)
	{
		switch(clockPosition)
		{
		case 1:
			minutePointer = new SpriteSingle(BitmapFactory.decodeResource(getResources(), R.drawable.hand1_minute));
			minutePointer.setDrawPosition(new Vector2D(155.0f * realDisplayScaleValue, 155.0f * realDisplayScaleValue));
			minutePointer.scale(handScaleVector);
			minuteShadow = new SpriteSingle(BitmapFactory.decodeResource(getResources(), R.drawable.hand1_minute_shadow));
			minuteShadow.setDrawPosition(new Vector2D(155.0f * realDisplayScaleValue, 157.0f * realDisplayScaleValue));
			minuteShadow.scale(handScaleVector);
			
			hourPointer = new SpriteSingle(BitmapFactory.decodeResource(getResources(), R.drawable.hand1_hour));
			hourPointer.setDrawPosition(new Vector2D(155.0f * realDisplayScaleValue, 155.0f * realDisplayScaleValue));
			hourPointer.scale(handScaleVector);
			hourShadow = new SpriteSingle(BitmapFactory.decodeResource(getResources(), R.drawable.hand1_hour_shadow));
			hourShadow.setDrawPosition(new Vector2D(155.0f * realDisplayScaleValue, 157.0f * realDisplayScaleValue));
			hourShadow.scale(handScaleVector);
			break;
		case 2:
			minutePointer = new SpriteSingle(BitmapFactory.decodeResource(getResources(), R.drawable.hand2_minute));
			minutePointer.setDrawPosition(new Vector2D(155.0f * realDisplayScaleValue, 155.0f * realDisplayScaleValue));
			minutePointer.scale(handScaleVector);
			minuteShadow = new SpriteSingle(BitmapFactory.decodeResource(getResources(), R.drawable.hand2_minute_shadow));
			minuteShadow.setDrawPosition(new Vector2D(155.0f * realDisplayScaleValue, 157.0f * realDisplayScaleValue));
			minuteShadow.scale(handScaleVector);

			hourPointer = new SpriteSingle(BitmapFactory.decodeResource(getResources(), R.drawable.hand2_hour));
			hourPointer.setDrawPosition(new Vector2D(155.0f * realDisplayScaleValue, 155.0f * realDisplayScaleValue));
			hourPointer.scale(handScaleVector);
			hourShadow = new SpriteSingle(BitmapFactory.decodeResource(getResources(), R.drawable.hand2_hour_shadow));
			hourShadow.setDrawPosition(new Vector2D(155.0f * realDisplayScaleValue, 157.0f * realDisplayScaleValue));
			hourShadow.scale(handScaleVector);
			break;
		}
	}
	
	public void setLoadedBitmaps()
	{
		
	}
	
	/**
	 * Releases the text drawer's font before dropping the drawer, removes the click listener and
	 * resets text positions to their raw starting values; id and the bitmaps themselves are left
	 * untouched.
	 */
	public void releaseResources() {
		textDrawer.onDestroy();
		
		setOnClickListener(null);
		
		background = null;
		scaledBackground = null;
		clockBackground = null;
		selectedOutline = null;
		scaledOutline = null;
		paint = null;
		textPaint = null;
		selected = false;
		overlayPaint = null;
		textDrawer = null;
		scaleVector = null;
		handScaleVector = null;
		
		minutePointer = null;
		minuteShadow = null;
		hourPointer = null;
		hourShadow = null;
		
		textXPosition = 185;
		textYPosition = 270;
		
		clockBackgroundPosition = null;
	}
}
