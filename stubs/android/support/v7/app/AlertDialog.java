// Stand-in for the support library's AlertDialog and its Builder, on the framework AlertDialog.
// Builder.a() stays under its obfuscated name: nothing shows which member it stands for, and it
// does nothing here.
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
        private CharSequence message;
        private int positiveText, negativeText;
        private DialogInterface.OnClickListener positive, negative;
        private DialogInterface.OnCancelListener cancel;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder a() {
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            positiveText = textId;
            positive = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            negativeText = textId;
            negative = listener;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            cancel = listener;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(context);
            if (view != null)
                dialog.setView(view);
            if (message != null)
                dialog.setMessage(message);
            // A button is added only when its listener is non-null, whereas the library shows a
            // button whenever its text is set and a null listener just dismisses the dialog.
            if (positive != null)
                dialog.setButton(BUTTON_POSITIVE, context.getString(positiveText), positive);
            if (negative != null)
                dialog.setButton(BUTTON_NEGATIVE, context.getString(negativeText), negative);
            dialog.setOnCancelListener(cancel);
            return dialog;
        }
    }
}
