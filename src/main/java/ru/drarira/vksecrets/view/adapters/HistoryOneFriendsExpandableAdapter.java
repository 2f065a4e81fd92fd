/*
 * Shows the friends-type history of one user, read through HistoryManager.getAllTypeFriends, as an
 * expandable list with a group for each calendar day and newest entries on top. Both the
 * constructor and updateHistory pass fresh data to convertToHistoryInDay, which builds a new
 * historyList of HistoryInDay buckets. The count, group and child callbacks all index into that
 * list. getGroupView draws a date header from DateHandler.getDateToJournal. getChildView fills an
 * entry row with name, time, status or description and avatar. getVkId returns the user id behind
 * a row.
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

public class HistoryOneFriendsExpandableAdapter extends BaseExpandableListAdapter {


    /**
     * Current day groups, swapped for a new list by convertToHistoryInDay and indexed by every
     * adapter callback.
     */
    private List<HistoryInDay> historyList;
    /**
     * Obtained only from a non-null ctx, so it stays null otherwise. Both view methods rely on it.
     */
    private LayoutInflater lInflater;
    private Context ctx;
    private String userId;

    public HistoryOneFriendsExpandableAdapter(Context ctx, String userId) {
        this.ctx = ctx;
        this.userId = userId;
        convertToHistoryInDay(HistoryManager.getAllTypeFriends(userId));
        if (ctx != null)
            lInflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    private void convertToHistoryInDay(List<History> histories) {
        // Reverses the list passed in, in place, so groups and the entries within each group run
        // newest first.
        Collections.reverse(histories); //реверсим весь список (новые сверху)

        //конвертируем
        this.historyList = new ArrayList<HistoryInDay>();
        History earlyHistory = null;
        for (History history : histories) {
            L.d("history date = " + history.getOnlyDate());
            HistoryInDay historyInDay;

            // Opens a group for the first entry, or when getOnlyDate differs from the entry just
            // before. earlyHistory is null only on that first pass, and the isEmpty test
            // short-circuits before it is touched. Only consecutive equal dates merge: D2, D2, D1
            // makes groups of 2 and 1, and D2, D1, D2 makes three.
            if (historyList.isEmpty() || !history.getOnlyDate().equals(earlyHistory.getOnlyDate())) { //если дата не совпала
                historyInDay = new HistoryInDay();
                // Stores the full date of the group's first, newest entry, which getGroup formats
                // into the header.
                historyInDay.setDate(history.getDate());
                historyInDay.addHistory(history);
                historyList.add(historyInDay);
            }else{ //если совпала

                L.d("sovpalo date = " + history.getDate());
                // Same day as the previous entry: it is appended to the last group added.
                historyInDay = historyList.get(historyList.size() - 1);
                historyInDay.addHistory(history);

            }
            earlyHistory = history;
        }


        for (HistoryInDay inDay : historyList) {
            L.d("historyList size = " + inDay.size());
        }

    }

    /**
     * Пункт внутри группы
     */
    public History getChild(int groupPosition, int childPosition) {
        return historyList.get(groupPosition).getHistory(childPosition);
    }


    public long getChildId(int groupPosition, int childPosition) {
        // All child ids are 0, and hasStableIds returns false.
        return 0;
    }

    /**
     * Заполняем данными каждый итем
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
        // Formats just the time of day, since the day is shown by the group header.
        String time = sdf.format(DateHandler.convertStringToDate(history.getDate()));
        timeTV.setText(time);

        //выводим кто в сети, кто отсутствует
        if (history.isOnline() != null) {
            // isOnline can be null: true or false selects the sign-in or sign-out text, and null
            // shows the description instead.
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

    /**
     * Название группы (дата)
     */
    public String getGroup(int groupPosition) {
        String date = "";
        try {
            // Exceptions from date formatting are printed and swallowed, and the header then keeps
            // its empty default.
            date = DateHandler.getDateToJournal(historyList.get(groupPosition).getDate());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Количество групп
     */
    public int getGroupCount() {
        return historyList.size();
    }


    public long getGroupId(int groupPosition) {
        return 0;
    }


    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {


        LinearLayout view = (LinearLayout) convertView;
        if (view == null) {
            // Group rows are inflated with no parent, while child rows pass parent with
            // attachToRoot false.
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

    /**
     * Геттер юзера
     */
    History getUser(int groupPos, int childPos) {
        return getChild(groupPos, childPos);
    }

    /**
     * Внешняя функция для получения айдишника
     */
    public String getVkId(int groupPos, int childPos) {
        // Positions are resolved through getUser and getChild, so an out-of-range position throws
        // from the list lookup.
        return getUser(groupPos, childPos).getUserId();
    }

    /**
     * Collects the entries of one calendar day in insertion order. date is set once, from the
     * first entry, when the group is created.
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
     * Regroups from a new fetch before calling notifyDataSetChanged, so the list redraws from the
     * rebuilt groups.
     */
    public void updateHistory() {
        convertToHistoryInDay(HistoryManager.getAllTypeFriends(userId));
        notifyDataSetChanged();

    }
}
