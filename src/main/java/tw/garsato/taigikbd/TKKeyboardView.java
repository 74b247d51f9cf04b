/*
 * Custom Android KeyboardView that paints keys itself when a Theme is set and falls back to the
 * stock drawing when none is. For each key it draws an inset rounded rectangle, then either a
 * tinted icon fitted around charSize or a text label whose size and font depend on how many
 * letters or digits it holds, and finally a small LED dot on the shift key showing shift state.
 * Predefined Theme constants supply the colours and typefaces; sizes come from dimension resources
 * read once at construction.
 */
package tw.garsato.taigikbd;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

import androidx.core.graphics.drawable.DrawableCompat;

import java.util.Locale;

public class TKKeyboardView extends KeyboardView {
    /**
     * RGB colour constants combined into the theme presets below.
     */
    public static final int ORANGE = Color.rgb(0xE6, 0x9F, 0x00);
    public static final int SKY_BLUE = Color.rgb(0x56, 0xB4, 0xE9);
    public static final int BLUISH_GREEN = Color.rgb(0x00, 0x9E, 0x73);
    public static final int YELLOW = Color.rgb(0xF0, 0xE4, 0x42);
    public static final int BLUE = Color.rgb(0x00, 0x72, 0xB2);
    public static final int VERMILLION = Color.rgb(0xE6, 0x5E, 0x00);
    public static final int REDDISH_PURPLE = Color.rgb(0xCC, 0x79, 0xA7);
    public static final int BLACK = Color.rgb(0x00, 0x00, 0x00);
    public static final int WHITE = Color.rgb(0xFF, 0xFF, 0xFF);

    /// color themes

    public static final Theme dark = new Theme(
            BLACK,
            Color.DKGRAY,
            BLUISH_GREEN,
            Color.LTGRAY,
            Typeface.DEFAULT,
            Color.LTGRAY,
            Typeface.DEFAULT_BOLD,
            REDDISH_PURPLE
    );

    public static final Theme light = new Theme(
            Color.LTGRAY,
            WHITE,
            BLUISH_GREEN,
            BLACK,
            Typeface.DEFAULT,
            Color.DKGRAY,
            Typeface.DEFAULT_BOLD,
            BLUISH_GREEN
    );

    public static final Theme orange = new Theme(
            Color.DKGRAY,
            ORANGE,
            SKY_BLUE,
            WHITE,
            Typeface.DEFAULT,
            WHITE,
            Typeface.DEFAULT_BOLD,
            YELLOW
    );

    public static final Theme bluishGreen = new Theme(
            Color.DKGRAY,
            BLUISH_GREEN,
            YELLOW,
            WHITE,
            Typeface.DEFAULT,
            WHITE,
            Typeface.DEFAULT_BOLD,
            YELLOW
    );

    public static final Theme blue = new Theme(
            Color.DKGRAY,
            BLUE,
            YELLOW,
            WHITE,
            Typeface.DEFAULT,
            WHITE,
            Typeface.DEFAULT_BOLD,
            YELLOW
    );

    public static final Theme reddishPurple = new Theme(
            Color.DKGRAY,
            REDDISH_PURPLE,
            YELLOW,
            WHITE,
            Typeface.DEFAULT,
            WHITE,
            Typeface.DEFAULT_BOLD,
            YELLOW
    );

    public static final Theme vermillion = new Theme(
            Color.DKGRAY,
            VERMILLION,
            SKY_BLUE,
            WHITE,
            Typeface.DEFAULT,
            WHITE,
            Typeface.DEFAULT_BOLD,
            YELLOW
    );

    public static final Theme skyBlue = new Theme(
            Color.GRAY,
            SKY_BLUE,
            VERMILLION,
            WHITE,
            Typeface.DEFAULT,
            WHITE,
            Typeface.DEFAULT_BOLD,
            YELLOW
    );

    public static final Theme yellow = new Theme(
            ORANGE,
            YELLOW,
            BLUE,
            BLUISH_GREEN,
            Typeface.DEFAULT,
            BLUISH_GREEN,
            Typeface.DEFAULT_BOLD,
            WHITE
    );

    /**
     * Colour and typeface set used by onDraw. Constructor arguments map by position: bg, key, led,
     * dim to charColor, df to charFont, light to textColor, bf to textFont; the icon argument goes
     * to textColor2, while iconColor copies dim.
     */
    public static class Theme {
        public final int bgColor;
        public final int keyColor;
        public final int ledColor;
        public final int charColor;
        public final Typeface charFont;
        public final int textColor;
        public final Typeface textFont;
        public final int textColor2;
        public final int iconColor;

        public Theme(int bg, int key, int led, int dim, Typeface df, int light, Typeface bf, int icon) {
            bgColor = bg;
            keyColor = key;
            ledColor = led;
            charColor = dim;
            charFont = df;
            textColor = light;
            textFont = bf;
            textColor2 = icon;
            iconColor = dim;
        }
    }

    private Paint paint;
    /**
     * Pixel sizes from dimension resources: charSize for single-character labels and icon fitting,
     * textSize for longer labels.
     */
    private float charSize;
    private float textSize;
    /**
     * Scratch rectangles reused for every key so onDraw allocates nothing per key.
     */
    private RectF rectf = new RectF();
    private Rect rect = new Rect();
    private Theme theme = null;

