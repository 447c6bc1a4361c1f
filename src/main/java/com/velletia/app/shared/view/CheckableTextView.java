/*
 * A custom font text view that implements Checkable by swapping its background. Checked shows the
 * highlight colour. Unchecked restores the background captured at construction, or white if there
 * was none. toggle goes through setChecked, so both paths share the same background logic.
 */
package com.velletia.app.shared.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Checkable;

import com.velletia.app.R;

/**
 * simple checkable custom font textview that can be checked and unchecked. Very basic solution, no Button!
 * 
 */
public class CheckableTextView extends CustomFontTextView implements Checkable {

    private Context mContext;

    private boolean mIsChecked;

    private Drawable mDefaultBackground;

    private void init(Context context) {
        mContext = context;
        mIsChecked = false;

        // Captured after the super constructor has applied any XML background, so unchecking can
        // restore it.
        mDefaultBackground = getBackground();
    }

    public CheckableTextView(Context context) {
        super(context);
        init(context);
    }

    public CheckableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    public void setChecked(boolean checked) {
        mIsChecked = checked;
        if (mIsChecked) {
            setBackgroundColor(mContext.getResources().getColor(R.color.highlight_default));
        } else {
            // Null when the view had no background at construction, in which case plain white is
            // used instead.
            if(mDefaultBackground != null){
                setBackgroundDrawable(mDefaultBackground);
            } else {
                setBackgroundColor(mContext.getResources().getColor(android.R.color.white));
            }
        }
    }

    @Override
    public boolean isChecked() {
        return mIsChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mIsChecked);
    }

}
