/*
 * A yes/no dialog that shows one message. Each button press calls MessageCallback.onResult with
 * the stored request code, passing true for yes and false for no. The message can be set before or
 * after the view exists. The click listener does not dismiss the dialog itself.
 */
package app.dialog;

import android.support.v4.app.DialogFragment;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import com.bravevel.rainbow_application_300.R;

public class MessageDialog extends DialogFragment {

    private String message;
    TextView titleView;
    Button yesButton, noButton;
    /**
     * Defaults to 0. It lets one callback tell several dialogs apart.
     */
    private int requestCode = 0;
    private MessageCallback callback;

    private void initViews(View v) {
        titleView = (TextView) v.findViewById(R.id.tv_message_title);
        yesButton = (Button)v.findViewById(R.id.btn_msg_yes);
        yesButton.setOnClickListener(clickListener);
        noButton = (Button)v.findViewById(R.id.btn_msg_no);
        noButton.setOnClickListener(clickListener);

        titleView.setText(message);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // callback must be set before a button is pressed, since it is called without a check.
            if (view == yesButton)         callback.onResult(requestCode, true);
            else if (view == noButton)     callback.onResult(requestCode, false);
        }
    };

    public MessageDialog() {
        super();
    }

    public void setCallback(MessageCallback cb) {
        callback = cb;
    }

    public void setRequestCode(int code) {
        requestCode = code;
    }

    /**
     * Stored for initViews, and applied at once if the view already exists.
     */
    public void setMessage(String msg) {
        message = msg;
        if (titleView != null)      titleView.setText(message);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View v
                = inflater.inflate(R.layout.dialog_message,
                container, false);
        Dialog dialog = getDialog();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        initViews(v);

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
