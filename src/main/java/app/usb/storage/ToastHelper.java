/*
 * Keeps one reusable toast whose view comes from Toast.makeText, so show can replace its text with
 * setText and display it again.
 */
package app.usb.storage;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

public class ToastHelper {

    Toast toast;
    View view;

    public ToastHelper(Context context) {
        view = Toast.makeText(context, "", Toast.LENGTH_SHORT).getView();
        toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_SHORT);
    }

    public void show(CharSequence message) {
        toast.setText(message);
        toast.show();
    }

}
