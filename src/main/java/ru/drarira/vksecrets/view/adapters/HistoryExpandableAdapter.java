/*
 * Groups stored History records into day sections for an expandable list. Headers show the day
 * through DateHandler.getDateToJournal; children show name, time of day, an online or offline
 * label and an avatar. The constructor and updateHistory both load
 * HistoryManager.getAllWithoutDuplicate, reverse it and cut it into runs of neighbouring records
 * that share getOnlyDate, one HistoryInDay per run. Only neighbours merge, so a day forms a single
 * section only if its records arrive together. getChild is the one lookup behind getHistory,
 * getUser, getVkId and getDomain.
 */
package ru.drarira.vksecrets.view.adapters;

import android.content.Context;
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

public class HistoryExpandableAdapter extends BaseExpandableListAdapter {

    /**
     * Replaced by a new list on every conversion, so the view must be notified after each reload.
     */
    private List<HistoryInDay> historyList;
    private Context ctx;
    private LayoutInflater lInflater;

    public HistoryExpandableAdapter(Context context) {
        ctx = context;
        // Loads synchronously on the calling thread, before the inflater is set; the conversion
        // does not need it.
        convertToHistoryInDay(HistoryManager.getAllWithoutDuplicate());
        if (ctx != null) {
            lInflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    private void convertToHistoryInDay(List<History> histories) {
        // Reverses the given list in place before grouping.
        Collections.reverse(histories);
        historyList = new ArrayList<>();
        History earlyHistory = null;
        for (History history : histories) {
            L.d("history date = " + history.getOnlyDate());
            // A new section starts on the first record, or when the day differs from the previous
            // record's. The isEmpty check runs first, so the null earlyHistory is never read. Days
            // A, A, B, A give three sections: [A, A], [B], [A].
            if (historyList.isEmpty() || !history.getOnlyDate().equals(earlyHistory.getOnlyDate())) {
                HistoryInDay historyInDay = new HistoryInDay();
                // The section keeps the full date string of its first record, which getGroup
                // formats for the header.
                historyInDay.setDate(history.getDate());
                historyInDay.addHistory(history);
                historyList.add(historyInDay);
            } else {
                L.d("sovpalo date = " + history.getDate());
                historyList.get(historyList.size() - 1).addHistory(history);
            }
            earlyHistory = history;
        }
        for (HistoryInDay historyInDay : historyList)
            L.d("historyList size = " + historyInDay.size());
    }

    @Override
    public History getChild(int groupPosition, int childPosition) {
        return historyList.get(groupPosition).getHistory(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Every group and child id is 0; hasStableIds returns false to match.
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
        // Only the time of day is shown, since the day itself is in the section header.
        String time = sdf.format(DateHandler.convertStringToDate(history.getDate()));
        timeTV.setText(time);

        if (history.isOnline()) {
            currentActionTV.setText("Вошел(а) в сеть");
        } else {
            currentActionTV.setText("Вышел(а) из сети");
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
        // Children are selectable so that row clicks reach the list's child click handling.
        return true;
    }

    /**
     * Holds one day's records in the order they were added; date is set from the first record.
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
        // Returns the user id stored on the record itself.
        return getUser(groupPos, childPos).getUserId();
    }

    public String getDomain(int groupPos, int childPos) {
        return getUser(groupPos, childPos).getDomain();
    }

    History getHistory(int groupPos, int childPos) {
        return getChild(groupPos, childPos);
    }

    /**
     * Reloads and regroups synchronously on the calling thread, then redraws.
     */
    public void updateHistory() {
        convertToHistoryInDay(HistoryManager.getAllWithoutDuplicate());
        notifyDataSetChanged();
    }
}
