/*
 * Shows the DSP settings page and turns taps, seek bar moves and dialog choices into calls on the
 * injected DspController, while reading the device's current values back from the BTService to
 * display them. Both collaborators are handed in through setService and setDspController and are
 * used without null checks, so they must be set before the page is clicked or refreshAll runs. One
 * ListDialog serves two lists, chosen by dialogKind and soundGroup, which showSoundList sets and
 * the dialog callback later reads to fill and handle the list. A MessageDialog confirms the two
 * resets, told apart by request code. currentMode is the 1-based preset slot that recall, save,
 * preset reset and name display all act on.
 */
package app.eq.peq;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.dialog.ListDialog;
import app.dialog.ListDialogCallback;
import app.dialog.MessageCallback;
import app.dialog.MessageDialog;
import app.usb.storage.EqMath;

import com.bravevel.rainbow_application_300.R;
import com.bravevel.rainbow_application_300.service.BTService;

import java.io.UnsupportedEncodingException;

/**
 * Settings page: speaker group sounds, noise gate, DSP mode presets and input volumes.
 */
public class SoundSettingFragment extends android.support.v4.app.Fragment {

    /**
     * View ids of the four group rows; position i here is the same group index used by the group
     * arrays and by soundGroup values 0 to 3.
     */
    private static final int[] layoutGroupIds = {
            R.id.layout_group_1, R.id.layout_group_2, R.id.layout_group_3, R.id.layout_group_4
    };

    /**
     * 1-based mode number; the BTService slot read for it is currentMode - 1, and selectMode only
     * accepts values above 0.
     */
    private int currentMode = 0x01;
    /**
     * Four-element arrays filled by bindViews, one entry per group row; the switch cases below map
     * index 0 to front, 1 to rear, 2 to sw and 3 to sub.
     */
    private LinearLayout[] groupLayouts;
    private TextView[] groupLabels1;
    private TextView[] groupLabels2;
    private ImageView[] groupLinkIcons;
    private ToggleButton linkFrontButton;
    private ToggleButton linkRearButton;
    private ToggleButton linkSwButton;
    private ToggleButton linkAllButton;
    private Button noiseGateSubButton;
    private Button noiseGateAddButton;
    private TextView noiseGateText;
    /**
     * Index into EqMath.noiseGateSteps, kept between 0 and the table's last index by the plus and
     * minus buttons; the number shown on screen is this index, not the step value.
     */
    private int noiseGateIndex;
    private Button setupModeButton;
    private Button callModeButton;
    private Button saveModeButton;
    private Button deleteModeButton;
    private EditText modeNameEdit;
    private Button resetFactoryButton;
    /**
     * Scratch value written by both loadModeName and the mode list; if GBK decoding throws, it
     * keeps whatever name was stored before.
     */
    private String modeName;
    private SeekBar volUsbSeek;
    private SeekBar volBtSeek;
    private SeekBar volOptSeek;
    private TextView volUsbText;
    private TextView volBtText;
    private TextView volOptText;
    private TextView aboutDeviceText;

    private ListDialog soundListDialog;
    /**
     * 0 means the speaker group sound list, 1 means the mode preset list.
     */
    private int dialogKind;
    /**
     * 0 to 3 picks one group row, 4 picks the link-all list; only changed when a sound list is
     * opened.
     */
    private int soundGroup;
    private MessageDialog messageDialog;

    private BTService btService;
    private DspController dspController;

