/*
 * Drives a parametric EQ editing screen that hosts 31 band child fragments, a low and a high
 * filter fragment and a limiter fragment. It fills them from BTService at offsets that depend on
 * profileIndex, and lets the user edit one parameter at a time. paramMode picks that parameter: 0
 * band frequency, 1 band gain, 2 band Q, 3 selected filter frequency, 4 limiter threshold, 5
 * limiter reply time. Holding sub/add runs a VolumeRamp whose steps reach bandValueListener, which
 * updates the editing state and calls applyParamValue to push the encoded value to the
 * MainEqListener callback and the child fragment. setCallback and setBtService must be called, and
 * onCreateView must have built the children, before handlers or refreshAllParams run.
 */
package app.eq.peq;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.bluetooth.audio.VolumeListener;
import app.bluetooth.audio.VolumeRamp;

import com.bravevel.rainbow_application_300.R;
import com.bravevel.rainbow_application_300.service.BTService;

public class EqSetupFragment extends android.support.v4.app.Fragment{
	/**
	 * Container ids for the band slots; entry i receives bands[i] and becomes bandLayouts[i], so
	 * the order must follow the band numbering.
	 */
	private static final int[] bandLayoutIds = {
			R.id.layout_track_peq_1,
			R.id.layout_track_peq_2,
			R.id.layout_track_peq_3,
			R.id.layout_track_peq_4,
			R.id.layout_track_peq_5,
			R.id.layout_track_peq_6 ,
			R.id.layout_track_peq_7,
			R.id.layout_track_peq_8,
			R.id.layout_track_peq_9,
			R.id.layout_track_peq_10,
			R.id.layout_track_peq_11,
			R.id.layout_track_peq_12,
			R.id.layout_track_peq_13,
			R.id.layout_track_peq_14,
			R.id.layout_track_peq_15,
			R.id.layout_track_peq_16,
			R.id.layout_track_peq_17,
			R.id.layout_track_peq_18,
			R.id.layout_track_peq_19,
			R.id.layout_track_peq_20,
			R.id.layout_track_peq_21,
			R.id.layout_track_peq_22,
			R.id.layout_track_peq_23,
			R.id.layout_track_peq_24,
			R.id.layout_track_peq_25,
			R.id.layout_track_peq_26,
			R.id.layout_track_peq_27,
			R.id.layout_track_peq_28,
			R.id.layout_track_peq_29,
			R.id.layout_track_peq_30,
			R.id.layout_track_peq_31
	};
	private MainEqListener callback;
	private VolumeRamp peqController;
	private BTService btService;
	private TextView tvBypassCover;
	private TextView tvBypassCover1;
	private ToggleButton btnPeqMode;
	private ToggleButton btnEqPass;
	private Button btnEqReset;
	private Button btnPeqUp;
	private Button btnPeqDown;
	private Button btnPeqSub;
	private Button btnPeqAdd;
	private TextView tvPeqParams;
	private HorizontalScrollView scrollView;
	private LinearLayout[] bandLayouts;
	private PeqBandFragment[] bands;
	private FilterFragment lowFilter;
	private FilterFragment highFilter;
	private LimiterFragment limiter;
	private LinearLayout limiterLayout;
	/**
	 * Only values 0 to 5 are used; the up/down buttons cycle 0-2 and 4-5 as separate rings and
	 * leave 3 fixed.
	 */
	private int paramMode = 1;
	private int bandWidth;
	private int scrollWindowWidth;
	private int scrollMaxWidth;
	private int freqIndex;
	/**
	 * qIndex and qValue hold the selected filter's frequency for mode 3, as an index into
	 * EqMath.frequencies and as the decoded value.
	 */
	private int qIndex;
	/**
	 * gainIndex and gainDb hold the band Q state for mode 2, as an index into the precision table
	 * that powerFlag selects and as that table's value.
	 */
	private int gainIndex;
	private int limiterThreshold;
	private int limiterRelease;
	/**
	 * 0 selects the low filter; any other value is treated as the high filter.
	 */
	private int filterType;
	private int profileIndex;
	private double freqValue;
	private double qValue;
	private double gainDb;
	/**
	 * Band whose values fill the editing state; starts at 0.
	 */
	private int currentBand;
	/**
	 * 1 when the mode toggle is unchecked (all three band parameters editable); 0 when checked
	 * (up/down hidden, band taps edit gain only).
	 */
	private int peqMode=1;
	/**
	 * Band gain in tenths of a dB offset by 200: 200 is 0.0 dB, 250 is +5.0 dB, and the ramp range
	 * 0..400 spans -20.0 to +20.0 dB.
	 */
	private int gainValue;
	private View.OnClickListener clickListener=new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// Clicks from the two bypass cover views match no branch and have no effect here. For
			// the mode toggle, updateBypassVisibility may force paramMode to 1 before
			// refreshAllParams rereads every value from btService.
			if(view==btnPeqMode){
				if(btnPeqMode.isChecked()){
					peqMode=0;
				}else{
					peqMode=1;
				}
				callback.onPeqModeChanged(peqMode);
				updateBypassVisibility();
				refreshAllParams();
			}else if(view==btnEqPass) {
				callback.onEqPassChanged(btnEqPass.isChecked());
			}else if(view==btnEqReset){
					callback.onEqResetClick();
			}else if(view==btnPeqUp){
				// Filter mode 3 has no neighbouring parameter, so up and down ignore it. Up walks
				// backward with wrap: 1 to 0, 0 to 2, 2 to 1, and in limiter modes 5 to 4 and 4 to
				// 5.
				if(paramMode==3){return;}
				if(paramMode==4||paramMode==5){
					paramMode--;
					if(paramMode<4){
						paramMode=5;
					}
					applyLimiterMode();
				}else{
					paramMode--;
					if(paramMode<0){
						paramMode=2;
					}
					applyBandMode(currentBand, true, paramMode);
				}
				updateParamText(paramMode);
			}else if(view==btnPeqDown){
				// Down walks forward with wrap: 0, 1, 2, 0 and 4, 5, 4, then highlights the new
				// parameter and refreshes the text.
				if(paramMode==3){return;}
				if(paramMode==4||paramMode==5){
					paramMode++;
					if(paramMode>5){
						paramMode=4;
					}
					applyLimiterMode();
				}else{
					paramMode++;
					if(paramMode>2){
						paramMode=0;
					}
					applyBandMode(currentBand, true, paramMode);
				}
				updateParamText(paramMode);
			}
		}
	};
	private View.OnTouchListener touchListener = new View.OnTouchListener(){
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// On press the ramp is reconfigured for the current paramMode before it starts, so
				// its bounds and start value match the edited parameter; e.g. mode 4 ramps within
				// 200..560 from limiterThreshold. Sub starts direction 1, add direction 0.
				if(motionEvent.getAction()==MotionEvent.ACTION_DOWN){
					if(view==btnPeqSub||view==btnPeqAdd){
						if(paramMode==1){
							peqController.setMinValue(0);
							peqController.setMaxValue(400);
							peqController.setCurrentValue(gainValue);
						}else if(paramMode==0){
							peqController.setMinValue(0);
							peqController.setMaxValue(app.usb.storage.EqMath.freqTable.length-1);
							peqController.setCurrentValue(freqIndex);
						}else if(paramMode==2){
							peqController.setMinValue(0);
							peqController.setMaxValue(app.usb.storage.EqMath.powerFlag?app.usb.storage.EqMath.highPrecisionValues.length-1:app.usb.storage.EqMath.lowPrecisionValues.length-1);
							peqController.setCurrentValue(gainIndex);
						}else if(paramMode==3){
							peqController.setMinValue(0);
							peqController.setMaxValue(app.usb.storage.EqMath.frequencies.length-1);
							peqController.setCurrentValue(qIndex);
						}else if(paramMode==4){
							peqController.setMinValue(200);
							peqController.setMaxValue(560);
							peqController.setCurrentValue(limiterThreshold);
						}else if(paramMode==5){
							peqController.setMinValue(3);
							peqController.setMaxValue(100);
							peqController.setCurrentValue(limiterRelease);
						}
						if(view==btnPeqSub){
							peqController.start(1);
						}else{
							peqController.start(0);
						}
					}
					// Returning false leaves the event unconsumed, so the button's own press
					// handling still runs.
					return false;
				}else if(motionEvent.getAction()==MotionEvent.ACTION_UP){
					// Release and cancel both stop the ramp, so a cancelled gesture ends it just
					// as a lifted finger does.
					if(view==btnPeqSub||view==btnPeqAdd){
						peqController.stop();
					}
				}else if(motionEvent.getAction()==MotionEvent.ACTION_CANCEL) {
					if (view == btnPeqSub || view == btnPeqAdd) {
						peqController.stop();
					}
				}
				return false;
			}
		};
	private VolumeListener bandValueListener = new VolumeListener(){
			@Override
			public void onValueChanged(int result) {
				if(paramMode==1){
					gainValue= result;
				}else if(paramMode==0){
					freqIndex = result;
					freqValue=app.usb.storage.EqMath.freqTable[freqIndex];
					app.usb.storage.FeatureFlags.trackEvent("EQSetupFragment","freq_index: "+freqIndex);
				}else if(paramMode==2){
					gainIndex=result;
					gainDb=app.usb.storage.EqMath.powerFlag?app.usb.storage.EqMath.highPrecisionValues[gainIndex]:app.usb.storage.EqMath.lowPrecisionValues[gainIndex];
				}else if(paramMode==3){
					// The low filter (type 0) is refused a frequency below the high filter's, and
					// the high filter (type 1) one above the low filter's. On refusal the ramp is
					// set back to qIndex, and applyParamValue below resends the unchanged qValue.
					double freqLow=app.usb.storage.EqMath.rawToFreq(lowFilter.getFreqValue());
					double freqHigh=app.usb.storage.EqMath.rawToFreq(highFilter.getFreqValue());
					// A filter may not be moved past the other filter; restore the previous value instead
					if((filterType==0&&app.usb.storage.EqMath.frequencies[result]<freqHigh)||
							(filterType==1&&app.usb.storage.EqMath.frequencies[result]>freqLow)){
						peqController.setCurrentValue(qIndex);
					}else{
						qIndex = result;
						qValue=app.usb.storage.EqMath.frequencies[qIndex];
					}
				}else if(paramMode==4){
					limiterThreshold=result;
				}else if(paramMode==5){
					limiterRelease=result;
				}
				applyParamValue();
			}
		};
	EqChannelListener bandListener=new EqChannelListener(){
			@Override
			public void onFreqClick(int channel) {
				// In peqMode 0 a frequency tap switches to gain editing instead; onQClick follows
				// the same rule.
				paramMode=peqMode==1?0:1;
				changeBand(channel);
				callback.onBandFreqClick(channel);
			}

			@Override
			public void onGainClick(int channel) {
				paramMode=1;
				changeBand(channel);
			}

			@Override
			public void onGainChange(int channel, int gainVal) {
				// A value from the band's own gain control arrives already in the 200-offset
				// encoding and is applied at once, after changeBand has loaded the band's values.
				paramMode=1;
				changeBand(channel);
				gainValue=gainVal;
				applyParamValue();
			}

			@Override
			public void onQClick(int channel) {
				paramMode=peqMode==1?2:1;
				changeBand(channel);
				callback.onBandQClick(channel);
			}
		};
	FilterListener filterListener=new FilterListener(){
			@Override
			public void onFreqClick(int index) {
				// Every filter tap enters mode 3; setFilterType stores the received value as
				// filterType before the callback is told.
				paramMode = 3;
				setFilterType(index);
				callback.onFilterFreqClick(index);
			}

			@Override
			public void onTypeClick(int index) {
				paramMode = 3;
				setFilterType(index);
				callback.onFilterTypeClick(index);
			}

			@Override
			public void onRateClick(int order) {
				paramMode=3;
				setFilterType(order);
				callback.onFilterRateClick(order);
			}
		};
	LimiterListener limiterListener=new LimiterListener(){
			@Override
			public void onRangeClick() {
				// onRangeClick edits the threshold (4) and onReplyTimeClick the reply time (5);
				// refreshLimiterUi first reads the limiter's shown values into the editing state.
				paramMode = 4;
				refreshLimiterUi();
			}

			@Override
			public void onReplyTimeClick() {
				paramMode = 5;
				refreshLimiterUi();
			}

			@Override
			public void onReleaseTimeClick() {
				paramMode = 4;
				refreshLimiterUi();
				callback.onLimiterReleaseClick();
			}
		};
	/**
	 * gainValue 200 shows 0.0 dB; limiterThreshold 200 and limiterRelease 3 equal the ramp
	 * minimums for modes 4 and 5. The index-0 lookups need every EqMath table used here to be
	 * non-empty.
	 */
	public EqSetupFragment(){
		filterType = 1;
		paramMode = 1;
		gainValue = 200;
		freqIndex = 0;
		freqValue = app.usb.storage.EqMath.freqTable[freqIndex];
		qIndex = 0;
		qValue = app.usb.storage.EqMath.frequencies[qIndex];
		gainIndex = 0;
		gainDb = app.usb.storage.EqMath.powerFlag ? app.usb.storage.EqMath.highPrecisionValues[gainIndex] : app.usb.storage.EqMath.lowPrecisionValues[gainIndex];
		limiterThreshold = 200;
		limiterRelease = 3;
		profileIndex = 0;
	}
	private void clearParams(){
	}
	/**
	 * Clears all three highlights of the band, then, when selected, lights the one for mode 0, 1
	 * or 2; modes 3 to 5 leave the band unhighlighted.
	 */
	private void applyBandMode(int channel, boolean selected, int mode){
		bands[channel].setGainSelected(false);
		bands[channel].setFreqSelected(false);
		bands[channel].setQSelected(false);
		if(selected){
			if(mode==0){
				bands[channel].setFreqSelected(true);
			}else if(mode==1){
				bands[channel].setGainSelected(true);
			}else if(mode==2){
				bands[channel].setQSelected(true);
			}
		}
	}
	/**
	 * Mode 1 example: gainValue 165 gives (165-200)/10 = -3.5, shown as "-3.5dB". Mode 2 shows
	 * three decimals with powerFlag, else two. Modes 4 and 5 convert raw codes through EqMath, and
	 * String.format uses the default locale's decimal separator.
	 */
	private void updateParamText(int mode){
		if(mode==1){
			double gainDb=(gainValue -200)/(double)10;
			tvPeqParams.setText(String.format("%.1fdB", gainDb));
		}else if(mode==0){
			double freq=freqValue;
			tvPeqParams.setText(app.usb.storage.EqMath.formatFreq(freq));
		}else if(mode==2){
			if(app.usb.storage.EqMath.powerFlag) {
				tvPeqParams.setText(String.format("%.3f", gainDb));
			}else{
				tvPeqParams.setText(String.format("%.2f", gainDb));
			}
		}else if(mode==3){
			double q=qValue;
			tvPeqParams.setText(app.usb.storage.EqMath.formatValue(q,filterType));
		}else if(mode==4){
			double threshold=app.usb.storage.EqMath.indexToGain(limiterThreshold);
			tvPeqParams.setText(String.format("%.1fdB", threshold));
		}else if(mode==5){
			double release=app.usb.storage.EqMath.indexToMs(limiterRelease);
			tvPeqParams.setText(String.format("%.1fms", release));
		}
	}
	/**
	 * Sends the encoded value both to the callback and to the matching child, so the screen
	 * mirrors what was sent. The local gainDb, gainIndex and freqValue shadow the fields and leave
	 * them unchanged. Example for mode 1: gainValue 250 gives 5.0 dB, passed to toRawCode. Modes 4
	 * and 5 send the raw ramp values.
	 */
	private void applyParamValue(){
		if(paramMode==1){
			double gainDb=(gainValue -200)/(double)10;
			int gainIndex = app.usb.storage.EqMath.toRawCode(gainDb);
			callback.onBandGainChanged(gainIndex);
			bands[currentBand].setGainIndex(gainIndex);
		}else if(paramMode==0){
			int freqValue = app.usb.storage.EqMath.toCode(this.freqValue);
			callback.onBandFreqChanged(freqValue);
			bands[currentBand].setFreqIndex(freqValue);
		}else if(paramMode==2){
			int gainVal = app.usb.storage.EqMath.toScaled(gainDb);
			callback.onBandQChanged(gainVal);
			bands[currentBand].setQIndex(gainVal);
		}else if(paramMode==3){
			int index= app.usb.storage.EqMath.toCode(qValue);
			if(filterType==0){
				callback.onLowFilterFreqChanged(index);
				lowFilter.setFreqValue(index);
			}else{
				callback.onHighFilterFreqChanged(index);
				highFilter.setFreqValue(index);
			}
		}else if(paramMode==4){
			callback.onLimiterThresholdChanged(limiterThreshold);
			limiter.setGain(limiterThreshold);
		}else if(paramMode==5){
			callback.onLimiterReplyTimeChanged(limiterRelease);
			limiter.setReplyTime(limiterRelease);
		}
		updateParamText(paramMode);
	}
	/**
	 * filterType must be set before refreshFilterParams, which reads the chosen filter's frequency
	 * into qIndex/qValue. Band and limiter highlights are cleared before the callback is told.
	 */
	private void setFilterType(int type){
		filterType=type;
		selectFilterTypeUi();
		refreshFilterParams();
		resetAllBands();
		resetLimiterButtons();
		callback.onFilterSelected(filterType);
	}
	private void resetFilterButtons(){
		lowFilter.setLayoutSelected(false);
		lowFilter.setFreqSelected(false);
		highFilter.setLayoutSelected(false);
		highFilter.setFreqSelected(false);
	}
	private void selectFilterTypeUi(){
		resetFilterButtons();
		if(filterType==0){
			lowFilter.setLayoutSelected(true);
			lowFilter.setFreqSelected(true);
		}else{
			highFilter.setLayoutSelected(true);
			highFilter.setFreqSelected(true);
		}
	}
	/**
	 * setQValue turns the filter's stored code into the exact frequency and the first matching
	 * table index.
	 */
	private void refreshFilterParams(){
		int freq = (filterType==0) ? lowFilter.getFreqValue():highFilter.getFreqValue();
		setQValue(freq);
		updateParamText(paramMode);
	}
	private void resetLimiterButtons(){
		limiter.setLayoutSelected(false);
		limiter.setRangeSelected(false);
		limiter.setReplyTimeSelected(false);
	}
	/**
	 * Lights only the limiter; callers clear the other sections. Modes other than 4 and 5 leave
	 * the range and reply highlights unchanged.
	 */
	private void applyLimiterMode(){
		limiter.setLayoutSelected(true);
		if(paramMode==4){
			limiter.setRangeSelected(true);
			limiter.setReplyTimeSelected(false);
		}else if(paramMode==5){
			limiter.setRangeSelected(false);
			limiter.setReplyTimeSelected(true);
		}
	}
	private void refreshLimiterParams(){
		setLimiterThreshold(limiter.getGain());
		setLimiterRelease(limiter.getReplyTime());
		updateParamText(paramMode);
	}
	public void setLimiterThreshold(int value){
		limiterThreshold=value;
	}
	public void setLimiterRelease(int value){
		limiterRelease=value;
	}
	/**
	 * Reading the limiter's values before any ramp starts makes the ramp begin from what the
	 * limiter shows; bands and filters are then unhighlighted.
	 */
	private void refreshLimiterUi(){
		applyLimiterMode();
		refreshLimiterParams();
		resetAllBands();
		resetFilterButtons();
		callback.onLimiterSelected();
	}
	/**
	 * Clears the track highlight and all three parameter highlights on every slot, hidden ones
	 * included.
	 */
	private void resetAllBands(){
		for(int i=0;i<bands.length;i++){
			bands[i].setTrackSelected(false);
			applyBandMode(i,false,paramMode);
		}
	}
	private void selectBand(int channel){
		resetAllBands();
		bands[channel].setTrackSelected(true);
		applyBandMode(channel, true, paramMode);
	}
	/**
	 * Does nothing when channel is already current, so callers needing fresh values for the same
	 * band load them with loadBandParams. In onGainChange for the current band, the new gain is
	 * applied straight after this call is skipped.
	 */
	private void changeBand(int channel){
		if(channel!=currentBand){
			currentBand=channel;
			selectBand(channel);
			loadBandParams(channel);
			resetFilterButtons();
			resetLimiterButtons();
			callback.onBandSelected(channel);
		}
	}
	/**
	 * The Q code goes through setGainIndex because the mode-2 state lives in gainIndex/gainDb.
	 */
	private void loadBandParams(int channel){
		int gainIndex= bands[channel].getGainIndex();
		int freqIndex= bands[channel].getFreqIndex();
		int qIndex= bands[channel].getQIndex();
		setGainValue(gainIndex);
		setFreqValue(freqIndex);
		setGainIndex(qIndex);
		updateParamText(paramMode);
	}
	/**
	 * The argument is a stored gain code, decoded to dB and then to 200-offset tenths: -3.5 dB
	 * gives 165. The cast truncates toward zero, and results below 0 are raised to 0.
	 */
	public void setGainValue(int freqIndex) {
		double freq = app.usb.storage.EqMath.indexToGain(freqIndex);
		gainValue = (int) (200 + freq * 10);
		if(gainValue<0)
			gainValue=0;
	}

	/**
	 * Picks the first freqTable entry at or above the decoded frequency, or index 0 when none is.
	 * freqValue keeps the decoded value rather than the table entry, so the text shows the exact
	 * frequency until the ramp moves.
	 */
	public void setFreqValue(int freqIndex) {
		double freq = app.usb.storage.EqMath.rawToFreq(freqIndex);
		int index=0;
		for(int i=0;i<app.usb.storage.EqMath.freqTable.length;i++){
			if(freq<=app.usb.storage.EqMath.freqTable[i]){
				index=i;
				break;
			}
		}
		this.freqIndex =index;
		freqValue=freq;
	}

	/**
	 * Same search as setFreqValue but over EqMath.frequencies, filling the filter-frequency state.
	 */
	public void setQValue(int freqIndex) {
		double freq=app.usb.storage.EqMath.rawToFreq(freqIndex);
		int index=0;
		for(int i=0;i<app.usb.storage.EqMath.frequencies.length;i++){
			if(freq<=app.usb.storage.EqMath.frequencies[i]){
				index=i;
				break;
			}
		}
		this.qIndex =index;
		qValue=freq;
	}

	/**
	 * Normalises the stored code through indexToQ and qToIndex to an index into the table
	 * powerFlag selects, then caches that table's value.
	 */
	public void setGainIndex(int index){
		gainIndex = app.usb.storage.EqMath.qToIndex(app.usb.storage.EqMath.indexToQ(index));
		gainDb=app.usb.storage.EqMath.powerFlag?app.usb.storage.EqMath.highPrecisionValues[gainIndex]:app.usb.storage.EqMath.lowPrecisionValues[gainIndex];
	}

	public void setProfileIndex(int index) {
		profileIndex = index;
	}

	public void setBtService(BTService btService){
		this.btService = btService;
	}
	public void setCallback(MainEqListener listener){
		callback = listener;
	}
	/**
	 * Rereads the values for the current profileIndex into the children, then restores the
	 * selection of the active mode so the editing state matches them.
	 */
	public void refreshAllParams(){
		// Only the first TimingConfig.bandCount bands are read from the device. Slots beyond that
		// are hidden in initBandViews.
		for (int i = 0; i < app.usb.protocol.TimingConfig.bandCount; i++) {
			loadBandGain(i);
			loadBandFreq(i);
			loadBandQ(i);
			loadBandType(i);
		}

		loadLowFilterFreq();
		loadHighFilterFreq();
		loadLowFilterType();
		loadHighFilterType();
		loadLimiterThreshold();
		loadLimiterReplyTime();
		loadLimiterReleaseTime();
		// changeBand skips the band that is already current, so loadBandParams is called as well.
		if(isPeqParamMode()){
			changeBand(currentBand);
			loadBandParams(currentBand);
		}else if(paramMode==3){
			setFilterType(filterType);
		}else if(paramMode==4||paramMode==5){
			refreshLimiterUi();
		}
		clearParams();
	}
	/**
	 * peqMode 0 hides up/down (INVISIBLE keeps their space) and forces gain editing on the current
	 * band; peqMode 1 shows them and leaves paramMode as it is.
	 */
	public void updateBypassVisibility(){
		if(peqMode==1){
			btnPeqUp.setVisibility(View.VISIBLE);
			btnPeqDown.setVisibility(View.VISIBLE);
		}else if(peqMode==0){
			btnPeqUp.setVisibility(View.INVISIBLE);
			btnPeqDown.setVisibility(View.INVISIBLE);
			paramMode=1;
			applyBandMode(currentBand, true,paramMode);
		}
	}
	/**
	 * Per-band values sit at the profile's base offset plus 4 per band; band 3 reads
	 * groupE[profileIndex] + 12. The freq, gain and Q loaders use the same layout with their own
	 * group tables.
	 */
	public void loadBandType(int i){
		int offset = app.usb.protocol.ProtocolTables.groupE[profileIndex] + i * 4;
		int gainIndex = btService.getBlockCluster(offset);
		bands[i].setChannelType(gainIndex);
	}
	/**
	 * Filter and limiter values each have a single offset per profile.
	 */
	public void loadHighFilterFreq(){
		int offset = app.usb.protocol.ProtocolTables.groupK[profileIndex];
		int gainIndex = btService.getBlockCluster(offset);
		highFilter.setFreqValue(gainIndex);
	}
	public void loadHighFilterType(){
		int offset = app.usb.protocol.ProtocolTables.groupL[profileIndex];
		int gainIndex = btService.getBlockCluster(offset);
		highFilter.setFilterByCode(gainIndex);
	}
	public void loadLowFilterFreq(){
		int offset = app.usb.protocol.ProtocolTables.groupI[profileIndex];
		int gainIndex = btService.getBlockCluster(offset);
		lowFilter.setFreqValue(gainIndex);
	}
	public void loadLowFilterType(){
		int offset = app.usb.protocol.ProtocolTables.groupJ[profileIndex];
		int gainIndex = btService.getBlockCluster(offset);
		// The low filter type is decoded with setFilterByAltCode, the high one with
		// setFilterByCode.
		lowFilter.setFilterByAltCode(gainIndex);
	}
	public void loadLimiterThreshold(){
		int offset = app.usb.protocol.ProtocolTables.groupM[profileIndex];
		int gainIndex = btService.getBlockCluster(offset);
		limiter.setGain(gainIndex);
	}
	public void loadLimiterReleaseTime(){
		int offset = app.usb.protocol.ProtocolTables.groupO[profileIndex];
		int gainIndex = btService.getBlockCluster(offset);
		int index = 0;
		// The stored ratio code is matched exactly against limiterReleaseCodes. If no entry matches, index
		// 0 is used.
		for(int i = 0; i< app.usb.storage.EqMath.limiterReleaseCodes.length; i++){
			if(gainIndex== app.usb.storage.EqMath.limiterReleaseCodes[i]){
				index=i;
				break;
			}
		}
		limiter.setReleaseTimeIndex(index);
	}
	public void loadLimiterReplyTime(){
		int offset = app.usb.protocol.ProtocolTables.groupN[profileIndex];
		int gainIndex = btService.getBlockCluster(offset);
		limiter.setReplyTime(gainIndex);
	}
	public void loadBandFreq(int i){
		int offset = app.usb.protocol.ProtocolTables.groupF[profileIndex] + i * 4;
		int freqIndex = btService.getBlockCluster(offset);
		bands[i].setFreqIndex(freqIndex);
	}
	public void loadBandGain(int i){
		int offset = app.usb.protocol.ProtocolTables.groupG[profileIndex] + i * 4;
		int freqIndex = btService.getBlockCluster(offset);
		bands[i].setGainIndex(freqIndex);
	}
	public void loadBandQ(int i){
		int offset = app.usb.protocol.ProtocolTables.groupH[profileIndex] + i * 4;
		int freqIndex = btService.getBlockCluster(offset);
		// With powerFlag only the low 15 bits are kept before scaling. The result is truncated to an
		// int.
		double gainIndex=app.usb.storage.EqMath.powerFlag?freqIndex&32767:(double)freqIndex;
		bands[i].setQIndex((int)(gainIndex*app.usb.storage.EqMath.gainScale));
	}
	/**
	 * True for the three band parameters; 3 is the filter, and 4 and 5 are the limiter.
	 */
	public boolean isPeqParamMode() {
		return paramMode==0||paramMode==1||paramMode==2;
	}

	public int getLowFilterType(){
		return lowFilter.getTypeIndex();
	}
	public int getHighFilterType(){
		return highFilter.getTypeIndex();
	}
	public int getLowFilterRate(){
		return lowFilter.getRateIndex();
	}
	public int getHighFilterRate(){
		return highFilter.getRateIndex();
	}
	/**
	 * Rereads only the selected filter's frequency from btService, then refreshes the editing
	 * state and text.
	 */
	public void refreshFilterUi() {
		if(filterType==0){
			loadLowFilterFreq();
		}else{
			loadHighFilterFreq();
		}
		refreshFilterParams();
	}

	/**
	 * refreshBandFreq and refreshBandQ reread one code of the current band and rebuild the whole
	 * editing state from the band.
	 */
	public void refreshBandFreq() {
		loadBandFreq(currentBand);
		loadBandParams(currentBand);
	}
	public void refreshBandQ() {
		loadBandQ(currentBand);
		loadBandParams(currentBand);
	}

	public void setEqPass(boolean checked) {
		btnEqPass.setChecked(checked);
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}
	/**
	 * Sub and add get only the touch listener, since the ramp follows press and release rather
	 * than clicks.
	 */
	public void bindViews(View view){
		tvBypassCover = (TextView)view.findViewById(R.id.tv_bypass_cover);
		tvBypassCover.setOnClickListener(clickListener);
		tvBypassCover1 = (TextView)view.findViewById(R.id.tv_bypass_cover_1);
		tvBypassCover1.setOnClickListener(clickListener);
		btnPeqMode = (ToggleButton) view.findViewById(R.id.btn_peq_mode);
		btnPeqMode.setOnClickListener(clickListener);
		btnEqPass = (ToggleButton) view.findViewById(R.id.btn_eq_pass);
		btnEqPass.setOnClickListener(clickListener);
		btnEqReset = (Button) view.findViewById(R.id.btn_eq_reset);
		btnEqReset.setOnClickListener(clickListener);
		btnPeqUp = (Button) view.findViewById(R.id.btn_peq_up);
		btnPeqUp.setOnClickListener(clickListener);
		btnPeqDown = (Button) view.findViewById(R.id.btn_peq_down);
		btnPeqDown.setOnClickListener(clickListener);
		btnPeqSub = (Button) view.findViewById(R.id.btn_peq_sub);
		btnPeqSub.setOnTouchListener(touchListener);
		btnPeqAdd = (Button) view.findViewById(R.id.btn_peq_add);
		btnPeqAdd.setOnTouchListener(touchListener);
		tvPeqParams = (TextView)view.findViewById(R.id.tv_peq_params);
	}
	/**
	 * initBandViews must come before updateBypassVisibility, which highlights the current band
	 * when peqMode is 0.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.fragment_eqsetup, container, false);

		bindViews(view);
		initBandViews(view);
		updateBypassVisibility();
		return view;
	}
	@Override
	public void onDestroy(){
		callback = null;
		super.onDestroy();
	}
	public void initBandViews(View view) {
		scrollView = (HorizontalScrollView)view.findViewById(R.id.peq_scrollview);
		// The listener removes itself first, so it runs on one layout pass only. scrollMaxWidth
		// counts only the bands in use, e.g. 10 bands 120 px wide give 1200; the widths are passed
		// to FeatureFlags.trackEvent.
		scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout() {
				scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				bandWidth = bands[0].getView().getWidth();
				scrollWindowWidth = scrollView.getWidth();
				scrollMaxWidth = bandWidth * app.usb.protocol.TimingConfig.bandCount;
				app.usb.storage.FeatureFlags.trackEvent("EQSetupFragment","widthPEQFragment: "+bandWidth);
				app.usb.storage.FeatureFlags.trackEvent("EQSetupFragment","widthScrollViewWindow: "+scrollWindowWidth);
				app.usb.storage.FeatureFlags.trackEvent("EQSetupFragment","widthScrollViewMax: "+scrollMaxWidth);
			}
		});
		// All 31 slots get fragments even when fewer bands are in use; loops over bands.length
		// depend on this.
		bandLayouts = new LinearLayout[31];
		bands = new PeqBandFragment[31];
		for(int i=0;i<bands.length;i++){
			bands[i]=new PeqBandFragment(i);
			bands[i].setListener(bandListener);
			bandLayouts[i] = (LinearLayout)view.findViewById(bandLayoutIds[i]);
		}

		lowFilter = new FilterFragment(0);
		lowFilter.setListener(filterListener);
		highFilter = new FilterFragment(1);
		highFilter.setListener(filterListener);
		limiter = new LimiterFragment();
		limiter.setListener(limiterListener);
		limiterLayout = (LinearLayout)view.findViewById(R.id.layout_track_limiter);
		limiterLayout.setVisibility(View.GONE);
		// Filters, limiter and bands are added in one child transaction; commit schedules it, so
		// their views do not exist yet when this method returns.
		android.support.v4.app.FragmentTransaction transaction=getChildFragmentManager().beginTransaction();
		transaction.add(R.id.layout_track_filter_l, lowFilter);
		transaction.add(R.id.layout_track_filter_h, highFilter);
		transaction.add(R.id.layout_track_limiter, limiter);
		for(int i=0;i<bands.length;i++){
			transaction.add(bandLayoutIds[i], bands[i]);
		}
		// Hide the band slots beyond the number of bands in use
		for(int i = app.usb.protocol.TimingConfig.bandCount; i<bands.length;i++){
			bandLayouts[i].setVisibility(View.GONE);
		}
		transaction.commit();
		// Each ramp step goes to bandValueListener.
		peqController=new VolumeRamp();
		peqController.setListener(bandValueListener);
	}

}
