/*
 * Steps an integer value up or down, faster the longer it runs, and reports each value to a
 * listener. start applies one step at once, then a Timer thread posts a message every 50 ms after
 * a 500 ms delay. The Handler runs each step on the thread that created the ramp. stop cancels the
 * timer and drops queued messages. Each result is clamped between the minimum and maximum.
 */
package app.bluetooth.audio;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class VolumeRamp {
	public void start(int type) {
		direction = type;
		startTimer();
		advance();
	}
	public void stop() {
		stopTimer();
	}

	public void setListener(VolumeListener listener) {
		this.listener = listener;
	}
	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
	}
	public void setMinValue(int minValue) {
		this.minValue = minValue;
	}
	public void setCurrentValue(int currentValue) {
		this.currentValue = currentValue;
	}
	/**
	 * Built without a Looper argument, so it uses the Looper of the thread that constructs the
	 * ramp.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_MESSAGE:
				// A tick the timer thread posted while stop ran is dropped.
				if (running) {
					advance();
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	private int currentValue;
	private int direction;
	private VolumeListener listener;
	private int maxValue;
	private int minValue;
	private int step;
	private boolean running;
	private int tick;

	Timer timer;

	TimerTask timerTask;

	@SuppressLint("ValidFragment")
	public VolumeRamp(int minValue, int maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	public VolumeRamp() {
	}

	// the step grows the longer the button is held
	private void advance() {
		tick += 1;
		// startTimer resets tick to 0 just before the first step, so ticks 1 to 19 move by 1, 20
		// to 39 by 3 and 40 onwards by 10; after about 2.5 s of holding, the step is 10.
		if (tick < 20) {
			step = 1;
		}else if (tick < 40) {
			step = 3;
		} else {
			step = 10;
		}

		if (direction == DOWN) {
			currentValue -= step;
			if (currentValue < minValue) {
				currentValue = minValue;
			}
		} else if (direction == UP) {
			currentValue += step;
			// Clamps to the maximum just as DOWN clamps to the minimum.
			if (currentValue >= maxValue) {
				currentValue = maxValue;
			}
		}
		// The listener must be set before start, since every step calls it.
		listener.onValueChanged(currentValue);
	}

	private void startTimer() {
		// A second start while running keeps the timer and tick count and only applies the new
		// direction plus one immediate step.
		if (running) {
			return;
		}
		timer = new Timer();
		timerTask = new TimerTask() {

			@Override
			public void run() {
				Message msg = Message.obtain();
				msg.what = WHAT_MESSAGE;
				handler.sendMessage(msg);
			}
		};
		// Waits 500 ms before the first repeat, then repeats every 50 ms.
		timer.schedule(timerTask, 500, 50);
		running = true;
		tick = 0;
	}

	private void stopTimer() {
		if (running) {
			handler.removeMessages(WHAT_MESSAGE);
			timer.cancel();
			timer = null;
			timerTask.cancel();
			timerTask = null;
			running = false;
		}
	}

	private static final int WHAT_MESSAGE = 0;
	public static final int DOWN = 1;
	public static final int UP = 0;

}
