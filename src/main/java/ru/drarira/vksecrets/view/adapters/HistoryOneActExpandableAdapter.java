/*
 * Shows the activity records of one user, given by userId, in day sections as
 * HistoryExpandableAdapter does, but loads them on a background AsyncTask. historyList starts
 * empty. updateHistory, also run by the constructor, groups
 * HistoryManager.getAllTypeActivity(userId) on a worker thread. onPostExecute then swaps the
 * result in, calls notifyDataSetChanged, and calls OnLoadListener.onLoadContent if one is set.
 * When the constructor runs on the main thread, a listener set right after it is in place before
 * the first load finishes, because onPostExecute runs later on that thread. Records with no online
 * flag show their description instead of an online or offline label.
 */
package ru.drarira.vksecrets.view.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.makeramen.RoundedImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.model.History;
import ru.drarira.vksecrets.ormutils.managers.HistoryManager;
import ru.drarira.vksecrets.utils.DateHandler;
import ru.drarira.vksecrets.utils.PicassoCrutch;

public class HistoryOneActExpandableAdapter extends BaseExpandableListAdapter {

    /**
     * Empty until the first load finishes, so group counts are 0 before then.
     */
    private List<HistoryInDay> historyList;
    private Context ctx;
    private LayoutInflater lInflater;
    private String userId;

    public HistoryOneActExpandableAdapter(Context context, String userId) {
        ctx = context;
        // Set before the load starts, so the view can query counts while the task runs.
        historyList = new ArrayList<>();
        this.userId = userId;
        updateHistory();
        if (ctx != null) {
            lInflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    public void setOnLoadListener(OnLoadListener onLoadListener) {
        this.onLoadListener = onLoadListener;
    }

    /**
     * Builds and returns a new list instead of writing the field, so it can run on the worker
     * thread while the view keeps reading the old list.
     */
    private List<HistoryInDay> convertToHistoryInDay(List<History> histories) {
        // Reverses the given list in place before grouping.
        Collections.reverse(histories);
        List<HistoryInDay> historyList = new ArrayList<>();
        History earlyHistory = null;
        for (History history : histories) {
            // A new section starts on the first record or on a change of day from the previous
            // record; days A, A, B give [A, A], [B].
            if (historyList.isEmpty() || !history.getOnlyDate().equals(earlyHistory.getOnlyDate())) {
                HistoryInDay historyInDay = new HistoryInDay();
                historyInDay.setDate(history.getDate());
                historyInDay.addHistory(history);
                historyList.add(historyInDay);
            } else {
                historyList.get(historyList.size() - 1).addHistory(history);
            }
            earlyHistory = history;
        }
        return historyList;
    }

    @Override
    public History getChild(int groupPosition, int childPosition) {
        return historyList.get(groupPosition).getHistory(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.item_user_history, parent, false);
        }

        History history = getHistory(groupPosition, childPosition);

        RoundedImageView avatarIV = (RoundedImageView) view.findViewById(R.id.avatarIV);
        TextView nameTV = (TextView) view.findViewById(R.id.nameTV);
        TextView timeTV = (TextView) view.findViewById(R.id.timeTV);
        TextView currentActionTV = (TextView) view.findViewById(R.id.currentActionTV);

        nameTV.setText(history.getName());

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        String time = sdf.format(DateHandler.convertStringToDate(history.getDate()));
        timeTV.setText(time);

        // isOnline may be null here; such records show their description as the action text.
        if (history.isOnline() != null) {
            if (history.isOnline()) {
                currentActionTV.setText("Зашел(а) в сеть");
            } else {
                currentActionTV.setText("Вышел(а) из сети");
            }
        } else {
            currentActionTV.setText(history.getDescription());
        }


        // A null avatar clears the image, so a reused view does not keep an older one.
        PicassoCrutch.loadRoundedImage(ctx, history.getAvatar(), avatarIV);
        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return historyList.get(groupPosition).size();
    }

    @Override
    public String getGroup(int groupPosition) {
        String date = "";
        try {
            // Any exception while formatting is printed, and the header falls back to an empty
            // string.
            date = DateHandler.getDateToJournal(historyList.get(groupPosition).getDate());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    @Override
    public int getGroupCount() {
        return historyList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // All ids are 0, and hasStableIds returns false to match.
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        LinearLayout header = (LinearLayout) convertView;

        if (header == null) {
            header = (LinearLayout) lInflater.inflate(R.layout.item_text_group, null);
        }

        final TextView labelTv = (TextView) header.findViewById(R.id.labelTv);
        labelTv.setText(getGroup(groupPosition));

        return header;
    }


    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Holds one day's records in insertion order, dated by the first one.
     */
    public class HistoryInDay {
        private String date;
        private List<History> historyList = new ArrayList<>();

        public History getHistory(int position) {
            return historyList.get(position);
        }

        public void addHistory(History history) {
            historyList.add(history);
        }

        public int size() {
            return historyList.size();
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

    }

    History getUser(int groupPos, int childPos) {
        return getChild(groupPos, childPos);
    }

    public String getVkId(int groupPos, int childPos) {
        return getUser(groupPos, childPos).getUserId();
    }

    History getHistory(int groupPos, int childPos) {
        return getChild(groupPos, childPos);
    }

    /**
     * Called on the main thread after each load has replaced the list and redrawn it.
     */
    public interface OnLoadListener
    {
        public void onLoadContent();
    }

    /**
     * Null by default, so loads finish without a callback until setOnLoadListener is called.
     */
    private OnLoadListener onLoadListener;

    public void updateHistory() {

        AsyncTask<Object, List<HistoryInDay>, List<HistoryInDay>> databaseTask =
                new AsyncTask<Object, List<HistoryInDay>, List<HistoryInDay>>() {
                    @Override
                    protected List<HistoryInDay> doInBackground(Object... params) {
                        // Runs on a worker thread and reads no adapter field except userId.
                        return convertToHistoryInDay(HistoryManager.getAllTypeActivity(userId));
                    }

                    @Override
                    protected void onPostExecute(List<HistoryInDay> historyInDayList) {
                        super.onPostExecute(historyInDayList);
                        // Runs on the main thread, so the list the view reads is only replaced
                        // there.
                        historyList = historyInDayList;
                        L.d("historyList = "+historyList.size());
                        notifyDataSetChanged();
                        if(onLoadListener != null)
                            onLoadListener.onLoadContent();
                    }
                };
        // From Honeycomb on, the task runs on the parallel thread pool rather than the default
        // serial executor. Overlapping calls may then finish in any order, and the last
        // onPostExecute decides what is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            databaseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            databaseTask.execute();
        }
    }
}
