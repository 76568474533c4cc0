/*
 * Draws a non-negative integer as a row of digit images cut from one horizontal sprite strip,
 * centred on drawPosition. The outer class works out how many digits to show and walks them from
 * most to least significant digit. For each digit it asks the inner sprite to select frame
 * zeroFrame plus the digit, re-applies the scale, draws, then moves the sprite's cursor one scaled
 * frame width to the right. The inner sprite's position is only a working cursor, which onDraw
 * resets from drawPosition at the start of every draw.
 */
package com.hg.livewf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class BitmapFont {

    public Vector2D drawPosition;
    private SpriteBitmapFontDrawn drawnFont;
    private int drawnNumber;
    private Vector2D scaling;
    private int zeroFrame;
    private float alpha;
    private int number;
    private int letterAmount; //amount of letters || if 0, then that parameter is ignored
    private int positionAdd;

    private int nextCipher;
    private int width;

    private int cipherWidth;

    /**
     * Creates a new bitmap font with a given bitmap.
     * This bitmap is not a font by it self, but a bitmap with more frames than one.
     * With every frame, a new letter should be displayed.
     *
     * @param bitmap                bitmap with more than one frame
     * @param drawPosition          position this bitmap font should be drawn
     * @param totalNumberOfFrames   amount of frames
     * @param frameWithNumberZero   frame, where number 0 is displayed | number 1 = frame with number zero plus 1
     * @param drawnNumber           number that is drawn
     * @param letterAmount          amount of letters || if 0, then that parameter is ignored
     */
    public BitmapFont (Bitmap bitmap, Vector2D drawPosition, int totalNumberOfFrames, int frameWithNumberZero, int drawnNumber, int letterAmount) {
        this.drawPosition = drawPosition;
        this.zeroFrame = frameWithNumberZero;
        this.letterAmount = letterAmount;

        setDrawnNumber(drawnNumber);
        // Each frame is an equal slice of the strip: a 300-pixel strip with 10 frames gives
        // 30-pixel digits, and integer division drops any remainder.
        cipherWidth = (bitmap.getWidth()) / (totalNumberOfFrames);

        drawnFont = new SpriteBitmapFontDrawn(bitmap, drawPosition.copy(), totalNumberOfFrames);
        // Unit scale and full alpha are set here so onDraw has a scaling vector even if scale() is
        // never called from outside.
        scale(new Vector2D(1.0f, 1.0f));
        setAlpha(255);
    }

    public int getDrawnNumber() {
        return this.drawnNumber;
    }

    public void setDrawnNumber(int number) {
        this.drawnNumber = number;
    }

    public void onDraw(Canvas canvas, Paint paint) {
        number = getDrawnNumber();

        width = calculateNumberLength(number);

        drawnFont.drawPosition.set(drawPosition);
        // positionAdd ends up as minus twice the left shift and is kept only for getPositionAdd;
        // the cursor shift below recomputes the same value itself.
        positionAdd = (int)((width - 1) * 0.5f * cipherWidth * scaling.getX());
        positionAdd = -1 * positionAdd;
        positionAdd *= 2;
        // Moves the cursor left by half of (width - 1) digits so the row is centred: two 30-pixel
        // digits at scale 1 are drawn 15 pixels left and 15 pixels right of drawPosition.
        drawnFont.drawPosition.add(-1 * (int)((width - 1) * 0.5f * cipherWidth * scaling.getX()), 0);

        while(width > 0) {
            // Leading digit by integer division: 7 with two letters gives 7 / 10 = 0, a padded
            // zero, then 7. A number wider than letterAmount yields a leading value above 9, e.g.
            // 123 with 2 letters gives 12.
            nextCipher = number / (int)Math.pow(10, width - 1);

            drawnFont.setFrameAccordingToCipher(zeroFrame, nextCipher);
            // Scale is re-applied for every digit because the sprite clears its matrices after
            // each draw and scales around its current position.
            drawnFont.scale(scaling);
            drawnFont.onDraw(canvas, paint);
            drawnFont.drawPosition.add(cipherWidth * scaling.getX(), 0);

            number -= nextCipher * (int)Math.pow(10, width - 1);
            --width;
        }
    }

    /**
     * With letterAmount 0 this counts digits by dividing by rising powers of ten until the result
     * is 0: 123 passes 1, 10 and 100 and stops at 1000, giving 3. Zero is forced to 1, and a
     * negative number gives 0, so nothing is drawn. Otherwise the fixed letterAmount is used. It
     * also writes the width field.
     */
    private int calculateNumberLength(int number) {
        width = 0;
        if(letterAmount == 0) {
            if(number == 0) {
                width = 1;
            } else {
                while((int)(number / Math.pow(10, width)) > 0) {
                    ++width;
                }
            }
        } else {
            width = letterAmount;
        }

        return width;
    }

    public float getAlpha() {
        return this.alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void scale(Vector2D scaling) {
        this.scaling = scaling;
    }

    /**
     * Subtracts directly without clamping, so alpha can drop below zero.
     */
    public void reduceAlpha(float asPartOfOne) {
        alpha = alpha - asPartOfOne;
    }

    public Vector2D getPosition(){
        return drawPosition;
    }

    public void swapBitmapFontTo(Bitmap bitmap) {
        drawnFont.setBitmap(bitmap);
    }

    public int getPositionAdd() {
        return this.positionAdd;
    }

    public void setPositionAdd(int positionAdd) {
        this.positionAdd = positionAdd;
    }

    /**
     * Sprite over the whole digit strip whose source rectangle selects one frame at a time.
     */
    private class SpriteBitmapFontDrawn extends Sprite{

        private Rect sourceRect;
        private RectF targetRect;

        private int currentFrame;
        private int sourceRectWidth;
        private int sourceRectHeight;

        private int left;

        private int top;

        public SpriteBitmapFontDrawn(Bitmap bitmap, Vector2D drawPos, int nrFrames) {
            super(bitmap);
            setDrawPosition(drawPos);
            this.currentFrame = 0;
            targetRect = new RectF(0, 0, 0, 0);
            sourceRectWidth = bitmap.getWidth() / nrFrames;
            sourceRectHeight = bitmap.getHeight();
            sourceRect = new Rect(0, 0, sourceRectWidth, sourceRectHeight);
        }

        public Vector2D getPosition() {
            return drawPosition;
        }

        @Override
        public void onDraw(Canvas canvas, Paint paint) {

            canvas.save();
            // The target is one frame in size and centred on drawPosition; the scale matrix then
            // enlarges it around that same point.
            targetRect.set(drawPosition.getX() - sourceRectWidth / 2,
                    drawPosition.getY() - sourceRectHeight / 2,
                    drawPosition.getX() + sourceRectWidth / 2,
                    drawPosition.getY() + sourceRectHeight / 2);

            canvas.concat(scaleMatrix);

            canvas.concat(rotationMatrix);
            paint.setFilterBitmap(true);

            canvas.drawBitmap(getBitmap(), sourceRect, targetRect, paint);
            // Both matrices are cleared after each draw, so a scale or rotation applies to one
            // draw only.
            scaleMatrix.reset();
            rotationMatrix.reset();
            canvas.restore();
        }

        public void setFrameAccordingToCipher(int zeroFrame, int cipher) {
            // The frame index maps to a horizontal offset: with 30-pixel frames, zeroFrame 0 and
            // digit 4 select pixels 120 to 150.
            currentFrame = zeroFrame + cipher;
            left = currentFrame * sourceRectWidth;
            top = 0;
            sourceRect.set(left, top, left + sourceRectWidth, top + sourceRectHeight);
        }
    }

}
