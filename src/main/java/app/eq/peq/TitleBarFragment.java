/*
 * Builds a title bar with back, input and connect buttons. It passes every click through one
 * handler, which turns the pressed view into an action code for TitleBarListener. The setters
 * change which layout is shown, the toggle state and the input label. They need onCreateView to
 * have run first. onDestroy drops the listener.
 */
package app.eq.peq;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import android.support.v4.app.Fragment;

import com.bravevel.rainbow_application_300.R;

public class TitleBarFragment extends Fragment {
	private Button backButton;
	private ToggleButton connectToggle;
	private TitleBarListener listener;

	private Button inputButton;
	private LinearLayout backLayout;
	private LinearLayout companyLayout;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.fragment_title_bar, container, false);
		backLayout = (LinearLayout) view.findViewById(R.id.layout_back);
		companyLayout = (LinearLayout) view.findViewById(R.id.layout_company_ui);

		backButton = (Button) view.findViewById(R.id.btn_back);
		backButton.setOnClickListener(clickListener);
		inputButton = (Button) view.findViewById(R.id.btn_input);
		inputButton.setOnClickListener(clickListener);
		connectToggle = (ToggleButton) view.findViewById(R.id.btn_dev_connect);
		connectToggle.setOnClickListener(clickListener);

		return view;
	}

	// actions: 0 = back, 1 = connect toggle, 2 = input select
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Needs a listener set, and the view not yet torn down, since onDestroy clears it.
			if (v == backButton) {
				listener.onAction(0, false);
			} else if (v == connectToggle) {
				// By the time this runs, the toggle has already flipped, so isChecked gives the
				// new state.
				listener.onAction(1, connectToggle.isChecked());
			} else if (v == inputButton) {
				listener.onAction(2, false);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		listener = null;
		super.onDestroy();
	}

	/**
	 * Exactly one of the back and company layouts is visible at a time.
	 */
	public void setBackVisible(boolean backVisible) {
		if (backVisible) {
			backLayout.setVisibility(View.VISIBLE);
			companyLayout.setVisibility(View.GONE);
		} else {
			backLayout.setVisibility(View.GONE);
			companyLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * setChecked does not fire the click listener, so this reports no action.
	 */
	public void setConnected(boolean connected) {
		connectToggle.setChecked(connected);
	}

	public void setInputIndex(int index) {
		// The index is 1-based, so 2 shows the array's second item; 0 or below leaves the text
		// unchanged.
		if (index > 0) {
			inputButton.setText(getResources().getTextArray(R.array.input_item)[index - 1]);
		}
	}

	public void setListener(TitleBarListener listener) {
		this.listener = listener;
	}

}
