package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's appcompat AlertDialog (not served), under the short names
 * this app calls it by: c is the dialog, c.a its builder and c.a.a the builder's parameters. Only
 * the members this app calls; built on android.app.AlertDialog.
 */
public class c extends AlertDialog {

    c(Context context) {
        super(context);
    }

    /**
     * What the builder has been given so far.
     */
    public static class Params {

        /**
         * The context the dialog is built for.
         */
        public final Context a;

        /**
         * The title.
         */
        public CharSequence f;

        /**
         * The negative button's text and listener; no negative button while l is null.
         */
        public CharSequence l;
        public DialogInterface.OnClickListener n;

        CharSequence message;
        View view;
        DialogInterface.OnClickListener positiveListener;
        boolean hasPositiveButton;
        DialogInterface.OnCancelListener cancelListener;

        Params(Context context) {
            a = context;
        }
    }

    /**
     * The builder.
     */
    public static class a {

        public final Params a;

        public a(Context context) {
            a = new Params(context);
        }

        /**
         * Sets the message.
         */
        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        /**
         * Adds an OK button that calls listener with DialogInterface.BUTTON_POSITIVE.
         */
        public a a(DialogInterface.OnClickListener listener) {
            a.positiveListener = listener;
            a.hasPositiveButton = true;
            return this;
        }

        /**
         * Sets the dialog's content view.
         */
        public a a(View view) {
            a.view = view;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            a.cancelListener = listener;
            return this;
        }

        /**
         * Creates the dialog; it is shown with show().
         */
        public c a() {
            c dialog = new c(a.a);
            if (a.f != null) {
                dialog.setTitle(a.f);
            }
            if (a.message != null) {
                dialog.setMessage(a.message);
            }
            if (a.view != null) {
                dialog.setView(a.view);
            }
            if (a.hasPositiveButton) {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, a.a.getText(android.R.string.ok),
                        a.positiveListener);
            }
            if (a.l != null) {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, a.l, a.n);
            }
            dialog.setOnCancelListener(a.cancelListener);
            return dialog;
        }
    }
}
