// Stand-in for androidx.databinding:databinding-adapters TextViewBindingAdapter.setText.
package androidx.databinding.adapters;

import android.widget.TextView;

public class TextViewBindingAdapter {
    /** Leaves the view alone when the text is unchanged, so the cursor and selection stay put. */
    public static void setText(TextView view, CharSequence text) {
        CharSequence old = view.getText();
        if (text == null ? old.length() == 0 : text.toString().equals(old.toString())) {
            return;
        }
        view.setText(text);
    }
}
