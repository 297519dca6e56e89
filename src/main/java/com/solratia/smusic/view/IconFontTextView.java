/*
 * A text view whose setChar shows one code point; Character.toChars turns code points above U+FFFF
 * into a surrogate pair.
 */
package com.solratia.smusic.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 显示图标字体字符的TextView
 */
public class IconFontTextView extends TextView {
    public IconFontTextView(Context context) {
        super(context);
    }

    public IconFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChar(int c) {
        setText(new String(Character.toChars(c)));
    }
}
