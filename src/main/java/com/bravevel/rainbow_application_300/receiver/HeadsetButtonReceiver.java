/*
 * Turns Bluetooth disconnects and media-button broadcasts into calls on a shared
 * MediaButtonCallback. Headset-hook releases are counted. The first release starts a one-second
 * ClickTimerTask, and when that task fires, the count picks a single, double or triple press and
 * is then cleared. Every event becomes a numbered message on the Handler, whose switch calls the
 * callback on the Handler's thread.
 */
package com.bravevel.rainbow_application_300.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import app.usb.storage.FeatureFlags;

import java.util.Timer;
import java.util.TimerTask;

public class HeadsetButtonReceiver extends BroadcastReceiver {
    private Timer timer = new Timer();
    /**
     * Static, so all instances share one count. Zero means no click window is open, and only the
     * first click of a window schedules a task.
     */
    private static int clickCount = 0;
    /**
     * Static as well, so setCallback on any instance replaces the target for every instance.
     */
    private static MediaButtonCallback callback;

    /**
     * Built without a Looper argument, so messages run on the thread that created this receiver.
     * Codes 1 to 5 call single, double, triple, pause and play. Any exception, including one from
     * an unset callback, is printed and dropped.
     */
    Handler handler = new Handler(){
         @Override
         public void handleMessage(Message message) {
             super.handleMessage(message);
             try {
                 switch (message.what) {
                     case 1:
                         callback.onSinglePress();
                         break;
                     case 2:
                         callback.onDoublePress();
                         break;
                     case 3:
                         callback.onTriplePress();
                         break;
                     case 4:
                         callback.onPause();
                         break;
                     case 5:
                         callback.onPlay();
                         break;
                 }
             }catch (Exception e){
                 e.printStackTrace();
             }
         }
     };

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        FeatureFlags.trackEvent("xxx", "----------onReceive------------"+action);
        // A change to disconnected is sent as code 4, the same pause event as the pause key. Other
        // states are ignored.
        if (action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)){
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE,0);
            if (state == BluetoothAdapter.STATE_DISCONNECTED){
                handler.sendEmptyMessage(4);
            }
        }

        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())){
            final KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            FeatureFlags.trackEvent("xxx", "----------keyEvent------------"+keyEvent.getKeyCode());
            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK
                    && keyEvent.getAction() == KeyEvent.ACTION_UP){
                // Counted under the class lock, which the timer thread holds while it reads and
                // clears the count.
                synchronized (HeadsetButtonReceiver.class) {
                    clickCount += 1;
                    // Example: three releases within a second leave a count of 3 when the task
                    // runs, so onTriplePress is called. Four or more also give triple.
                    if (clickCount == 1){
                        ClickTimerTask task = new ClickTimerTask();
                        timer.schedule(task, 1000);
                    }
                }
            } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT
                    && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                // The next key reuses the double-press code and the previous key the triple-press
                // code, both sent at once without counting.
                handler.sendEmptyMessage(2);
            } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS
                    && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                handler.sendEmptyMessage(3);
            } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE
                    && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                handler.sendEmptyMessage(4);
            } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY
                    && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                handler.sendEmptyMessage(5);
            }
        }
    }

    public void setCallback(MediaButtonCallback newCallback){
        callback = newCallback;
    }

    class ClickTimerTask extends TimerTask {

        @Override
        public void run() {
            try {
                synchronized (HeadsetButtonReceiver.class) {
                    // Runs on the timer thread one second after the first click. Holding the class
                    // lock makes a click that arrives now wait until the reset, so it opens a new
                    // window instead of being lost.
                    if (clickCount == 1) {
                        handler.sendEmptyMessage(1);
                    } else if (clickCount == 2) {
                        handler.sendEmptyMessage(2);
                    } else if (clickCount >= 3) {
                        handler.sendEmptyMessage(3);
                    }
                    clickCount = 0;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
