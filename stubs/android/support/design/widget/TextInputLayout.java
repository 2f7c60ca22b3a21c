// Stand-in for the design library's android.support.design.widget.TextInputLayout (25.3.1): a
// vertical LinearLayout around an EditText that gives the field its hint and shows an error text
// below it while errors are enabled.
package android.support.design.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TextInputLayout extends LinearLayout {

    private TextView errorView;

    public TextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * This sets the EditText's own hint, while the library shows it as a floating label.
     */
    public void setHint(CharSequence hint) {
        for (int i = 0; i < getChildCount(); i++)
            if (getChildAt(i) instanceof EditText)
                ((EditText) getChildAt(i)).setHint(hint);
    }

    public void setErrorEnabled(boolean enabled) {
        if (enabled && errorView == null) {
            errorView = new TextView(getContext());
            errorView.setTextColor(0xFFD32F2F);
            errorView.setVisibility(GONE);
            addView(errorView);
        } else if (!enabled && errorView != null) {
            removeView(errorView);
            errorView = null;
        }
    }

    public void setError(CharSequence error) {
        if (!TextUtils.isEmpty(error))
            setErrorEnabled(true);
        if (errorView != null) {
            errorView.setText(error);
            errorView.setVisibility(TextUtils.isEmpty(error) ? GONE : VISIBLE);
        }
    }
}
