/*
 * Draws an equalizer chart of per-band filters plus a low and a high tracer. Axis labels are set
 * up when the view is created. After the first layout, updatePlotSize measures the plot, builds
 * the bands and tracers and hands them to ChartView. The refresh methods read raw values from the
 * service's block cluster, at indices taken from ProtocolTables for the current preset. They
 * convert these with EqMath into frequency, gain, Q and mode, then ask the chart to redraw.
 * setService must be called before any refresh.
 */
package app.eq.peq;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import android.support.v4.app.Fragment;

import com.bravevel.rainbow_application_300.R;
import com.bravevel.rainbow_application_300.chart.AxisLabel;
import com.bravevel.rainbow_application_300.chart.BandState;
import com.bravevel.rainbow_application_300.chart.ChartView;
import com.bravevel.rainbow_application_300.chart.ChartViewListener;
import com.bravevel.rainbow_application_300.chart.FilterCurve;
import com.bravevel.rainbow_application_300.chart.SyncBandState;
import com.bravevel.rainbow_application_300.service.BTService;

import app.usb.protocol.ProtocolTables;
import app.usb.protocol.TimingConfig;
import app.usb.storage.EqMath;
import app.usb.storage.FeatureFlags;

public class ChartFragment extends Fragment {
	private BTService service;
	private ChartView chartView;

	private int viewWidth;
	private int viewHeight;

	/**
	 * Subtracted from the view size in updatePlotSize to give the plotting lengths.
	 */
	private int leftPadding = 68;
	private int rightPadding = 68;
	private int topPadding = 32;
	private int bottomPadding = 32;

	/**
	 * Width minus both side paddings, so a 1080-pixel-wide view gives 944.
	 */
	private int xTotalLen;
	private int yTotalLen;

	/**
	 * Index 0 is the low tracer and index 1 the high one; selectedFilter picks between them.
	 */
	private BandState[] tracers;
	private SyncBandState[] bandFilters;
	private int selectedFilter;
	private int selectedBand;

	ChartViewListener chartViewListener = new ChartViewListener() {};

	private AxisLabel[] xAxisLabels;
	private AxisLabel[] yAxisLabels;

	/**
	 * Must stay the same length as FREQUENCY_LABELS, since initXAxisLabels reads both with the
	 * same index.
	 */
	public static final float[] FREQUENCIES = {20, 30, 40, 50, 60, 70, 80, 90, 100, 200, 300, 400, 500, 600, 700, 800,
            900, 1000, 2000, 3000, 4000, 5000, 6000, 7000, 8000, 9000, 10000, 20000};
	public static final String[] FREQUENCY_LABELS = {"20Hz", "", "", "50Hz", "", "", "", "", "100Hz", "200Hz", "",
            "", "500Hz", "", "", "", "", "1KHz", "2KHz", "", "", "5KHz", "", "", "", "", "10KHz", "20KHz"};
	/**
	 * Must stay the same length as GAIN_LABELS for the same reason.
	 */
	public static final float[] GAIN_VALUES = {-20, -15, -10, -5, 0, 5, 10, 15, 20};
	public static final String[] GAIN_LABELS = {"-20", "", "-10", "", "0", "", "10", "", "20"};

    /**
     * Row used in every ProtocolTables group array when reading values from the service.
     */
    private int presetIndex = 0;

	private void initXAxisLabels() {
		xAxisLabels = new AxisLabel[FREQUENCIES.length];
		for (int i=0;i<xAxisLabels.length;i++) {
			xAxisLabels[i] = new AxisLabel();
			xAxisLabels[i].setPosition(FREQUENCIES[i]);
			xAxisLabels[i].setText(FREQUENCY_LABELS[i]);
		}
		AxisLabel.setSpacingHint(20000f);
		chartView.setXAxisLabel(xAxisLabels);
	}

	private void initYAxisLabels() {
		yAxisLabels = new AxisLabel[GAIN_VALUES.length];
		for (int i=0;i<yAxisLabels.length;i++) {
			yAxisLabels[i] = new AxisLabel();
			yAxisLabels[i].setPosition(GAIN_VALUES[i]);
			yAxisLabels[i].setText(GAIN_LABELS[i]);
		}
		AxisLabel.setSpacing(40f);
		chartView.setYAxisLabel(yAxisLabels);
	}

