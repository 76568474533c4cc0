/*
 * Draws a whole bitmap, or a top-left portion chosen through setSourceRect, centred on
 * drawPosition after applying the inherited rotation and scale matrices.
 */
package com.hg.livewf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * A {@link Sprite} drawn from a single bitmap.
 */
public class SpriteSingle extends Sprite {

    /**
     * Mirrors the base class bitmap; the overridden setBitmap keeps both fields in step.
     */
    private Bitmap bitmap;
    private RectF targetRect; //specifies where the image gets drawn on screen
    private Rect sourceRect; //specifies which part of the bitmap gets drawn on screen

    boolean filterBitmap = false;


    private int targetRectWidthStart, targetRectWidthEnd, targetRectHeightStart, targetRectHeightEnd;

    public SpriteSingle(Bitmap bitmap) {
        super(bitmap);
        this.bitmap = bitmap;
        targetRect = new RectF();
        // Sized only here and in setSourceRect; setBitmap leaves it unchanged, so it keeps the
        // first bitmap's bounds.
        sourceRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    public Rect getFrameRect() {
        return sourceRect;
    }

    @Override
    public void onDraw(Canvas canvas, Paint paint) {
        canvas.save();

        // This only switches filtering on, and the caller's Paint keeps the setting afterwards.
        if (filterBitmap) {
            paint.setFilterBitmap(true);
        }

        // Half sizes use integer division, so a 101-pixel-wide bitmap spans 50 pixels on either
        // side.
        targetRect.set(drawPosition.getX() - bitmap.getWidth() / 2,
                drawPosition.getY() - bitmap.getHeight() / 2,
                drawPosition.getX() + bitmap.getWidth() / 2,
                drawPosition.getY() + bitmap.getHeight() / 2);

        canvas.concat(rotationMatrix);

        canvas.concat(scaleMatrix);

        canvas.drawBitmap(getBitmap(), sourceRect, targetRect, paint);

        // Only the rotation is cleared; the scale matrix persists between draws until scale is
        // called again.
        rotationMatrix.reset();

        canvas.restore();
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        super.setBitmap(bitmap);
        this.bitmap = bitmap;
    }

    public void setSourceRect(int width, int height) {
        sourceRect.set(0, 0, width, height);
    }

    public void setFiterBitmap(boolean set) {
        filterBitmap = set;
    }

}
