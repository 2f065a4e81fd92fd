package ru.drarira.vksecrets.utils;

import android.os.Handler;
import android.os.Looper;

import ru.drarira.vksecrets.loging.L;

/**
 * Paced loop for one-by-one VK calls. Run it on its own thread:
 * onCreate(this), then onCall(0); the call's result answers with setResume() (go on) or
 * setFinish() (stop). After setResume the loop waits the pause and calls onCall(1), and so on.
 * After setFinish, onFinish() is called once. The loop waits as long as neither is called.
 * The callbacks run on the main thread, in this order, so they may start VK requests and touch
 * views; only the waiting happens on the loop's own thread.
 */
public class PauseRunnable implements Runnable {

    public interface OnThreadListener {
        void onCreate(PauseRunnable pauseRunnable);

        void onCall(int index);

        void onFinish();
    }

    private final OnThreadListener listener;
    private final long pause;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Object lock = new Object();
    /**
     * setResume calls not consumed by the loop yet; counted, so a resume that comes before the
     * loop starts waiting is not lost.
     */
    private int resumes = 0;
    private boolean finished = false;

    public PauseRunnable(OnThreadListener listener, long pause) {
        this.listener = listener;
        this.pause = pause;
    }

    @Override
    public void run() {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onCreate(PauseRunnable.this);
            }
        });

        int index = 0;
        while (true) {
            final int callIndex = index;
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onCall(callIndex);
                }
            });

            synchronized (lock) {
                try {
                    while (resumes == 0 && !finished) {
                        lock.wait();
                    }
                } catch (InterruptedException e) {
                    L.d("interrupted at index = " + callIndex);
                    Thread.currentThread().interrupt();
                    finished = true;
                }
                if (finished) break;
                resumes--;
            }

            try {
                Thread.sleep(pause);
            } catch (InterruptedException e) {
                L.d("interrupted at index = " + callIndex);
                Thread.currentThread().interrupt();
                break;
            }
            synchronized (lock) {
                if (finished) break;
            }
            index++;
        }

        post(new Runnable() {
            @Override
            public void run() {
                listener.onFinish();
            }
        });
    }

    /**
     * Lets the loop go on to the next index after the pause.
     */
    public void setResume() {
        synchronized (lock) {
            resumes++;
            lock.notifyAll();
        }
    }

    /**
     * Ends the loop; onFinish follows.
     */
    public void setFinish() {
        synchronized (lock) {
            finished = true;
            lock.notifyAll();
        }
    }

    private void post(Runnable runnable) {
        if (listener == null) return;
        handler.post(runnable);
    }
}
