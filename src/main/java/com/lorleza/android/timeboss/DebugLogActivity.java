/*
 * Shows the debug logger's lines in a ListView and scrolls to the last line; it can also copy the
 * whole log to the clipboard or clear it after confirmation. onCreate attaches an empty
 * ArrayAdapter and fills it through refreshList. The clear action opens a MessageDialog with
 * request id 101. Its result comes back through onResult, where OK deletes the log file and
 * reloads the list.
 */
package com.lorleza.android.timeboss;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.commonui.dialog.MessageDialog;
import app.commonui.dialog.ResultListener;
import app.core.MainApp;
import app.rules.FileLogger;

public class DebugLogActivity extends AppCompatActivity implements ResultListener {

    private static final String EXTRA_KEY = "com.lorleza.android.timeboss.LogActivity_1";

    public static Intent createIntent(Context context, boolean fromIntent)
    {
        Intent intent = new Intent(context, DebugLogActivity.class);
        intent.putExtra(EXTRA_KEY, fromIntent);

        return intent;
    }

    boolean fromIntent;

    ListView listView;
    FileLogger logStore;

    private void refreshList()
    {
        // Relies on onCreate having set an ArrayAdapter before any call.
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) listView.getAdapter();

        adapter.clear();

        adapter.addAll(logStore.readLines());

        // An empty log gives -1, and the selection is then left alone.
        int last = adapter.getCount() - 1;

        if(last >= 0) {
            listView.setSelection(last);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResult(int requestId, int resultCode, Intent data)
    {
        switch (requestId)
        {
            // 101 is the id given to the confirmation dialog in onActivityLogClickClear; a cancel
            // leaves the file and list as they are.
            case 101:
                if(resultCode == RESULT_OK) {
                    logStore.deleteFile();
                    refreshList();
                }
                break;

        }
    }


    public void onActivityLogClickClear(View v)
    {
        // Only asks. Deletion happens in onResult when id 101 returns RESULT_OK.
        MessageDialog.newInstanceWithButtons(101, MessageDialog.ButtonsType.OkCancel, getString(R.string.app_name),
                getString(R.string.CS_QUESTION_DEBUG_LOG_DELETE_ALL), 0, "")
                .show(getSupportFragmentManager(), "DebugLog1");
    }

    public void onActivityLogClickCopy(View v)
    {
        // Copies the whole log as one plain-text clip, one log line per line.
        String s = TextUtils.join("\n", logStore.readLines());
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("simple text", "" + s));

        Toast.makeText(this, getString(R.string.Done), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        fromIntent = intent.getBooleanExtra(EXTRA_KEY, false);
        logStore = MainApp.getInstance().getDebugLogger();

        setContentView(R.layout.activity_debug_log);


        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);

        listView = findViewById(R.id.activity_log_listView);

        adapter.setNotifyOnChange(true);

        listView.setAdapter(adapter);

        refreshList();

    }







}
