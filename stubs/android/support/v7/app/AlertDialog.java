// Stand-in for the support library's AlertDialog and its Builder (obfuscated member names), on the
// framework AlertDialog: a(View) sets the view, a/b(OnClickListener) the OK/Cancel buttons,
// a(OnCancelListener) the cancel listener, b(String) the message, b() creates the dialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {
    AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private View view;
        private String message;
        private DialogInterface.OnClickListener positive, negative;
        private DialogInterface.OnCancelListener cancel;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder a() {
            return this;
        }

        public Builder a(View view) {
            this.view = view;
            return this;
        }

        public Builder a(DialogInterface.OnClickListener listener) {
            positive = listener;
            return this;
        }

        public Builder b(DialogInterface.OnClickListener listener) {
            negative = listener;
            return this;
        }

        public Builder a(DialogInterface.OnCancelListener listener) {
            cancel = listener;
            return this;
        }

        public Builder b(String message) {
            this.message = message;
            return this;
        }

        public AlertDialog b() {
            AlertDialog dialog = new AlertDialog(context);
            if (view != null)
                dialog.setView(view);
            if (message != null)
                dialog.setMessage(message);
            if (positive != null)
                dialog.setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), positive);
            if (negative != null)
                dialog.setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), negative);
            dialog.setOnCancelListener(cancel);
            return dialog;
        }
    }
}
