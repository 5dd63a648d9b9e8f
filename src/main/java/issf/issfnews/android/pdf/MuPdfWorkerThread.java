/*
 * Runs a Looper thread that executes posted Runnables one at a time, in the order they arrive. The
 * creator passes in a lock object and waits on it until isReady returns true. run creates the
 * Handler, sets the ready flag and notifies that lock before it enters the loop. A post made
 * before the Handler exists is logged and dropped.
 */
package issf.issfnews.android.pdf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;

public class MuPdfWorkerThread extends Thread {

    private Handler _handler = null;
    private boolean _ready = false;
    private Object _readySignal = null;

    public MuPdfWorkerThread(Object readySignal) {
        _readySignal = readySignal;
    }

    public synchronized boolean isReady() {
        return _ready;
    }

    public synchronized void post(Runnable runnable) {
        if (_handler == null) {
            DpsLog.e(DpsLogCategory.PDF, "MuPdfWorkerThread._handler is null");
            return;
        }

        Message msg = _handler.obtainMessage();
        // handleMessage acts only on code 0; messages with any other code are ignored.
        msg.what = 0;
        msg.obj = runnable;
        _handler.sendMessage(msg);
    }

    @Override
    public void run() {

        setName("MuPdfWorkerThread");
        Looper.prepare();

        _handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 0:
                    Runnable runnable = (Runnable) msg.obj;
                    runnable.run();
                    break;
                }
            }
        };

        _ready = true;
        // The creator loops on isReady while it holds this lock, so a notify sent before the
        // creator starts waiting is not lost.
        synchronized (_readySignal) {
            _readySignal.notify();
        }

        Looper.loop();
    }

}
