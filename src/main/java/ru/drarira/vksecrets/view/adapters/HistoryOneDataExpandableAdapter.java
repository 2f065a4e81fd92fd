/*
 * Builds the data-type history of one user, fetched through HistoryManager.getAllTypeData, into an
 * expandable list with one group per calendar day and the newest entries first. The constructor
 * and updateHistory both hand the fetched list to convertToHistoryInDay, which replaces
 * historyList with HistoryInDay buckets. Every adapter callback then reads that shared list by
 * group and child position. Group rows show a day label from DateHandler.getDateToJournal. Child
 * rows show the name, the time, an online/offline or description line and an avatar.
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

public class HistoryOneDataExpandableAdapter extends BaseExpandableListAdapter {


    /**
     * Day groups in display order. convertToHistoryInDay replaces the whole list rather than
     * editing it in place.
     */
    private List<HistoryInDay> historyList;
    /**
     * Stays null when the constructor gets a null Context. Both view methods inflate through it.
     */
    private LayoutInflater lInflater;
    private Context ctx;
    private String userId;

    public HistoryOneDataExpandableAdapter(Context ctx, String userId) {
        this.ctx = ctx;
        this.userId = userId;
        convertToHistoryInDay(HistoryManager.getAllTypeData(userId));
        if (ctx != null)
            lInflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    private void convertToHistoryInDay(List<History> histories) {
        // Reverses the passed list object itself, so both the groups and the entries inside each
        // group come out newest first.
        Collections.reverse(histories); //реверсим весь список (новые сверху)

        //конвертируем
        this.historyList = new ArrayList<HistoryInDay>();
        History earlyHistory = null;
        for (History history : histories) {
            L.d("history date = " + history.getOnlyDate());
            HistoryInDay historyInDay;

            // Starts a new group for the first entry or when getOnlyDate differs from the previous
            // entry. earlyHistory is null only while historyList is empty, and the short-circuit
            // keeps it from being dereferenced. Only adjacent entries merge: the dates D2, D2, D1
            // give groups of 2 and 1, while D2, D1, D2 would give three groups.
            if (historyList.isEmpty() || !history.getOnlyDate().equals(earlyHistory.getOnlyDate())) { //если дата не совпала
                historyInDay = new HistoryInDay();
                // The group keeps the full date of its first, newest entry, and getGroup formats
                // it for the header.
                historyInDay.setDate(history.getDate());
                historyInDay.addHistory(history);
                historyList.add(historyInDay);
            }else{ //если совпала

                L.d("sovpalo date = " + history.getDate());
                // Same day as the previous entry, so it joins the last group created.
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


    /**
     * Every child id is 0, and hasStableIds returns false.
     */
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }


    /**
     * Views are recycled through convertView, so every field is set on every call.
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
        // Child rows show only the time of day, since the group header already carries the date.
        String time = sdf.format(DateHandler.convertStringToDate(history.getDate()));
        timeTV.setText(time);

        //выводим кто в сети, кто отсутствует
        if (history.isOnline() != null) {
            // isOnline is a nullable Boolean: true or false picks the sign-in or sign-out text,
            // and null falls to the description below.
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
            // Any failure while formatting the stored date is printed, and the header keeps the
            // empty default.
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
            // Inflated without a parent, unlike child rows, which pass parent with attachToRoot
            // false.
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
     * Goes through getUser and getChild, so a position outside the groups throws from the list
     * lookup.
     */
    public String getVkId(int groupPos, int childPos) {
        return getUser(groupPos, childPos).getUserId();
    }

    /**
     * Holds one calendar day of entries in the order convertToHistoryInDay added them. date is set
     * once, from the first entry.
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
     * Regroups the fresh data before notifyDataSetChanged, so the list redraws from the new groups
     * rather than the old ones.
     */
    public void updateHistory() {
        convertToHistoryInDay(HistoryManager.getAllTypeData(userId));
        notifyDataSetChanged();

    }
}
