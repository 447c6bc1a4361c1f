package com.velletia.app.shared.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * textview that draws its text in the app font from the assets.
 * 
 */
public class CustomFontTextView extends TextView {

    private final static String FONT_PATH = "fonts/DejaVuSansCondensed.ttf";

    private static Typeface sTypeface;

    private void init(Context context) {
        // the typeface is loaded once from the assets and shared by all views
        if (sTypeface == null) {
            sTypeface = Typeface.createFromAsset(context.getAssets(), FONT_PATH);
        }
        // keeps the style (e.g. bold) that the layout gave the view
        setTypeface(sTypeface, getTypeface() == null ? Typeface.NORMAL : getTypeface().getStyle());
    }

    public CustomFontTextView(Context context) {
        super(context);
        init(context);
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

}