    public TKKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDrawResource();
    }

    public TKKeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDrawResource();
    }

    private void initDrawResource() {
        paint = new Paint();
        Resources r = getResources();
        charSize = r.getDimension(R.dimen.key_char_size);
        textSize = r.getDimension(R.dimen.key_text_size);
    }

    public Theme getTheme() {
        return theme;
    }

    public void setTheme(Theme t) {
        theme = t;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Without a theme the view draws exactly as the base KeyboardView does.
        if (theme == null) {
            super.onDraw(canvas);
            return;
        }
        setBackgroundColor(theme.bgColor);

        paint.setTextAlign(Paint.Align.CENTER);
        boolean shifted = isShifted();
        // Insets and corner radii are computed once from the first key with positive width and
        // then reused for all keys; for a 100 by 60 key, rpx is 5, rpy 3, and both radii 6.25.
        float rpx = Float.MAX_VALUE;
        float rpy = Float.MAX_VALUE;
        float rrx = Float.MAX_VALUE;
        float rry = Float.MAX_VALUE;
        for (Keyboard.Key key : getKeyboard().getKeys()) {
            // Keys with zero or negative width are skipped and draw nothing.
            if (key.width <= 0) {
                continue;
            }
            int x0 = key.x;
            int y0 = key.y;
            // x1 and y1 are inclusive last pixels, hence the minus one.
            int x1 = x0 + key.width - 1;
            int y1 = y0 + key.height - 1;

            if (rpx == Float.MAX_VALUE) {
                rpx = key.width / 20.0f;
                rpy = key.height / 20.0f;
                rrx = key.width / 16.0f;
                rry = key.width / 16.0f;
            }
            // Key face is the key's cell shrunk by the insets on every side, leaving a gap between
            // neighbouring keys.
            rectf.set(x0 + rpx, y0 + rpy, x1 - rpx, y1 - rpy);
            paint.setColor(theme.keyColor);
            canvas.drawRoundRect(rectf, rrx, rry, paint);
            if (key.icon != null) {
                Drawable d = key.icon;
                float rectw = rectf.width();
                float recth = rectf.height();
                int w = d.getIntrinsicWidth();
                int h = d.getIntrinsicHeight();
                rectf.round(rect);
                // Fits the icon into a box of side charSize, centred in the key face, keeping its
                // aspect ratio: the wider proportion fixes width at charSize, otherwise height.
                // Example: face 90 by 90, charSize 40, icon 48 by 24; ratio 2 exceeds 1, so dw is
                // 50 and width becomes 40, while dh is 90 minus 20, or 70, leaving height 20.
                if (((float)w) / h > rectw/recth) {
                    int dw = (int)(rectw - charSize);
                    rect.left += dw / 2;
                    rect.right -= dw / 2;
                    int dh = (int)((recth - (h*charSize/w)));
                    rect.top += dh / 2;
                    rect.bottom -= dh / 2;
                } else {
                    int dw = (int)((rectw - (w*charSize/h)));
                    rect.left += dw / 2;
                    rect.right -= dw / 2;
                    int dh = (int)(recth - charSize);
                    rect.top += dh / 2;
                    rect.bottom -= dh / 2;
                }
                d.setBounds(rect);
                // Tinting the key's drawable changes that drawable object itself, so it keeps the
                // theme colour afterwards.
                DrawableCompat.setTint(d, theme.iconColor);
                d.draw(canvas);
            } else if (key.label != null) {
                int cx = x0 + key.width / 2;
                int cy = y0 + key.height / 2;
                String label = key.label.toString();
                // Locale.ROOT keeps the upper-casing independent of the device locale.
                if (shifted) {
                    label = label.toUpperCase(Locale.ROOT);
                }
                int len = label.length();
                // Counts letters and digits to choose the style: more than one, as in "ABC", uses
                // textSize, textFont and textColor; one or none, as in "a" or ".", uses charSize,
                // charFont and charColor.
                int letters = 0;
                for (int i = 0; i < len; i++) {
                    if (Character.isLetterOrDigit(label.charAt(i))) {
                        letters++;
                    }
                }
                paint.setColor(theme.textColor);
                float fontSize;
                Typeface font;
                if (letters > 1) {
                    fontSize = textSize;
                    font = theme.textFont;
                    paint.setColor(theme.textColor);
                } else {
                    fontSize = charSize;
                    font = theme.charFont;
                    paint.setColor(theme.charColor);
                }
                paint.setTextSize(fontSize);
                paint.setTypeface(font);
                // Adding half the font size to the centre y roughly centres the text vertically,
                // as drawText positions by baseline.
                canvas.drawText(label, cx, cy + (fontSize/2), paint);
            }
            /// draw shift LED
            if (key.codes[0] == Keyboard.KEYCODE_SHIFT) {
                // When not shifted, the dot is painted in the background colour instead of being
                // left out.
                paint.setColor(shifted ? theme.ledColor : theme.bgColor);
                float r = Math.min(rrx, rry);
                // Centre sits 2r in from the key face's top-right corner, with radius the smaller
                // corner radius.
                canvas.drawCircle(x1 - rpx - 2*r, y0 + rpy + 2*r, r, paint);
            }
        }
    }
}
