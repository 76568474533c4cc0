/*
 * Base for drawable bitmaps: it holds the bitmap, a centre position, and separate scale and
 * rotation matrices that subclasses apply in onDraw. The constructor does not set drawPosition, so
 * setDrawPosition or a direct assignment must come before scale or translate.
 */
package com.hg.livewf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

public abstract class Sprite implements Drawable {

    private Bitmap bitmap;
    public Vector2D drawPosition;
    public Matrix scaleMatrix;
    public Matrix rotationMatrix;

    public Sprite(Bitmap bitmap) {
        scaleMatrix = new Matrix();
        rotationMatrix = new Matrix();
        setBitmap(bitmap);
    }

    public void translate(Vector2D vector) {
        drawPosition = drawPosition.add(vector);
    }

    public void scale(Vector2D vector) {
        // setScale replaces any earlier scale and pivots on the current position, so call it after
        // the sprite has been moved.
        scaleMatrix.setScale(vector.getX(), vector.getY(), drawPosition.getX(), drawPosition.getY());
    }

    public void rotate(float degree) {
        // postRotate adds to earlier rotations until a subclass resets the matrix.
        rotationMatrix.postRotate(degree);
    }

    public void rotate(float degree, Vector2D rotationCenter) {
        rotationMatrix.postRotate(degree, rotationCenter.getX(), rotationCenter.getY());
    }

    public float getWidth() {
        return bitmap.getWidth();
    }

    public float getHeight() {
        return bitmap.getHeight();
    }

    public Rect getFrameRect() {
        // The base version returns an empty rectangle; SpriteSingle returns its source rectangle
        // instead.
        return new Rect(0, 0, 0, 0);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setDrawPosition(Vector2D pos) {
        this.drawPosition = pos;
    }

}
