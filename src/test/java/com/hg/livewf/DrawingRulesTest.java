/*
 * Renders BitmapFont, DigitalClock and SpriteSingle onto blank ARGB bitmaps and then probes single
 * pixels. Expected colours are sampled from the same drawables the code draws, so the checks
 * follow the resources, not fixed colour values. Matching uses WatchFaceTest's tolerance of under
 * 20 per RGB channel. Each test builds its own objects, and only the decoded LED font is shared
 * within an instance.
 */
package com.hg.livewf;

import static com.hg.livewf.WatchFaceTest.assertColor;
import static com.hg.livewf.WatchFaceTest.colorOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The drawing rules the faces rest on: BitmapFont's digit layout, DigitalClock's style table and the
 * sprite transforms.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingRulesTest {

    private final Bitmap ledFont = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(),
            R.drawable.led_font);

    /**
     * Samples the middle of a digit's cell in led_font, read as 40 px wide cells at y 32: digit 7
     * is sampled at x = 7 * 40 + 20 = 300.
     */
    private static int digitColor(int digit) {
        return colorOf(R.drawable.led_font, digit * 40 + 20, 32);
    }

    private Bitmap drawNumber(int number, int letterAmount, float scale) {
        // The number is drawn around (200, 50) on a 400x100 canvas, and the scale is applied
        // before the single draw.
        BitmapFont font = new BitmapFont(ledFont, new Vector2D(200, 50), 10, 0, number, letterAmount);
        font.scale(new Vector2D(scale, scale));
        Bitmap canvas = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
        font.onDraw(new Canvas(canvas), new Paint());
        return canvas;
    }

    @Test
    public void bitmapFontCentresItsDigitsAndPadsToTheLetterAmount() {
        Bitmap padded = drawNumber(7, 2, 1);
        // With letterAmount 2, 7 becomes "07": two 40 px cells centred on x 200 span 160 to 240,
        // with centres 180 and 220.
        assertColor("leading zero", digitColor(0), padded.getPixel(180, 50));
        assertColor("seven", digitColor(7), padded.getPixel(220, 50));

        Bitmap free = drawNumber(305, 0, 1);
        // With letterAmount 0 there is no padding: the three cells of 305 span 140 to 260, with
        // centres 160, 200 and 240.
        assertColor("3", digitColor(3), free.getPixel(160, 50));
        assertColor("0", digitColor(0), free.getPixel(200, 50));
        assertColor("5", digitColor(5), free.getPixel(240, 50));

        Bitmap zero = drawNumber(0, 0, 1);
        assertColor("0 is one digit", digitColor(0), zero.getPixel(200, 50));
        // x 170 lies where a second cell would start, so a transparent pixel there shows that 0
        // draws as a single digit.
        assertEquals(Color.TRANSPARENT, zero.getPixel(170, 50));

        Bitmap half = drawNumber(42, 2, 0.5f);
        // At scale 0.5 the cells are 20 px wide, so "42" centres its digits on 190 and 210.
        assertColor("scaled 4", digitColor(4), half.getPixel(190, 50));
        assertColor("scaled 2", digitColor(2), half.getPixel(210, 50));
        assertEquals("scaled digits are half as tall", Color.TRANSPARENT, half.getPixel(190, 70));
    }

    /** The clock of a style at 12:34 on a 320 px face of the given shape, without its background when ambient. */
    private Bitmap drawClock(int style, boolean round, boolean moto, boolean ambient) {
        DigitalClock clock = new DigitalClock(RuntimeEnvironment.getApplication(), new Vector2D(1, 1), ambient, round, moto);
        clock.changeFont(style);
        // setTime takes the minutes before the hours, so (34, 12) is 12:34.
        clock.setTime(34, 12);
        Bitmap face = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        clock.onDraw(new Canvas(face), new Paint());
        return face;
    }

    private void assertBackgroundLeftEdge(String what, int style, boolean round, int left, int top) {
        int[] backgrounds = {R.drawable.background_numans100, R.drawable.background_ptsans110italic,
                R.drawable.background_share110bold, R.drawable.background_mishmash80brk,
                R.drawable.background_xolonium75, R.drawable.background_ledfont};
        // The background's top-left pixel gives the colour to look for at its left edge.
        int color = colorOf(backgrounds[style], 0, 0);
        Bitmap face = drawClock(style, round, false, false);
        // One pixel inside the expected corner must match, and two pixels outside must not, which
        // pins the left edge to within a few pixels.
        assertColor(what, color, face.getPixel(left + 1, top + 2));
        assertFalse(what + " starts there", WatchFaceTest.near(color, face.getPixel(left - 2, top + 2)));
    }

    @Test
    public void digitalClockPlacesEachStyleByScreenShape() {
        // round: every background centred on (160, 260); square: on (215, 275) with the style's offset
        assertBackgroundLeftEdge("round style 1", 1, true, 160 - 105, 260 - 42);
        assertBackgroundLeftEdge("square style 0", 0, false, 215 - 100, 275 - 40);
        // Square centres move with the style (219, 227, 217, 235), while on round faces every
        // style uses (160, 260).
        assertBackgroundLeftEdge("square style 1", 1, false, 219 - 105, 275 - 42);
        assertBackgroundLeftEdge("square style 2", 2, false, 227 - 105, 275 - 42);
        assertBackgroundLeftEdge("square style 4", 4, false, 217 - 95, 280 - 33);
        assertBackgroundLeftEdge("square style 5", 5, false, 235 - 75, 275 - 30);

        // LED digits: hours at -15 and minutes at +55 from the square centre, -35 and +35 on round faces
        Bitmap square = drawClock(5, false, false, false);
        // The hours centre is 215 - 15 = 200, so x 189 reads the tens digit 1 of 12. The minutes
        // centre is 215 + 55 = 270, so x 281 reads the units digit 4 of 34.
        assertColor("square hours", digitColor(1), square.getPixel(189, 275));
        assertColor("square minutes", digitColor(4), square.getPixel(281, 275));
        Bitmap moto = drawClock(5, false, true, false);
        // The Moto flag gives a round layout on (160, 255): hours centred on 125 and minutes on
        // 195. So x 136 reads the 2 of 12, and x 184 reads the 3 of 34.
        assertColor("Moto 360 hours", digitColor(2), moto.getPixel(136, 255));
        assertColor("Moto 360 minutes", digitColor(3), moto.getPixel(184, 255));

        // the text reads hours first
        Bitmap text = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        TextDrawer expected = new TextDrawer(RuntimeEnvironment.getApplication());
        expected.changeFont("fonts/numansregular.ttf");
        expected.drawTextCentered("12:34", 160, 260, 56, Color.WHITE, new Canvas(text));
        // Ambient round style 0 draws only the text, so the frame must equal TextDrawer's centred
        // white "12:34" of size 56 at (160, 260) pixel for pixel.
        assertTrue(text.sameAs(drawClock(0, true, false, true)));
    }

    @Test
    public void spriteTransformsAroundItsPosition() {
        Bitmap bar = Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888);
        bar.eraseColor(Color.RED);
        SpriteSingle sprite = new SpriteSingle(bar);
        sprite.setDrawPosition(new Vector2D(50, 50));
        Bitmap canvas = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(canvas);

        sprite.rotate(45, new Vector2D(50, 50));
        // Two 45 degree turns about (50, 50) stack up, so the 40x10 bar stands vertical: (50, 35)
        // is covered and (35, 50) is clear.
        sprite.rotate(45, new Vector2D(50, 50));
        sprite.onDraw(c, new Paint());
        assertEquals("rotations add up to 90 degrees", Color.RED, canvas.getPixel(50, 35));
        assertEquals(Color.TRANSPARENT, canvas.getPixel(35, 50));

        canvas.eraseColor(Color.TRANSPARENT);
        sprite.translate(new Vector2D(10, 0));
        sprite.onDraw(c, new Paint());
        // The bar lies flat again and is centred on (60, 50), spanning x 40 to 80, so x 75 is red
        // and x 25 is clear.
        assertEquals("rotation is reset after a draw, the move stays", Color.RED, canvas.getPixel(75, 50));
        assertEquals(Color.TRANSPARENT, canvas.getPixel(25, 50));

        canvas.eraseColor(Color.TRANSPARENT);
        sprite.scale(new Vector2D(2, 1));
        sprite.onDraw(c, new Paint());
        sprite.onDraw(c, new Paint());
        // Doubling the width about the centre (60, 50) makes the bar span x 20 to 100 while it
        // stays 10 px tall, so (60, 58) stays clear.
        assertEquals("scaled twice as wide around the position", Color.RED, canvas.getPixel(25, 50));
        assertEquals(Color.RED, canvas.getPixel(95, 50));
        assertEquals(Color.TRANSPARENT, canvas.getPixel(60, 58));
    }
}
