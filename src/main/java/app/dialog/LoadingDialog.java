package app.dialog;

import android.support.v4.app.DialogFragment;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import com.bravevel.rainbow_application_300.R;

public class LoadingDialog extends DialogFragment {
    private ImageView loadingImage;
    private TextView tipView;
    private TextView progressView;
    private String tip;
    private Context context;

    /**
     * The constructor takes a Context, which is why the ValidFragment lint warning is suppressed.
     * The context is only used to load the animation; a dialog that the framework rebuilds through
     * the no-argument constructor loads it from its activity.
     */
    @SuppressLint("ValidFragment")
    public LoadingDialog(Context ctx) {
        super();
        context = ctx;
    }

    public LoadingDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (context == null) {
            context = getActivity();
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View v
                = inflater.inflate(R.layout.dialog_loading,
                container, false);
        Dialog dialog = getDialog();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingImage = (ImageView)v.findViewById(R.id.iv_loading);
        tipView = (TextView)v.findViewById(R.id.tv_tip);
        progressView = (TextView)v.findViewById(R.id.tv_progress);
        // Applies a tip set before the view existed. Progress starts blank.
        tipView.setText(tip);
        progressView.setText("");

        Animation animation = AnimationUtils.loadAnimation(context,
                R.anim.loading_animation);

        loadingImage.startAnimation(animation);

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The progress methods may be called before the view exists; the null checks make them do
     * nothing then.
     */
    public void clearProgress() {
        if (progressView != null)       progressView.setText("");
    }

    public void setProgress(int percent) {
        if (progressView != null)       progressView.setText(percent + "%");
    }

    /**
     * The tip is stored so onCreateView can apply it if the view is not yet created; otherwise it is
     * shown at once.
     */
    public void setTip(String tip) {
        this.tip = tip;
        if (tipView != null)    tipView.setText(tip);
    }
}
