/*
 * Binds each message map to an item_message row whose look follows the out flag. An outgoing
 * message is aligned right on the out bubble colour with the avatar hidden. An incoming one is
 * aligned left on the in colour, beside the one avatar URL given to the constructor. The text, an
 * attachment summary from describeAttachments and a time from DialogsAdapter.formatDate fill the
 * bubble, each hidden when empty; setMessages replaces the list and redraws.
 */
package ru.drarira.vksecrets.view.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.makeramen.RoundedImageView;

import java.util.List;
import java.util.Map;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.utils.PicassoCrutch;

/**
 * The messages of one chat, oldest first (VK message maps: body, out, date, attachments). Own
 * messages sit on the right; the others on the left with the companion's avatar.
 */
public class MessagesAdapter extends BaseAdapter {

    private List<Map<String, Object>> messages;
    private Context ctx;
    private LayoutInflater lInflater;
    /**
     * One URL used beside every incoming message, whoever sent it.
     */
    private String avatar;

    public MessagesAdapter(Context context, List<Map<String, Object>> messages, String avatar) {
        ctx = context;
        this.messages = messages;
        this.avatar = avatar;
        lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setMessages(List<Map<String, Object>> messages) {
        this.messages = messages;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Map<String, Object> getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.item_message, parent, false);
        }
        Map<String, Object> message = getItem(position);
        // Compared as text: 1 or "1" mean outgoing; a missing flag gives "null" and counts as
        // incoming.
        boolean out = "1".equals("" + message.get("out"));

        LinearLayout rowLL = (LinearLayout) view.findViewById(R.id.rowLL);
        LinearLayout bubbleLL = (LinearLayout) view.findViewById(R.id.bubbleLL);
        RoundedImageView avatarIV = (RoundedImageView) view.findViewById(R.id.avatarIV);
        TextView textTV = (TextView) view.findViewById(R.id.textTV);
        TextView attachmentsTV = (TextView) view.findViewById(R.id.attachmentsTV);
        TextView dateTV = (TextView) view.findViewById(R.id.dateTV);

        // Gravity, colour and avatar visibility are set on every bind because a recycled row may
        // come from a message going the other way.
        rowLL.setGravity(out ? Gravity.RIGHT : Gravity.LEFT);
        bubbleLL.setBackgroundColor(ctx.getResources().getColor(out ? R.color.i7_bubble_out : R.color.i7_bubble_in));
        avatarIV.setVisibility(out ? View.GONE : View.VISIBLE);
        if (!out) PicassoCrutch.loadRoundedImage(ctx, avatar, avatarIV);

        String body = message.get("body") == null ? "" : message.get("body").toString();
        textTV.setText(body);
        // A message with only attachments hides the empty text line instead of leaving a blank
        // gap.
        textTV.setVisibility(body.isEmpty() ? View.GONE : View.VISIBLE);

        String attachments = describeAttachments(message.get("attachments"));
        attachmentsTV.setText(attachments);
        attachmentsTV.setVisibility(attachments.isEmpty() ? View.GONE : View.VISIBLE);

        // A present date must be numeric seconds for parseLong.
        dateTV.setText(message.get("date") == null ? "" : DialogsAdapter.formatDate(Long.parseLong(message.get("date").toString())));
        return view;
    }

    /**
     * One line per attachment, by its VK type ("photo", "doc"...).
     */
    private static String describeAttachments(Object attachments) {
        // Anything that is not a List, null included, gives an empty summary, which hides
        // attachmentsTV.
        if (!(attachments instanceof List)) return "";
        StringBuilder text = new StringBuilder();
        for (Object attachment : (List) attachments) {
            // Entries that are not maps are skipped and add no line.
            if (!(attachment instanceof Map)) continue;
            String type = "" + ((Map) attachment).get("type");
            String name;
            // An unknown type, or a missing one (which becomes "null"), falls back to the general
            // attachment label.
            if (type.equals("photo")) name = "Фотография";
            else if (type.equals("video")) name = "Видеозапись";
            else if (type.equals("audio")) name = "Аудиозапись";
            else if (type.equals("doc")) name = "Документ";
            else if (type.equals("sticker")) name = "Стикер";
            else if (type.equals("gift")) name = "Подарок";
            else if (type.equals("link")) name = "Ссылка";
            else if (type.equals("wall")) name = "Запись на стене";
            else name = "Вложение";
            // The newline goes only between entries: a photo and a doc give two bracketed labels
            // on two lines with no trailing newline.
            if (text.length() > 0) text.append("\n");
            text.append("[").append(name).append("]");
        }
        return text.toString();
    }
}
