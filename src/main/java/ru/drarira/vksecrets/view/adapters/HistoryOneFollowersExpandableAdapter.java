/*
 * Shows the followers-type history of one user, loaded through HistoryManager.getAllTypeFollowers,
 * as an expandable list grouped by calendar day, newest first. convertToHistoryInDay runs from the
 * constructor and from updateHistory, and each time it swaps in a new historyList of HistoryInDay
 * groups. getGroupView and getChildView render rows from that list by position: a day header from
 * DateHandler.getDateToJournal, and per entry the name, the HH:mm:ss time, a status or description
 * line and a rounded avatar. getVkId gives callers the user id of an entry.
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

public class HistoryOneFollowersExpandableAdapter extends BaseExpandableListAdapter {


    /**
     * Replaced as a whole on every regroup, and read by every count, group and child callback.
     */
    private List<HistoryInDay> historyList;
    /**
     * Null if the constructor got a null Context, since it is only obtained from ctx.
     */
    private LayoutInflater lInflater;
    private Context ctx;
    private String userId;


    public HistoryOneFollowersExpandableAdapter(Context ctx, String userId) {
        this.ctx = ctx;
        this.userId = userId;
        convertToHistoryInDay(HistoryManager.getAllTypeFollowers(userId));
        if (ctx != null)
            lInflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    private void convertToHistoryInDay(List<History> histories) {
        // Reversal mutates the given list, and the grouping loop keeps that order, so newer days
        // and newer entries are listed first.
        Collections.reverse(histories); //реверсим весь список (новые сверху)

        //конвертируем
        this.historyList = new ArrayList<HistoryInDay>();
        History earlyHistory = null;
        for (History history : histories) {
            L.d("history date = " + history.getOnlyDate());
            HistoryInDay historyInDay;

            // A new group opens on the first entry or on a change of getOnlyDate from the previous
            // entry. The isEmpty check short-circuits before earlyHistory, which is still null
            // then, is used. Dates that recur after a different day form a separate group: D2, D1,
            // D2 yields three groups.
            if (historyList.isEmpty() || !history.getOnlyDate().equals(earlyHistory.getOnlyDate())) { //если дата не совпала
                historyInDay = new HistoryInDay();
                // The header date comes from the group's first entry, as a full date string that
                // getGroup later formats.
                historyInDay.setDate(history.getDate());
                historyInDay.addHistory(history);
                historyList.add(historyInDay);
            }else{ //если совпала

                L.d("sovpalo date = " + history.getDate());
                // Matching day: the entry goes into the most recently added group, which is the
                // last element.
                historyInDay = historyList.get(historyList.size() - 1);
                historyInDay.addHistory(history);

            }
            earlyHistory = history;
        }


        for (HistoryInDay inDay : historyList) {
            L.d("historyList size = " + inDay.size());
        }

    }


    public History getChild(int groupPosition, int childPosition) {
        return historyList.get(groupPosition).getHistory(childPosition);
    }


    public long getChildId(int groupPosition, int childPosition) {
        // Returns 0 for every child, and hasStableIds is false.
        return 0;
    }


    /**
     * Recycled views get all fields reset.
     */
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.item_user_history, parent, false);
        }

        History history = getHistory(groupPosition, childPosition);
        L.d("history.getDate() = " + history.getDate());

        RoundedImageView avatarIV = (RoundedImageView) view.findViewById(R.id.avatarIV);
        TextView nameTV = (TextView) view.findViewById(R.id.nameTV);
        TextView timeTV = (TextView) view.findViewById(R.id.timeTV);
        TextView currentActionTV = (TextView) view.findViewById(R.id.currentActionTV);


        nameTV.setText(history.getName());

        //выводим время, потом только дату
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        // Only the time is shown per entry, because the day appears in the group header.
        String time = sdf.format(DateHandler.convertStringToDate(history.getDate()));
        timeTV.setText(time);

        //выводим кто в сети, кто отсутствует
        if (history.isOnline() != null) {
            // A null isOnline means the entry is not an online change, so the else branch shows
            // its description.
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

    public int getChildrenCount(int groupPosition) {
        return historyList.get(groupPosition).size();
    }


    public String getGroup(int groupPosition) {
        String date = "";
        try {
            // If DateHandler fails on the stored date, the exception is printed and the label
            // stays empty.
            date = DateHandler.getDateToJournal(historyList.get(groupPosition).getDate());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }


    public int getGroupCount() {
        return historyList.size();
    }


    public long getGroupId(int groupPosition) {
        return 0;
    }


    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        LinearLayout view = (LinearLayout) convertView;
        if (view == null) {
            // Inflated with a null parent, whereas child rows are inflated against parent without
            // attaching.
            view = (LinearLayout) lInflater.inflate(R.layout.item_text_group, null);
        }

        TextView labelTv = (TextView) view.findViewById(R.id.labelTv);
        labelTv.setText(getGroup(groupPosition));

        return view;
    }

    History getHistory(int groupPosition, int childPosition) {
        return getChild(groupPosition, childPosition);
    }


    public boolean hasStableIds() {
        return false;
    }


    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }


    History getUser(int groupPos, int childPos) {
        return getChild(groupPos, childPos);
    }

    /**
     * Reads the user id of the entry at that position. Positions out of range throw from the
     * underlying list get.
     */
    public String getVkId(int groupPos, int childPos) {
        return getUser(groupPos, childPos).getUserId();
    }

    /**
     * Holds one day's entries, in the order they were added. date is set once, from the first
     * entry when the group is created.
     */
    public class HistoryInDay {

        private List<History> historyList = new ArrayList<>();
        private String date;

        public HistoryInDay() {
        }

        public History getHistory(int position) {
            return historyList.get(position);
        }

        public void addHistory(History history) {
            this.historyList.add(history);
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


    /**
     * Fetches and regroups first, then notifyDataSetChanged, so the redraw sees the new
     * historyList.
     */
    public void updateHistory() {
        convertToHistoryInDay(HistoryManager.getAllTypeFollowers(userId));
        notifyDataSetChanged();
    }
}
