/*
 * Wraps a string into lines each time it is set, stores the box size that fits them, and paints
 * the box and then the lines from its own origin. Measuring happens only in set, so paint just
 * replays the stored lines. The width is the widest line plus padding, up to the limit, except
 * where one word is wider.
 */
package com.zenbetra.augmented_reality.ui.objects;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Text in a box: it breaks at each "\n" and wraps words so that no line passes maxWidth (a word
 * longer than that gets a line of its own). A colour of 0 leaves out that part of the box.
 */
public class PaintableBoxedText extends PaintableObject {

    /**
     * The wrapped lines, cleared and rebuilt on every set.
     */
    private final List<String> lines = new ArrayList<>();
    private float width;
    private float height;
    /**
     * Half the font size, kept on all four sides.
     */
    private float padding;
    private int borderColor = Color.WHITE;
    private int backgroundColor = Color.argb(160, 0, 0, 0);
    private int textColor = Color.WHITE;
    private PaintableBox box;

    public PaintableBoxedText(String text, float fontSize, float maxWidth) {
        set(text, fontSize, maxWidth);
    }

    public PaintableBoxedText(String text, float fontSize, float maxWidth, int borderColor, int backgroundColor, int textColor) {
        set(text, fontSize, maxWidth, borderColor, backgroundColor, textColor);
    }

    /**
     * Changes the text and its size; the colours stay.
     */
    public void set(String text, float fontSize, float maxWidth) {
        set(text, fontSize, maxWidth, borderColor, backgroundColor, textColor);
    }

    public void set(String text, float fontSize, float maxWidth, int borderColor, int backgroundColor, int textColor) {
        this.borderColor = borderColor;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        // The font size must be set before any getTextWidth or getLineHeight call, because both
        // read it.
        setFontSize(fontSize);
        padding = fontSize / 2;
        // Room left for text, e.g. maxWidth 200 and fontSize 28 give padding 14 and room 172.
        float room = maxWidth - 2 * padding;

        lines.clear();
        float widest = 0;
        // The -1 keeps trailing empty parts, so "Cafe\n" gives a second, empty line.
        for (String paragraph : text.split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ")) {
                String longer = line.isEmpty() ? word : line + " " + word;
                // A word always joins an empty line, even if it alone is wider than room.
                if (!line.isEmpty() && getTextWidth(longer) > room) {
                    lines.add(line);
                    widest = Math.max(widest, getTextWidth(line));
                    line = word;
                } else {
                    line = longer;
                }
            }
            lines.add(line);
            widest = Math.max(widest, getTextWidth(line));
        }
        width = widest + 2 * padding;
        // E.g. "Cafe\n120 m" gives two lines: height is two line heights plus twice the padding.
        height = lines.size() * getLineHeight() + 2 * padding;
        box = PaintableBox.setup(box, width, height, borderColor, backgroundColor, false);
    }

    @Override
    public void paint(Canvas canvas) {
        if (canvas == null) throw new NullPointerException();
        // The box is painted first so the text lies on top.
        box.paint(canvas);
        setFill(true);
        setColor(textColor);
        // Text is drawn at its baseline, so adding the ascent puts the top of the first line at
        // the padding.
        float y = padding + getTextAscent();
        for (String line : lines) {
            paintText(canvas, padding, y, line);
            y += getLineHeight();
        }
    }

    @Override
    public float getWidth() {
        return width;
    }

    @Override
    public float getHeight() {
        return height;
    }
}
