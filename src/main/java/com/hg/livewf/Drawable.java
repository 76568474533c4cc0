/*
 * Drawing contract: implementers paint themselves onto the given canvas with the given paint.
 */
package com.hg.livewf;

import android.graphics.Canvas;
import android.graphics.Paint;

public interface Drawable {
    void onDraw(Canvas canvas, Paint paint);
}
