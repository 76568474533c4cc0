/*
 * Draws a digital time readout in one of six styles on a watch face. The style number set through
 * changeFont picks either an LED look or one of five typefaces. The LED look draws hours, a
 * separator and minutes with two fixed-width bitmap fonts; the typefaces draw centred text over a
 * matching background image. Base coordinates depend on whether the screen is round, the isMoto
 * variant or square, and are multiplied by the scale vector. setScale recomputes every position
 * from bgDrawPosition, so that vector must stay unmodified. setTime feeds both paths, and ambient
 * mode only hides the background.
 */
package com.hg.livewf;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class DigitalClock implements Drawable {

    private BitmapFont minutes, hours;

    private TextDrawer textDrawer;

    private SpriteSingle clockBackgroundSprite, seperator;

    /**
     * scaledLedFont is one vector handed by reference to both digit fonts, so updating it in place
     * rescales them; it always holds scale times wearScreenScaling.
     */
    private Vector2D scale, scaledLedFont, wearScreenScaling;

    private int timeMinutes, timeHours;

    private int textSize;

    /**
     * Values 0 to 4 select text styles and 5 the LED style. Until changeFont is called it is 0,
     * but textSize stays 100 and TextDrawer keeps whatever font it starts with.
     */
    private int clockType;

    private boolean inAmbientMode, isRound, isMoto;

    private Vector2D bgDrawPosition;

    private Context context;

    Resources res;

    public DigitalClock(Context context, Vector2D scale, boolean inAmbientMode, boolean isRound, boolean isMoto) {
        this.isRound = isRound;
        this.isMoto = isMoto;
        this.inAmbientMode = inAmbientMode;
        this.textSize = 100;
        this.timeMinutes = 0;
        // Starts at 12:00 so the text path has a time to show before setTime is called.
        this.timeHours = 12;
        this.context = context;

        wearScreenScaling = new Vector2D(0.56f, 0.56f);

        scaledLedFont = new Vector2D(1, 1);
        this.scale = scale;

        // A round screen takes precedence over isMoto when both flags are set.
        if(this.isRound){
            bgDrawPosition = new Vector2D(160.0f, 260);
        } else if(this.isMoto){
            bgDrawPosition = new Vector2D(160.0f, 255);
        }else{
            bgDrawPosition = new Vector2D(215.0f, 275);
        }

        // Both fonts use a 10-frame strip with digit 0 in frame 0 and a fixed two letters, so 7
        // minutes is drawn as 07.
        minutes = new BitmapFont(BitmapFactory.decodeResource(context.getResources(), R.drawable.led_font), bgDrawPosition, 10, 0, 0, 2);
        hours = new BitmapFont(BitmapFactory.decodeResource(context.getResources(), R.drawable.led_font), bgDrawPosition, 10, 0, 0, 2);
        seperator = new SpriteSingle(BitmapFactory.decodeResource(context.getResources(), R.drawable.led_font_separator));

        // The square layout centres the separator 20 to the right of the base, with digits 35 to
        // either side of it; round layouts centre it on the base. Fresh vectors are assigned so
        // the set() calls in setScale move each element on its own instead of writing into
        // bgDrawPosition, from which every position is derived.
        if(!isRound && !isMoto) {
            hours.drawPosition = new Vector2D((bgDrawPosition.getX() - 15) * scale.getX(), bgDrawPosition.getY() * scale.getY());
            minutes.drawPosition = new Vector2D((bgDrawPosition.getX() + 55) * scale.getX(), bgDrawPosition.getY() * scale.getY());
            seperator.drawPosition = new Vector2D((bgDrawPosition.getX() + 20) * scale.getX(), bgDrawPosition.getY() * scale.getY());
        } else {
            hours.drawPosition = new Vector2D((bgDrawPosition.getX() - 35) * scale.getX(), bgDrawPosition.getY() * scale.getY());
            minutes.drawPosition = new Vector2D((bgDrawPosition.getX() + 35) * scale.getX(), bgDrawPosition.getY() * scale.getY());
            seperator.drawPosition = new Vector2D((bgDrawPosition.getX()) * scale.getX(), bgDrawPosition.getY() * scale.getY());
        }

        textDrawer = new TextDrawer(context);

        clockBackgroundSprite = new SpriteSingle(BitmapFactory.decodeResource(context.getResources(), R.drawable.background_numans100));
        // With scale 1.5 on a square screen the background centre is (215 * 1.5, 275 * 1.5) =
        // (322.5, 412.5).
        clockBackgroundSprite.setDrawPosition(new Vector2D(bgDrawPosition.getX() * scale.getX(), bgDrawPosition.getY() * scale.getY()));
        clockBackgroundSprite.scale(scale);

        res = context.getResources();
    }

    @Override
    public void onDraw(Canvas canvas, Paint paint) {
        // Only style 5 draws bitmap digits; any other value, including ones changeFont ignores,
        // falls through to the text path.
        if(clockType == 5) {
            if(!inAmbientMode) {
                clockBackgroundSprite.onDraw(canvas, paint);
            }

            // LED digits are drawn at 56% of the face scale, so scale 1.5 gives 0.84. The
            // separator's matrix is rebuilt here on every frame because scale() sets it around the
            // separator's current position.
            scaledLedFont.set(scale.getX() * wearScreenScaling.getX(), scale.getY() * wearScreenScaling.getY());
            minutes.scale(scaledLedFont);
            minutes.onDraw(canvas, paint);
            seperator.scale(scaledLedFont);
            seperator.onDraw(canvas, paint);
            hours.scale(scaledLedFont);
            hours.onDraw(canvas, paint);
        } else {
            if(!inAmbientMode) {
                clockBackgroundSprite.onDraw(canvas, paint);
            }

            // Each of the four branches pads whichever part is below 10 with a leading zero: 9
            // hours and 5 minutes become 09:05, and 12 and 5 become 12:05. The text is centred on
            // the background's position and sized as textSize times the horizontal scale.
            if(timeMinutes < 10 && timeHours < 10 ) {
                textDrawer.drawTextCentered("0"+timeHours+":"+"0"+timeMinutes, clockBackgroundSprite.drawPosition.getX(), clockBackgroundSprite.drawPosition.getY(), textSize * scale.getX(), Color.WHITE, canvas);
            } else if(timeMinutes < 10) {
                textDrawer.drawTextCentered(""+timeHours+":"+"0"+timeMinutes, clockBackgroundSprite.drawPosition.getX(), clockBackgroundSprite.drawPosition.getY(), textSize * scale.getX(), Color.WHITE, canvas);
            } else if (timeHours < 10) {
                textDrawer.drawTextCentered("0"+timeHours+":"+timeMinutes, clockBackgroundSprite.drawPosition.getX(), clockBackgroundSprite.drawPosition.getY(), textSize * scale.getX(), Color.WHITE, canvas);
            } else {
                textDrawer.drawTextCentered(""+timeHours+":"+timeMinutes, clockBackgroundSprite.drawPosition.getX(), clockBackgroundSprite.drawPosition.getY(), textSize * scale.getX(), Color.WHITE, canvas);
            }

        }
    }

    /**
     * The parameters shadow the font fields, so this. is needed to reach the BitmapFonts; the int
     * copies feed the text path.
     */
    public void setTime(int minutes, int hours) {
        this.minutes.setDrawnNumber(minutes);
        this.hours.setDrawnNumber(hours);

        timeMinutes = minutes;
        timeHours = hours;
    }

    /**
     * Recomputes the LED scale in place and repositions the digits and separator with the same
     * offsets the constructor uses. The background is only rescaled; it keeps the position
     * changeFont last gave it.
     */
    public void setScale(Vector2D scale) {
        this.scale = scale;
        scaledLedFont.set(scale.getX() * wearScreenScaling.getX(), scale.getY() * wearScreenScaling.getY());
        clockBackgroundSprite.scale(scale);
        minutes.scale(scaledLedFont);
        hours.scale(scaledLedFont);
        seperator.scale(scaledLedFont);

        if(!isRound && !isMoto) {
            hours.drawPosition.set((bgDrawPosition.getX() - 15) * scale.getX(), bgDrawPosition.getY() * scale.getY());
            minutes.drawPosition.set((bgDrawPosition.getX() + 55) * scale.getX(), bgDrawPosition.getY() * scale.getY());
            seperator.drawPosition.set((bgDrawPosition.getX() + 20) * scale.getX(), bgDrawPosition.getY() * scale.getY());
        } else {
            hours.drawPosition.set((bgDrawPosition.getX() - 35) * scale.getX(), bgDrawPosition.getY() * scale.getY());
            minutes.drawPosition.set((bgDrawPosition.getX() + 35) * scale.getX(), bgDrawPosition.getY() * scale.getY());
            seperator.drawPosition.set((bgDrawPosition.getX()) * scale.getX(), bgDrawPosition.getY() * scale.getY());
        }
    }

    /**
     * Stores the style, then swaps the typeface, text size and background bitmap and re-centres
     * the background. Style 5 changes only the background, since the LED path draws no text.
     * Unknown values change nothing but are still stored. Each call decodes the bitmap resource
     * again.
     */
    public void changeFont(int clockType) {
        this.clockType = clockType;
        if(isRound || isMoto) {
            switch (clockType) {
                case 0:
                    textDrawer.changeFont(res.getString(R.string.fontOne));
                    textSize = 56;
                    clockBackgroundSprite.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.background_numans100));
                    clockBackgroundSprite.drawPosition.set(bgDrawPosition.getX() * scale.getX(), bgDrawPosition.getY() * scale.getY());
                    break;
                case 1:
                    textDrawer.changeFont(res.getString(R.string.fontTwo));
                    textSize = 61;
                    clockBackgroundSprite.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.background_ptsans110italic));
                    clockBackgroundSprite.drawPosition.set(bgDrawPosition.getX() * scale.getX(), bgDrawPosition.getY() * scale.getY());
                    break;
                case 2:
                    textDrawer.changeFont(res.getString(R.string.fontThree));
                    textSize = 61;
                    clockBackgroundSprite.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.background_share110bold));
                    clockBackgroundSprite.drawPosition.set(bgDrawPosition.getX() * scale.getX(), bgDrawPosition.getY() * scale.getY());
                    break;
                case 3:
                    textDrawer.changeFont(res.getString(R.string.fontFour));
                    textSize = 44;
                    clockBackgroundSprite.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.background_mishmash80brk));
                    clockBackgroundSprite.drawPosition.set(bgDrawPosition.getX() * scale.getX(), bgDrawPosition.getY() * scale.getY());
                    break;
                case 4:
                    textDrawer.changeFont(res.getString(R.string.fontFive));
                    textSize = 42;
                    clockBackgroundSprite.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.background_xolonium75));
                    clockBackgroundSprite.drawPosition.set(bgDrawPosition.getX() * scale.getX(), bgDrawPosition.getY() * scale.getY());
                    break;
                case 5:
                    clockBackgroundSprite.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.background_ledfont));
                    clockBackgroundSprite.drawPosition.set(bgDrawPosition.getX() * scale.getX(), bgDrawPosition.getY() * scale.getY());
                    break;
                default:
                    break;
            }
        } else {
            // Square screens nudge some backgrounds off the base: +4 and +12 to the right, +2
            // right and +5 down, and +20 for the LED background, which matches the separator's
            // 20-pixel offset in that layout.
            switch (clockType) {
                case 0:
                    textDrawer.changeFont(res.getString(R.string.fontOne));
                    textSize = 56;
                    clockBackgroundSprite.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.background_numans100));
                    clockBackgroundSprite.drawPosition.set(bgDrawPosition.getX() * scale.getX(), bgDrawPosition.getY() * scale.getY());
                    break;
                case 1:
                    textDrawer.changeFont(res.getString(R.string.fontTwo));
                    textSize = 61;
                    clockBackgroundSprite.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.background_ptsans110italic));
                    clockBackgroundSprite.drawPosition.set((bgDrawPosition.getX() + 4) * scale.getX(), bgDrawPosition.getY() * scale.getY());
                    break;
                case 2:
                    textDrawer.changeFont(res.getString(R.string.fontThree));
                    textSize = 61;
                    clockBackgroundSprite.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.background_share110bold));
                    clockBackgroundSprite.drawPosition.set((bgDrawPosition.getX() + 12) * scale.getX(), bgDrawPosition.getY() * scale.getY());
                    break;
                case 3:
                    textDrawer.changeFont(res.getString(R.string.fontFour));
                    textSize = 44;
                    clockBackgroundSprite.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.background_mishmash80brk));
                    clockBackgroundSprite.drawPosition.set(bgDrawPosition.getX() * scale.getX(), bgDrawPosition.getY() * scale.getY());
                    break;
                case 4:
                    textDrawer.changeFont(res.getString(R.string.fontFive));
                    textSize = 42;
                    clockBackgroundSprite.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.background_xolonium75));
                    clockBackgroundSprite.drawPosition.set((bgDrawPosition.getX() + 2) * scale.getX(), (bgDrawPosition.getY() + 5) * scale.getY());
                    break;
                case 5:
                    clockBackgroundSprite.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.background_ledfont));
                    clockBackgroundSprite.drawPosition.set((bgDrawPosition.getX() + 20) * scale.getX(), bgDrawPosition.getY() * scale.getY());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only the background depends on this flag; digits and text are drawn in both modes.
     */
    public void setInAmbientMode(boolean isInAmbientMode) {
        this.inAmbientMode = isInAmbientMode;
    }

}
