/*
 * Binds each dialog map to an item_dialog row, reusing the row view the list passes in. getView
 * reads the name, unread count and photo under the Dialogs keys, and body, out, attachments and
 * date under plain VK keys. An empty body with attachments becomes a fixed label, and outgoing
 * messages get a prefix. formatDate is also called by MessagesAdapter for its timestamps.
 * setDialogs swaps the whole list and redraws.
 */
package ru.drarira.vksecrets.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.makeramen.RoundedImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.utils.PicassoCrutch;
import ru.drarira.vksecrets.vkdialogs.Dialogs;

/**
 * Rows of the dialogs list (vkdialogs.Dialogs maps): avatar, name, the last message, its time and
 * the unread count.
 */
public class DialogsAdapter extends BaseAdapter {

    /**
     * Held by reference: setDialogs replaces it, and changes made to the same list elsewhere
     * appear after notifyDataSetChanged.
     */
    private List<Map<String, Object>> dialogs;
    private Context ctx;
    private LayoutInflater lInflater;

    public DialogsAdapter(Context context, List<Map<String, Object>> dialogs) {
        ctx = context;
        this.dialogs = dialogs;
        lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setDialogs(List<Map<String, Object>> dialogs) {
        this.dialogs = dialogs;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dialogs.size();
    }

    @Override
    public Map<String, Object> getItem(int position) {
        return dialogs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.item_dialog, parent, false);
        }
        Map<String, Object> dialog = getItem(position);

        RoundedImageView avatarIV = (RoundedImageView) view.findViewById(R.id.avatarIV);
        TextView nameTV = (TextView) view.findViewById(R.id.nameTV);
        TextView messageTV = (TextView) view.findViewById(R.id.messageTV);
        TextView dateTV = (TextView) view.findViewById(R.id.dateTV);
        TextView unreadTV = (TextView) view.findViewById(R.id.unreadTV);

        nameTV.setText(dialog.get(Dialogs.NAME) == null ? "" : dialog.get(Dialogs.NAME).toString());

        String body = dialog.get("body") == null ? "" : dialog.get("body").toString();
        if (body.isEmpty() && dialog.get("attachments") != null) body = "Вложение";
        // The flag is compared as text, so 1 and "1" both count as outgoing, while a missing flag
        // becomes "null" and counts as incoming.
        if ("1".equals("" + dialog.get("out"))) body = "Вы: " + body;
        messageTV.setText(body);

        // A present date must be numeric seconds for parseLong; a missing one leaves the field
        // empty.
        dateTV.setText(dialog.get("date") == null ? "" : formatDate(Long.parseLong(dialog.get("date").toString())));

        int unread = dialog.get(Dialogs.UNREAD) == null ? 0 : Integer.parseInt(dialog.get(Dialogs.UNREAD).toString());
        unreadTV.setText("" + unread);
        // Visibility is set both ways because a recycled row may still show the count of another
        // dialog.
        unreadTV.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);

        PicassoCrutch.loadRoundedImage(ctx, dialog.get(Dialogs.PHOTO) == null ? null : dialog.get(Dialogs.PHOTO).toString(), avatarIV);
        return view;
    }

    /**
     * Time of day for today's messages, the day and month for older ones (VK dates are in seconds).
     */
    static String formatDate(long seconds) {
        // VK gives seconds and Date wants milliseconds, so 1500 becomes 1500000.
        Date date = new Date(seconds * 1000);
        SimpleDateFormat day = new SimpleDateFormat("dd.MM.yyyy");
        // The two day strings decide "today", and the current moment is read on each call, so a
        // row redrawn after midnight switches from the time to the day and month.
        if (day.format(date).equals(day.format(new Date()))) {
            return new SimpleDateFormat("HH:mm").format(date);
        }
        return new SimpleDateFormat("dd.MM").format(date);
    }
}
