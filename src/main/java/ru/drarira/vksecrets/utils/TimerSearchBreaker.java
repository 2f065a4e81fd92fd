package ru.drarira.vksecrets.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import ru.drarira.vksecrets.loging.L;

/**
 * Debounce for search input: run() may be called on every keystroke (or every analysis step)
 * from any thread; searchUpdate gets the last query on the main thread once DELAY ms pass without
 * a new call. While calls keep coming, the last query is still delivered at least every MAX_WAIT
 * ms, so a list fed by a long analysis refreshes during the run.
 */
public class TimerSearchBreaker {

    private static final long DELAY = 600;
    private static final long MAX_WAIT = 2000;

    public interface ISearchTask {
        void searchUpdate(String query);
    }

    private final Context context;
    private final ISearchTask searchTask;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private String lastQuery;
    /**
     * Time of the first run() since the last delivery, 0 when nothing is pending.
     */
    private long firstPendingTime = 0;

    private final Runnable deliver = new Runnable() {
        @Override
        public void run() {
            String query;
            synchronized (TimerSearchBreaker.this) {
                query = lastQuery;
                firstPendingTime = 0;
            }
            L.d("searchUpdate query = " + query);
            if (searchTask != null) searchTask.searchUpdate(query);
        }
    };

    /**
     * The context may be null: delivery only needs the main looper.
     */
    public TimerSearchBreaker(Context context, ISearchTask searchTask) {
        this.context = context;
        this.searchTask = searchTask;
    }

    public synchronized void run(String query) {
        lastQuery = query;
        long now = System.currentTimeMillis();
        if (firstPendingTime == 0) firstPendingTime = now;

        long delay = Math.min(DELAY, Math.max(0, firstPendingTime + MAX_WAIT - now));
        handler.removeCallbacks(deliver);
        handler.postDelayed(deliver, delay);
    }
}
