package ru.drarira.vksecrets.view.activity.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.loging.L;

/**
 * Base of the attachment pickers (audio, documents, photos, videos), started for a result by
 * ChatActivity. A subclass fills recyclerView and tags each item with "TYPE" (the VK attachment
 * type: audio, doc, photo, video); the button hands the checked items back as VK attachment
 * strings ("photo1001_11") in the ATTACHMENTS extra.
 */
public abstract class BaseAttachmentsActivity extends BaseActivity {

    public static final String ATTACHMENTS = "ATTACHMENTS";

    protected RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attachments);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        Button attachBTN = (Button) findViewById(R.id.attachBTN);
        attachBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until the list has loaded there is nothing to pick.
                if (recyclerView.getAdapter() == null) {
                    setResult(RESULT_CANCELED);
                    finish();
                    return;
                }
                ArrayList<String> attachments = new ArrayList<>();
                for (Map<String, Object> item : getSelected()) {
                    attachments.add("" + item.get("TYPE") + item.get("owner_id") + "_" + item.get("id"));
                }
                L.d("attachments = " + attachments);
                Intent data = new Intent();
                data.putStringArrayListExtra(ATTACHMENTS, attachments);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    /**
     * The checked items.
     */
    protected abstract List<Map<String, Object>> getSelected();
}