	private void initChartView(View view) {
		chartView = (ChartView) view.findViewById(R.id.chartview);
		chartView.setChartViewListener(chartViewListener);
		// Removes itself after the first layout, so the plot is sized once and later size changes
		// are not picked up.
		ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				chartView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				updatePlotSize();
			}
		};
		chartView.getViewTreeObserver().addOnGlobalLayoutListener(listener );
		chartView.setLeftPadding(leftPadding);
		chartView.setRightPadding(rightPadding);
		chartView.setTopPadding(topPadding);
		chartView.setBottomPadding(bottomPadding);
		initXAxisLabels();
		initYAxisLabels();
	}

	/**
	 * Both tracers span 20 to 20000 and start with the first low and first high filter code.
	 */
	private void initTracers() {
		tracers = new BandState[2];
		tracers[0] = new BandState(0, xTotalLen);
		tracers[0].setMinValue(20);
		tracers[0].setMaxValue(20000);
		tracers[0].setMode(EqMath.lowFilterCodes[0]);

		tracers[1] = new BandState(1, xTotalLen);
		tracers[1].setMinValue(20);
		tracers[1].setMaxValue(20000);
		tracers[1].setMode(EqMath.highFilterCodes[0]);
	}

	private void initBands() {
		// One band per TimingConfig.bandCount; mode 7 is also the value updateBandType uses for
		// any code above 6.
		bandFilters = new SyncBandState[TimingConfig.bandCount];
		for (int i=0;i<bandFilters.length;i++) {
			bandFilters[i] = new SyncBandState(xTotalLen);
			bandFilters[i].setMode(7);
			bandFilters[i].setMinValue(20);
			bandFilters[i].setMaxValue(20000);
		}
	}

	private void updateHighTracerFreq() {
		int index = ProtocolTables.groupK[presetIndex];
		double code = service.getBlockCluster(index);
		double frequency = EqMath.rawToFreq((int) code);
		tracers[1].setValue((float) frequency);
		FeatureFlags.trackEvent("ChartFragment", "updateEQFilterLTracerFreq: "+frequency);
	}

	private void updateHighTracerType() {
		int index = ProtocolTables.groupL[presetIndex];
		int mode = service.getBlockCluster(index);
		tracers[1].setMode(mode);
		FeatureFlags.trackEvent("ChartFragment", "updateEQFilterHTracerType: "+mode);
	}

	private void updateHighTracers() {
		updateHighTracerFreq();
		updateHighTracerType();
	}

	private void updateLowTracerFreq() {
		int index = ProtocolTables.groupI[presetIndex];
		double code = service.getBlockCluster(index);
		double frequency = EqMath.rawToFreq((int) code);
		tracers[0].setValue((float) frequency);
		FeatureFlags.trackEvent("ChartFragment", "updateEQFilterLTracerFreq: "+frequency);
	}

	private void updateLowTracerType() {
		int index = ProtocolTables.groupJ[presetIndex];
		int mode = service.getBlockCluster(index);
		tracers[0].setMode(mode);
		FeatureFlags.trackEvent("ChartFragment", "updateEQFilterLTracerType: "+mode);
	}

	private void updateLowTracers() {
		updateLowTracerFreq();
		updateLowTracerType();
	}

    // each band takes 4 consecutive slots after the preset's base index
    private void updateBandFreq(int index) {
        int i = ProtocolTables.groupF[presetIndex] + (index * 4);
        double frequency = EqMath.rawToFreq(service.getBlockCluster(i));
        bandFilters[index].setValue((float) frequency);
    }

	private void updateBandGain(int index) {
		// Same stride of 4 as the frequency slots; with a base of 100, band 2 reads slot 108.
		int i = ProtocolTables.groupG[presetIndex] + (index * 4);
		double gainCode = EqMath.indexToGain(service.getBlockCluster(i));
		bandFilters[index].setLevel((float) gainCode);
	}

	private void updateBandQ(int index) {
		double peakCode;
		int i = ProtocolTables.groupH[presetIndex] + (index * 4);
		int peakMode = service.getBlockCluster(i);
		if (EqMath.powerFlag) {
			// Masks off bit 15 and keeps the low 15 bits, so 0x8010 becomes 16 before it is
			// scaled.
			peakCode = (double) (peakMode & 32767);
		} else {
			peakCode = (double) peakMode;
		}
		// The scaled value is truncated to int before the Q lookup.
		bandFilters[index].setPeak((float) EqMath.indexToQ((int) (EqMath.gainScale * peakCode)));
	}

	private void updateBandType(int index) {
		int mode;
		int i = ProtocolTables.groupE[presetIndex] + (index * 4);
		mode = service.getBlockCluster(i);
		// Codes above 6 are all shown as mode 7.
		if (mode > 6) {
			mode = 7;
		}
		bandFilters[index].setMode(mode);
	}

	private void updateBand(int index) {
		updateBandQ(index);
		updateBandGain(index);
		updateBandFreq(index);
		updateBandType(index);
	}

	/**
	 * Recreates every band and tracer each time it runs, which drops loaded values and enabled
	 * states; refreshAll must run again to reload them.
	 */
	public void updatePlotSize() {
		viewWidth = chartView.getWidth();
		viewHeight = chartView.getHeight();

		xTotalLen = viewWidth - leftPadding - rightPadding;
		yTotalLen = viewHeight - topPadding - bottomPadding;

		FeatureFlags.trackEvent("ChartFragment", "onGlobalLayout width: "+viewWidth+" height: "+viewHeight);
		FeatureFlags.trackEvent("ChartFragment", "xTotalLen: "+xTotalLen+" yTotalLen: "+yTotalLen);
		FilterCurve.initBands(xTotalLen);
		FilterCurve.setRange(yTotalLen);
		initBands();
		initTracers();
		chartView.setTracers(bandFilters, tracers);
	}

	public void hideTracers() {
		if (tracers == null) {
			return;
		}
		for (int i=0;i<tracers.length;i++) {
			tracers[i].setEnabled(false);
		}
		chartView.requestRender();
	}

	public void hideBands() {
		if (bandFilters == null) {
			return;
		}
		for (int i=0;i<bandFilters.length;i++) {
			bandFilters[i].setEnabled(false);
		}
		chartView.requestRender();
	}

	/**
	 * Has no null check, so it must not run before the first layout has created the bands.
	 */
	public void refreshBand() {
		updateBand(selectedBand);
		chartView.refreshTracers();
	}

	public void refreshTracers() {
		// Any value other than 0 refreshes the high tracer.
		if (selectedFilter == 0) {
			updateLowTracers();
		} else {
			updateHighTracers();
		}
		chartView.refreshTracers();
	}

	/**
	 * Enables only the chosen tracer, so index must be 0 or 1.
	 */
	public void selectTracer(int index) {
		if (tracers == null) {
			return;
		}
		selectedFilter = index;
		for (int i=0;i<tracers.length;i++) {
			tracers[i].setEnabled(false);
		}
		tracers[selectedFilter].setEnabled(true);
		chartView.requestRender();
	}

	/**
	 * Enables only the chosen band; index must be below the band count.
	 */
	public void selectBand(int index) {
		if (bandFilters == null) {
			return;
		}
		selectedBand = index;
		for (int i=0;i<bandFilters.length;i++) {
			bandFilters[i].setEnabled(false);
		}
		bandFilters[selectedBand].setEnabled(true);
		chartView.requestRender();
	}

	public void setChartListener(ChartFragmentListener listener) {
	}

	public void setEqMode(int mode) {
		chartView.setEQMode(mode);
	}

	public void setPresetIndex(int presetIndex) {
        this.presetIndex = presetIndex;
    }

	/**
	 * Does nothing before the first layout. Otherwise it reloads every band, then both tracers,
	 * and redraws once.
	 */
	public void refreshAll() {
		if ((bandFilters == null) || (tracers == null)) {
			return;
		}
		for (int i=0;i<bandFilters.length;i++) {
			updateBand(i);
		}
		updateLowTracers();
		updateHighTracers();
		chartView.refreshTracers();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_chart, container, false);
		initChartView(view);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void setService(BTService service) {
		this.service = service;
	}
}
