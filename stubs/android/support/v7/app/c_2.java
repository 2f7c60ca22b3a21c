// Stand-in for the support library's v7 AlertDialog (25.3.1) under its obfuscated name
// android.support.v7.app.c_2, with its Builder a_2 in obfuscated members (see AlertDialog).
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;

public class c_2 extends AlertDialog {

    protected c_2(Context context) {
        super(context);
    }

    public static class a_2 extends AlertDialog.Builder {

        public a_2(Context context) {
            super(context);
        }

        /** setTitle(CharSequence) */
        public a_2 a(CharSequence title) {
            setTitle(title);
            return this;
        }

        /** setMessage(CharSequence) */
        public a_2 b(CharSequence message) {
            setMessage(message);
            return this;
        }

        /** setCancelable(boolean) */
        public a_2 a(boolean cancelable) {
            setCancelable(cancelable);
            return this;
        }

        /** setPositiveButton(int, OnClickListener) */
        public a_2 a(int textId, DialogInterface.OnClickListener listener) {
            return a(context.getText(textId), listener);
        }

        /** setNegativeButton(int, OnClickListener) */
        public a_2 b(int textId, DialogInterface.OnClickListener listener) {
            return b(context.getText(textId), listener);
        }

        /** setPositiveButton(CharSequence, OnClickListener) */
        public a_2 a(CharSequence text, DialogInterface.OnClickListener listener) {
            setPositiveButton(text, listener);
            return this;
        }

        /** setNegativeButton(CharSequence, OnClickListener) */
        public a_2 b(CharSequence text, DialogInterface.OnClickListener listener) {
            setNegativeButton(text, listener);
            return this;
        }

        /** create() */
        public c_2 b() {
            return apply(new c_2(context));
        }

        /** show(): creates the dialog and shows it. */
        public c_2 c() {
            c_2 dialog = b();
            dialog.show();
            return dialog;
        }
    }
}