    /**
     * Dispatches on the identity of the clicked view, so every view that uses this listener must
     * be one of the fields compared below.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int i;

            // A tap on either label or the link icon of a row acts on that row: a selected row is
            // deselected and its group is sent sound 0; an unselected row opens the sound list,
            // and the row is only marked selected once an item is chosen in onItemClick.
            for (i = 0; i < 4; i++) {
                if ((v == groupLabels1[i]) || (v == groupLabels2[i]) || (v == groupLinkIcons[i])) {
                    if (groupLayouts[i].isSelected()) {
                        groupLayouts[i].setSelected(false);
                        switch (i) {
                            case 0:
                                dspController.setFrontSound(0);
                                break;
                            case 1:
                                dspController.setRearSound(0);
                                break;
                            case 2:
                                dspController.setSwSound(0);
                                break;
                            case 3:
                                dspController.setSubSound(0);
                                break;
                        }
                    }
                    else {
                        showSoundList(0, i);
                    }
                }
            }

            // A ToggleButton has already flipped its checked state when onClick runs, so checked
            // here means the user just switched it on. The code turns it back off and only
            // re-checks it when a sound is picked; switching it off sends sound 0 instead.
            if (v == linkFrontButton) {
                if (linkFrontButton.isChecked()) {
                    linkFrontButton.setChecked(false);
                    // While link-all is on, switching on the front link does not open a list but
                    // sends unlinkAll; the same holds for the rear link below.
                    if (!linkAllButton.isChecked()) {
                        showSoundList(0, 0);
                    }
                    else {
                        dspController.unlinkAll();
                    }
                }
                else {
                    dspController.setFrontSound(0);
                }
            }
            else if (v == linkRearButton) {
                if (linkRearButton.isChecked()) {
                    linkRearButton.setChecked(false);
                    if (!linkAllButton.isChecked()) {
                        showSoundList(0, 1);
                    }
                    else {
                        dspController.unlinkAll();
                    }
                }
                else {
                    dspController.setRearSound(0);
                }
            }
            else if (v == linkSwButton) {
                if (linkSwButton.isChecked()) {
                    linkSwButton.setChecked(false);
                    showSoundList(0, 2);
                }
                else {
                    dspController.setSwSound(0);
                }
            }
            else if (v == linkAllButton) {
                // Same pattern as the other links, using list group 4; the all choice is committed
                // in onItemClick.
                if (linkAllButton.isChecked()) {
                    linkAllButton.setChecked(false);
                    showSoundList(0, 4);
                }
                else {
                    dspController.setAllSound(0);
                }
            }
            else if (v == setupModeButton) {
                // Mode list; the group argument is ignored for kind 1.
                showSoundList(1, 0);
            }
            else if (v == callModeButton) {
                dspController.recallMode(currentMode);
            }
            else if (v == saveModeButton) {
                try {
                    // The edited name is sent as GBK bytes for the current slot; if the charset is
                    // unsupported nothing is sent.
                    dspController.saveMode(currentMode, modeNameEdit.getText().toString().getBytes("GBK"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            else if (v == deleteModeButton) {
                // Request code 1 is read by messageListener as a preset reset and needs a positive
                // answer first.
                showMessageDialog(1, getResources().getString(R.string.reset_preset));
            }
            else if (v == noiseGateSubButton) {
                // Decrement clamped at 0: pressing minus at index 0 keeps 0 and re-sends
                // noiseGateSteps[0].
                noiseGateIndex--;
                if (noiseGateIndex < 0) {
                    noiseGateIndex = 0;
                }
                dspController.setParam(1566, EqMath.noiseGateSteps[noiseGateIndex]);
                noiseGateText.setText(String.format("%d", noiseGateIndex));
            }
            else if (v == noiseGateAddButton) {
                // Increment clamped at the last index of noiseGateSteps, so the array read below
                // never goes out of range.
                noiseGateIndex++;
                if (noiseGateIndex >= EqMath.noiseGateSteps.length) {
                    noiseGateIndex = EqMath.noiseGateSteps.length - 1;
                }
                dspController.setParam(1566, EqMath.noiseGateSteps[noiseGateIndex]);
                noiseGateText.setText(String.format("%d", noiseGateIndex));
            }
            else if (v == resetFactoryButton) {
                // Request code 0 is read by messageListener as a factory reset.
                showMessageDialog(0, getResources().getString(R.string.reset_factory));
            }

            // Runs after every click, so the mode name field loses focus whatever was tapped.
            modeNameEdit.clearFocus();
        }
    };

    /**
     * Only user drags send a value, so setProgress calls in loadVolumes update the screen without
     * writing back to the device. Progress, 0 to 50 from setMax(0x32), indexes EqMath.volumeSteps,
     * so that table needs at least 51 entries; the step is encoded and sent to the same parameter
     * number loadVolumes reads for that bar.
     */
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                if (seekBar == volUsbSeek) {
                    volUsbText.setText(String.format("%d", progress));
                    dspController.setParam(1909, EqMath.encodeValue(false, EqMath.volumeSteps[progress]));
                }
                else if (seekBar == volBtSeek) {
                    volBtText.setText(String.format("%d", progress));
                    dspController.setParam(1901, EqMath.encodeValue(false, EqMath.volumeSteps[progress]));
                }
                else if (seekBar == volOptSeek) {
                    volOptText.setText(String.format("%d", progress));
                    dspController.setParam(1917, EqMath.encodeValue(false, EqMath.volumeSteps[progress]));
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Bridges the shared ListDialog to this page: the title and items come from dialogKind and
     * soundGroup, and a chosen index is turned into a device call.
     */
    ListDialogCallback soundListListener = new ListDialogCallback() {
        @Override
        public void onListEmpty() {
            switch (dialogKind) {
                case 0:
                    switch (soundGroup) {
                        case 0:
                            soundListDialog.setTitle(getResources().getString(R.string.sound_front_text));
                            // Item ids are array positions from 0, which onItemClick offsets per
                            // group; the string array is fetched again on each pass.
                            for (int i = 0; i < getResources().getStringArray(R.array.sound_front_item).length; i++) {
                                soundListDialog.addItem(
                                        i, getResources().getStringArray(R.array.sound_front_item)[i]);
                            }
                            break;
                        case 1:
                            soundListDialog.setTitle(getResources().getString(R.string.sound_rear_text));
                            for (int i = 0; i < getResources().getStringArray(R.array.sound_rear_item).length; i++) {
                                soundListDialog.addItem(
                                        i, getResources().getStringArray(R.array.sound_rear_item)[i]);
                            }
                            break;
                        case 2:
                            soundListDialog.setTitle(getResources().getString(R.string.sound_sw_text));
                            for (int i = 0; i < getResources().getStringArray(R.array.sound_sw_item).length; i++) {
                                soundListDialog.addItem(
                                        i, getResources().getStringArray(R.array.sound_sw_item)[i]);
                            }
                            break;
                        case 3:
                            soundListDialog.setTitle(getResources().getString(R.string.sound_b_text));
                            for (int i = 0; i < getResources().getStringArray(R.array.sound_b_item).length; i++) {
                                soundListDialog.addItem(
                                        i, getResources().getStringArray(R.array.sound_b_item)[i]);
                            }
                            break;
                        case 4:
                            soundListDialog.setTitle(getResources().getString(R.string.sound_all_text));
                            for (int i = 0; i < getResources().getStringArray(R.array.sound_all_item).length; i++) {
                                soundListDialog.addItem(
                                        i, getResources().getStringArray(R.array.sound_all_item)[i]);
                            }
                            break;
                    }
                    break;
                case 1:
                    soundListDialog.setTitle(getResources().getString(R.string.setup_mode_text));
                    // Lists the six preset slots 0 to 5: a slot with a stored name shows it
                    // decoded as GBK, otherwise the default label plus slot number plus 1, so slot
                    // 0 reads as mode 1.
                    for (int i = 0; i < 6; i++) {
                        try {
                            int len = btService.getSlot(i).getNameLength();
                            if (len > 0) {
                                modeName = new String(btService.getSlot(i).getName(),
                                        0, len, "GBK");
                            }
                            else {
                                modeName = String.format("%s%d", getResources().getString(R.string.dsp_mode_name), i + 1);
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        soundListDialog.addItem(i, modeName);
                    }
                    break;
            }
        }

        // Applies the choice for the list kind set by showSoundList, then closes the list.
        @Override
        public void onItemClick(int index) {
            switch (dialogKind) {
                case 0:
                    // each group's sound numbers start at its own offset
                    switch (soundGroup) {
                        // Worked numbers: front item 0 sends 1, rear item 1 sends 4, sw item 0
                        // sends 5, sub item 2 sends 9. Sub has no link toggle, so only its row is
                        // selected.
                        case 0:
                            groupLayouts[0].setSelected(true);
                            linkFrontButton.setChecked(true);
                            dspController.setFrontSound(index + 1);
                            break;
                        case 1:
                            groupLayouts[1].setSelected(true);
                            linkRearButton.setChecked(true);
                            dspController.setRearSound(index + 3);
                            break;
                        case 2:
                            groupLayouts[2].setSelected(true);
                            linkSwButton.setChecked(true);
                            dspController.setSwSound(index + 5);
                            break;
                        case 3:
                            groupLayouts[3].setSelected(true);
                            dspController.setSubSound(index + 7);
                            break;
                        case 4:
                            // Choosing an all sound first unchecks the front and rear links and
                            // sends both sound 0, then checks link-all; the sw link is left as it
                            // is.
                            linkFrontButton.setChecked(false);
                            linkRearButton.setChecked(false);
                            dspController.setFrontSound(0);
                            dspController.setRearSound(0);
                            linkAllButton.setChecked(true);
                            dspController.setAllSound(index + 1);
                            break;
                    }
                    break;
                case 1:
                    // List ids are 0-based while modes are 1-based.
                    selectMode(index + 1);
                    break;
            }

            // Dismisses and drops the dialog, so the next showSoundList builds a new, empty
            // instance that is filled again for the new kind.
            closeSoundList();
        }
    };

    /**
     * The dialog is closed first for any answer; a reset runs only on a positive result, and a
     * preset reset uses currentMode as it is when the user answers.
     */
    MessageCallback messageListener = new MessageCallback() {
        @Override
        public void onResult(int requestCode, boolean result) {
            closeMessageDialog();
            if (requestCode == 0) {
                if (result) {
                    dspController.resetFactory();
                }
            }
            else if (requestCode == 1) {
                if (result) {
                    dspController.resetPreset(currentMode);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout without attaching it; bindViews must run here because the listeners
        // and refresh methods use the fields it sets.
        View view = inflater.inflate(R.layout.fragment_setting, container, false);

        bindViews(view);
        return view;
    }

    public void setService(BTService service) {
        btService = service;
    }

    public void setDspController(DspController controller) {
        dspController = controller;
    }

    /**
     * Reads noise gate, mode name and volumes from btService; needs the view bound and the service
     * set.
     */
    public void refreshAll() {
        loadNoiseGate();
        loadModeName();
        loadVolumes();
    }

    /**
     * Builds the display name for slot currentMode - 1, falling back to the default label numbered
     * by currentMode, and shows it in both the name field and the setup button.
     */
    public void loadModeName() {
        try {
            int len = btService.getSlot(currentMode - 1).getNameLength();
            if (len > 0) {
                modeName = new String(btService.getSlot(currentMode - 1).getName(),
                        0, len, "GBK");
            }
            else {
                modeName = String.format("%s%d", getResources().getString(R.string.dsp_mode_name), currentMode);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        modeNameEdit.setText(modeName);
        setupModeButton.setText(modeName);
    }

    /**
     * Ignores 0 and negative values, so currentMode stays at least 1.
     */
    public void selectMode(int index) {
        if (index > 0) {
            currentMode = index;
            loadModeName();
        }
    }

    @Override
    public void onDestroy() {
        // From here on any click or dialog callback that reaches dspController would throw.
        dspController = null;
        super.onDestroy();
    }


    /**
     * track_title holds two labels per group, at i * 2 and i * 2 + 1, so it needs at least eight
     * entries.
     */
    private void bindViews(View view) {
        groupLayouts = new LinearLayout[4];
        groupLabels1 = new TextView[4];
        groupLabels2 = new TextView[4];
        groupLinkIcons = new ImageView[4];

        for (int i = 0; i < 4; i++) {
            groupLayouts[i] = (LinearLayout) view.findViewById(layoutGroupIds[i]);
            groupLabels1[i] = (TextView) groupLayouts[i].findViewById(R.id.tv_group_1);
            groupLabels1[i].setOnClickListener(buttonClickListener);
            groupLabels1[i].setText(getResources().getStringArray(R.array.track_title)[i * 2 + 0]);
            groupLabels2[i] = (TextView) groupLayouts[i].findViewById(R.id.tv_group_2);
            groupLabels2[i].setOnClickListener(buttonClickListener);
            groupLabels2[i].setText(getResources().getStringArray(R.array.track_title)[i * 2 + 1]);
            groupLinkIcons[i] = (ImageView) groupLayouts[i].findViewById(R.id.iv_group_link);
            groupLinkIcons[i].setOnClickListener(buttonClickListener);
        }

        linkFrontButton = (ToggleButton) view.findViewById(R.id.btn_link_front);
        linkFrontButton.setOnClickListener(buttonClickListener);
        linkRearButton = (ToggleButton) view.findViewById(R.id.btn_link_rear);
        linkRearButton.setOnClickListener(buttonClickListener);
        linkSwButton = (ToggleButton) view.findViewById(R.id.btn_link_sw);
        linkSwButton.setOnClickListener(buttonClickListener);
        linkAllButton = (ToggleButton) view.findViewById(R.id.btn_link_all);
        linkAllButton.setOnClickListener(buttonClickListener);

        noiseGateText = (TextView) view.findViewById(R.id.tv_noise_gate);
        noiseGateSubButton = (Button) view.findViewById(R.id.btn_noise_gate_sub);
        noiseGateSubButton.setOnClickListener(buttonClickListener);
        noiseGateAddButton = (Button) view.findViewById(R.id.btn_noise_gate_add);
        noiseGateAddButton.setOnClickListener(buttonClickListener);

        setupModeButton = (Button) view.findViewById(R.id.btn_setup_mode);
        setupModeButton.setOnClickListener(buttonClickListener);
        callModeButton = (Button) view.findViewById(R.id.btn_call_mode);
        callModeButton.setOnClickListener(buttonClickListener);
        saveModeButton = (Button) view.findViewById(R.id.btn_save_mode);
        saveModeButton.setOnClickListener(buttonClickListener);
        deleteModeButton = (Button) view.findViewById(R.id.btn_delete_mode);
        deleteModeButton.setOnClickListener(buttonClickListener);
        modeNameEdit = (EditText) view.findViewById(R.id.ed_mode_name);
        // Starts with the name field unfocused, matching the clearFocus done after each click.
        modeNameEdit.clearFocus();

        resetFactoryButton = (Button) view.findViewById(R.id.btn_reset_factory);
        resetFactoryButton.setOnClickListener(buttonClickListener);

        volUsbSeek = (SeekBar) view.findViewById(R.id.seekbar_vol_usb);
        volUsbSeek.setOnSeekBarChangeListener(seekBarListener);
        // Maximum of 50 for all three volume bars.
        volUsbSeek.setMax(0x32);
        volBtSeek = (SeekBar) view.findViewById(R.id.seekbar_vol_bt);
        volBtSeek.setOnSeekBarChangeListener(seekBarListener);
        volBtSeek.setMax(0x32);
        volOptSeek = (SeekBar) view.findViewById(R.id.seekbar_vol_opt);
        volOptSeek.setOnSeekBarChangeListener(seekBarListener);
        volOptSeek.setMax(0x32);
        volUsbText = (TextView) view.findViewById(R.id.tv_vol_usb);
        volBtText = (TextView) view.findViewById(R.id.tv_vol_bt);
        volOptText = (TextView) view.findViewById(R.id.tv_vol_opt);

        aboutDeviceText = (TextView) view.findViewById(R.id.tv_about_device);
        // Shows the about label followed by the app name.
        aboutDeviceText.setText(String.format("%s %s",
                getResources().getString(R.string.about_device), getResources().getString(R.string.app_name)));
    }

    private void loadNoiseGate() {
        // Converts the stored raw value into a step index for display and for later plus and minus
        // presses.
        noiseGateIndex = EqMath.noiseGateStepOf(btService.getBlockCluster(1566));
        noiseGateText.setText(String.format("%d", noiseGateIndex));
    }

    private void loadVolumes() {
        // Each raw value is decoded, then turned into a step for its bar; setProgress here does
        // not trigger a send because fromUser is false.
        int vol = EqMath.volumeStepOf(EqMath.decodeValue(btService.getBlockCluster(1909)));
        volUsbSeek.setProgress(vol);
        volUsbText.setText(String.format("%d", vol));

        vol = EqMath.volumeStepOf(EqMath.decodeValue(btService.getBlockCluster(1901)));
        volBtSeek.setProgress(vol);
        volBtText.setText(String.format("%d", vol));

        vol = EqMath.volumeStepOf(EqMath.decodeValue(btService.getBlockCluster(1917)));
        volOptSeek.setProgress(vol);
        volOptText.setText(String.format("%d", vol));
    }

    /**
     * For kind 1 soundGroup keeps its old value. An existing dialog is reused, and the isAdded
     * check keeps a second tap from showing it twice.
     */
    private void showSoundList(int kind, int group) {
        dialogKind = kind;
        if (dialogKind == 0) {
            soundGroup = group;
        }

        if (soundListDialog == null) {
            soundListDialog = new ListDialog();
            soundListDialog.setCallback(soundListListener);
        }

        if (!soundListDialog.isAdded()) {
            soundListDialog.show(getFragmentManager(), "dialog_style");
        }
    }

    private void closeSoundList() {
        if (soundListDialog != null) {
            soundListDialog.dismiss();
            soundListDialog = null;
        }
    }

    /**
     * Request code and message are set after show, so reopening while the dialog is already up
     * just updates its text and code.
     */
    private void showMessageDialog(int requestCode, String message) {
        if (messageDialog == null) {
            messageDialog = new MessageDialog();
            messageDialog.setCallback(messageListener);
            messageDialog.setCancelable(false);
        }

        if (!messageDialog.isAdded()) {
            messageDialog.show(getFragmentManager(), "message_dialog");
        }

        messageDialog.setRequestCode(requestCode);
        messageDialog.setMessage(message);
    }

    /**
     * Dropping the instance means the next confirmation builds a new, non-cancelable dialog.
     */
    private void closeMessageDialog() {
        if (messageDialog != null) {
            messageDialog.dismiss();
            messageDialog = null;
        }
    }
}
