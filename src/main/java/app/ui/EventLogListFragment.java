/*
 * Shows the event log as a scrolling list for a chosen time range: today, the last two days, a
 * week or a month. Picking a range in the options menu sets rangeType, loadEvents asks the session
 * manager to load entries from that range's start date, and refreshList sets the title and gives
 * the session manager's event list to the adapter, whose view holders color and fill each row.
 * rangeType outlives rotation through the saved-instance bundle, and later launches through a
 * preference written in onPause. The "delete all" confirmation and the "add to group" dialog both
 * report back through onResult, told apart by request code.
 */
package app.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorleza.android.timeboss.R;

import app.commonui.dialog.BaseDialog;
import app.commonui.dialog.MessageDialog;
import app.commonui.dialog.ResultListener;
import app.commonui.dialog.UiUtils;
import app.core.MainApp;
import app.core.MainBase;
import app.core.PreferenceHelper;
import app.rules.EventType;
import app.rules.Utils;
import suggest.AppInfo;
import suggest.EventLogEntry;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class EventLogListFragment extends BaseFragment implements ResultListener {
    /**
     * Shared by all instances; the time and date formats follow the device locale, and
     * shortDateFormat gives month abbreviation plus day using the default locale.
     */
    static DateFormat dateFormat = DateFormat.getDateInstance();
    static DateFormat timeFormat = DateFormat.getTimeInstance();
    static DateFormat shortDateFormat = new SimpleDateFormat("MMM dd");
    /**
     * Holds the last text built for the clipboard; after a failed copy it holds only the shortened
     * tail that was retried.
     */
    static String clipboardText = "";

    private RecyclerView recyclerView;
    private EventLogAdapter adapter;
    /**
     * Range selector used by loadEvents, refreshList and the menu: 0 today, 3 two days, 1 week
     * (the default), 2 month.
     */
    int rangeType = 1;

    /**
     * Toasts "Done" only when applyTargetName returns a non-empty string, so an empty or null
     * result leaves the user without feedback.
     */
    private void showActionResult(String argText, String result) {
        if (!Utils.isEmpty(MainApp.getInstance().applyTargetName(getActivity(), argText, result))) {
            Toast.makeText(getActivity(), getString(R.string.Done), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the text from the session manager's current lines, each followed by a newline, so
     * with no lines the clipboard gets an empty string.
     */
    private void copyAllToClipboard() {
        StringBuilder sb = new StringBuilder();

        for (String line : MainApp.getInstance().getSessionManager().getLines()) {
            sb.append(line);
            sb.append("\n");
        }

        clipboardText = sb.toString();

        ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        String message = getString(R.string.Done);

        try {
            clipboardManager.setPrimaryClip(ClipData.newPlainText("simple text", clipboardText));
        } catch (Exception e1) {

            // Example: 200000 characters fail, so the retry keeps substring(68928), the last
            // 0x20000 (131072) characters, and also stores that tail in clipboardText.
            int length = clipboardText.length();

            // retry with the tail of the text when it is too large for the clipboard
            if (length > 0x20000) {
                try {
                    String text = clipboardText.substring(length - 0x20000);
                    clipboardManager.setPrimaryClip(ClipData.newPlainText("simple text", clipboardText = text));
                } catch (Exception e2) {
                    message = getString(R.string.CLIPBOARD_ERROR);
                }

            } else {
                message = getString(R.string.CLIPBOARD_ERROR);
            }
        }
        // Shown in every case, carrying either "Done" or the clipboard error text set above.
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Maps an event type to a row icon resource; ProgramStart and ProgramStop keep the initial e11
     * icon, and any type not listed falls to the default branch.
     */
    public static int getEventIcon(EventType eventType, String text1, String text2) {

        int r = R.drawable.e11_36dp;

        switch (eventType) {
            case PowerOff:
                r = R.drawable.w13_36dp;
                break;

            case Stop:
                r = R.drawable.w14_36dp;
                break;

            case PowerOn:
                r = R.drawable.w9_36dp;
                break;

            case Start:
                r = R.drawable.w2_36dp;
                break;


            case Error:
                r = R.drawable.w15_36dp;
                break;

            case Prize:
                r = R.drawable.w1_36dp;
                break;

            case Service:
                r = R.drawable.w3_36dp;
                break;

            case ProgramStart:
            case ProgramStop:
                break;

            case Terminate:
            case URLStop:
            case ProgramTerminate:
            case ContentStop:
                r = R.drawable.tb_logo_32_32;
                break;

            case URL:
                r = R.drawable.chrome_24;
                break;

            case Warning:
                r = R.drawable.w7_36dp;
                break;

            default:
                r = R.drawable.w6_36dp;
        }

        return r;
    }

    /**
     * Event types with no case here keep the CS_EVENT_Unknown caption.
     */
    public static int getEventTitle(EventType eventType) {
        int r = R.string.CS_EVENT_Unknown;

        switch (eventType) {
            case Service:       r = R.string.CS_EVENT_Service; break;
            case Error:         r = R.string.CS_EVENT_Error; break;
            case Warning:       r = R.string.CS_EVENT_Warning; break;
            case Prize:         r = R.string.CS_EVENT_Prize; break;
            case URL:           r = R.string.CS_EVENT_Internet; break;
            case Start:         r = R.string.CS_EVENT_Logon; break;
            case Stop:          r = R.string.CS_EVENT_Logoff; break;
            case PowerOn:       r = R.string.CS_EVENT_PowerOn; break;
            case PowerOff:      r = R.string.CS_EVENT_PowerOff; break;
            case Terminate:     r = R.string.CS_EVENT_Termination; break;
            case ProgramStart:  r = R.string.CS_EVENT_ProgramStart; break;
            case ProgramStop:   r = R.string.CS_EVENT_ProgramStop; break;
            case URLStop:       r = R.string.CS_EVENT_InternetStop; break;
            case ProgramTerminate: r = R.string.CS_EVENT_ProgramTermination; break;
            case ContentStop:   r = R.string.CS_EVENT_ContentStop; break;
        }

        return r;
    }

    /**
     * An empty Bundle is attached so getArguments returns a non-null object.
     */
    public static EventLogListFragment newInstance() {
        EventLogListFragment frag = new EventLogListFragment();
        frag.setArguments(new Bundle());
        return frag;
    }

    private void reloadEvents() {
        loadEvents();
        refreshList();
    }

    /**
     * Restores rangeType before the first loadEvents, so the initial load already uses the right
     * range; the view is filled later by refreshList in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
        setHasOptionsMenu(true);

        if (savedInstanceState == null) {
            rangeType = PreferenceHelper.getIntPref(getActivity(), "EventLogListFragment_Type", 1);

        } else {
            // getInt returns 0 (today) if the key is absent from the bundle.
            rangeType = savedInstanceState.getInt("com.lorleza.android.timeboss.EventLogListActivity_2");
        }

        loadEvents();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The inflated menu must contain the four range items read in onPrepareOptionsMenu, or
        // findItem there returns null.
        inflater.inflate(R.menu.menu_event_log_list_activity, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_event_log_list, container, false);
        recyclerView = v.findViewById(R.id.fragment_event_log_list_recyclerView);

        LinearLayoutManager lm = new LinearLayoutManager(getActivity());
        // With reverse layout, adapter position 0 is drawn at the bottom and the last entry at the
        // top.
        lm.setReverseLayout(true);
        recyclerView.setLayoutManager(lm);
        // a view rebuilt for this same fragment gets the adapter it already has (none at first)
        recyclerView.setAdapter(adapter);

        return v;
    }

    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {

        // 101: "delete all" confirmation
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            // The log file is deleted before reloadEvents, so the reload reads the emptied log.
            MainApp.getInstance().getFileLogger().deleteFile();
            reloadEvents();
        }

        // 102: "add to group" dialog
        if (requestCode == 102 && resultCode == Activity.RESULT_OK && data != null) {
            // The chosen group name is looked up in the cache store, and the text tag carried by
            // the dialog result is passed on with it to showActionResult.
            String groupName = AddToGroupDialogFragment.getReturnedText(data);
            String result = MainApp.getInstance().getCacheStore().getGroupSection(groupName);
            String argText = BaseDialog.getTextTag(data);
            showActionResult(argText, result);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each range item only changes rangeType and reloads; the checkmarks are updated when the
        // menu is prepared again.
        boolean result = true;

        switch (item.getItemId()) {

            case R.id.evetLogListActivityMenu_Month:
                rangeType = 2;
                reloadEvents();
                break;

            case R.id.evetLogListActivityMenu_Week:
                rangeType = 1;
                reloadEvents();
                break;

            case R.id.evetLogListActivityMenu_Today:
                rangeType = 0;
                reloadEvents();
                break;

            case R.id.evetLogListActivityMenu_Twodays:
                rangeType = 3;
                reloadEvents();
                break;

            case R.id.evetLogListActivityMenu_ClearAll:
                // Shows an OK/Cancel confirmation under request code 101; nothing is deleted here,
                // only in onResult on RESULT_OK.
                MessageDialog.newInstanceWithButtons(101,
                        MessageDialog.ButtonsType.OkCancel,
                        getString(R.string.app_name),
                        getString(R.string.CS_QUESTION_EVENT_LOG_DELETE_ALL), 0, "")
                        .show(getActivity().getSupportFragmentManager(), "EventLog1");
                break;

            case R.id.evetLogListActivityMenu_CopyAll:
                copyAllToClipboard();
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved here so onCreate can read it back when there is no saved-instance bundle.
        PreferenceHelper.putIntPref(getActivity(), "EventLogListFragment_Type", rangeType);
    }

    /**
     * The checked menu item mirrors rangeType, with the mapping of onOptionsItemSelected.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.evetLogListActivityMenu_Today).setChecked(rangeType == 0);
        menu.findItem(R.id.evetLogListActivityMenu_Week).setChecked(rangeType == 1);
        menu.findItem(R.id.evetLogListActivityMenu_Month).setChecked(rangeType == 2);
        menu.findItem(R.id.evetLogListActivityMenu_Twodays).setChecked(rangeType == 3);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreateView, so recyclerView is set when refreshList needs it; it also
        // re-reads the session list on every return to the screen.
        refreshList();
    }

    /**
     * This key must match the one read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("com.lorleza.android.timeboss.EventLogListActivity_2", rangeType);
    }

    /**
     * Example: rangeType 1 loads from midnight today minus 7 days, 3 from midnight yesterday, 2
     * from 31 days back, and 0 from midnight today.
     */
    void loadEvents() {
        Date d1 = new Date();
        d1 = Utils.truncateToDay(d1);

        if (rangeType == 3) d1 = Utils.addDays(d1, -1);
        if (rangeType == 1) d1 = Utils.addDays(d1, -7);
        if (rangeType == 2) d1 = Utils.addDays(d1, -31);

        try {
            // sendCommand(false) sits in finally, so the true/false pair is always closed even
            // when load throws.
            sendCommand(true);
            MainApp.getInstance().getSessionManager().load(d1);

        } catch (Exception ex) {
            // A load failure is only logged; refreshList then shows whatever list the session
            // manager holds.
            MainApp.getInstance().logMessage("EventLogListFragment.updateDate() " + ex.getMessage(),  MainBase.errorLevel);

        } finally {
            sendCommand(false);
        }

    }

    /**
     * Precondition: recyclerView must already be set in onCreateView. The first call uses it to
     * attach the adapter. Later calls only swap the list reference held by the adapter and redraw
     * every row.
     */
    public void refreshList() {
        // Title shows the range name, defaulting to "Today" for rangeType 0 and any unlisted
        // value.
        String day = getString(R.string.evetLogListActivityMenu_Today);
        if (rangeType == 1) day = getString(R.string.evetLogListActivityMenu_Week);
        if (rangeType == 2) day = getString(R.string.evetLogListActivityMenu_Month);
        if (rangeType == 3) day = getString(R.string.evetLogListActivityMenu_Twodays);
        getActivity().setTitle(getString(R.string.title_event_log) + ". " + day);

        List<EventLogEntry> items = MainApp.getInstance().getSessionManager().getEvents();

        if (adapter == null) {
            adapter = new EventLogAdapter(items);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Each holder is reused for many rows, so bindEvent sets every view on each bind; event holds
     * the entry last bound and is read by the click and menu handlers.
     */
    private class EventLogViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener,
            PopupMenu.OnMenuItemClickListener,
                PopupWindow.OnDismissListener {

        private TextView timeText;
        private TextView dateText;
        private TextView userText;

        private ImageView iconView;
        private ImageView statusIcon;

        private TextView eventText;
        private TextView infoText;
        private TextView extraText;

        Context context;
        EventLogEntry event;
        private String screenSaverLabel;

        public EventLogViewHolder(View itemView, Context ctx) {
            super(itemView);
            context = ctx;

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);


            timeText = itemView.findViewById(R.id.listItemEventLog_textView1);
            dateText = itemView.findViewById(R.id.listItemEventLog_textView2);

            userText = itemView.findViewById(R.id.listItemEventLog_textViewUser);

            iconView = itemView.findViewById(R.id.listItemEventLog_imageView1);
            statusIcon = itemView.findViewById(R.id.listItemEventLog_imageView2);

            eventText = itemView.findViewById(R.id.listItemEventLog_textViewEvent);
            infoText = itemView.findViewById(R.id.listItemEventLog_textViewInfo);
            extraText = itemView.findViewById(R.id.listItemEventLog_textViewExt);

            // Cached once per holder; getEventColor compares event text against it to color
            // screen-saver program events.
            screenSaverLabel = EventLogListFragment.this.getString(R.string.CS_SCREEN_SAVER);
        }

        /**
         * Does nothing for events of a user other than the current profile user, or for apps
         * checkAppAllowed rejects; otherwise the dialog answers with request code 102 in the
         * fragment's onResult.
         */
        private void promptAddToGroup() {

            if (!event.getUserName().equals(MainApp.getInstance().profile.userName)) return;
            if (!checkAppAllowed(event.getProcessName())) return;

            AddToGroupDialogFragment
                    .newInstance(102,
                            EventLogListFragment.this.getString(R.string.dialog_add_to_group_title),
                            MainApp.getInstance().profile.programBlackListActive, 0, 0, event.getProcessName(), event.getLabel())
                    .show(EventLogListFragment.this.getActivity().getSupportFragmentManager(), "AddToGroup1");
        }

        /**
         * ProgramStop matching the screen-saver label keeps the initial green, while ProgramStart
         * matching it turns red; other program events use the default color. A null text compares
         * as not matching.
         */
        private int getEventColor(EventType argType, String text) {
            int r = R.color.colorEventLogGreen;

            switch (argType) {
                case Start:
                case PowerOn:
                    r = R.color.colorEventLogGreen;
                    break;

                case Stop:
                case PowerOff:
                    r = R.color.colorEventLogRed;
                    break;

                case Warning:
                case Service:
                case Prize:
                    r = R.color.colorEventLogBlue;
                    break;

                case ProgramStop: if (!screenSaverLabel.equals(text)) r = R.color.colorEventLogDefault; break;
                case ProgramStart: if (screenSaverLabel.equals(text)) r = R.color.colorEventLogRed; else r = R.color.colorEventLogDefault; break;

                case ProgramTerminate:
                case URLStop:
                case ContentStop:
                    r = R.color.colorEventLogStop;
                    break;

                default:
                    r = R.color.colorEventLogDefault;
            }
            return EventLogListFragment.this.getResources().getColor(r);
        }

        /**
         * Returns false after showing an information dialog when the app is flagged invalid or
         * system; the invalid check runs first, so an app flagged both shows only the invalid
         * message.
         */
        private boolean checkAppAllowed(String argAppName) {

            // 103: plain information message
            if (MainApp.getInstance().getProcessBase().isInvalidApp(argAppName)) {
                MessageDialog
                        .newInstanceWithButtons(103, MessageDialog.ButtonsType.Ok,
                                EventLogListFragment.this.getString(R.string.app_name),
                                EventLogListFragment.this.getString(R.string.processListFragment_invalidApps),
                                0, "")
                        .show(EventLogListFragment.this.getActivity().getSupportFragmentManager(), "EventLogListAdd1");
                return false;
            }

            if (MainApp.getInstance().getProcessBase().isSystemApp(argAppName)) {
                MessageDialog
                        .newInstanceWithButtons(103, MessageDialog.ButtonsType.Ok,
                                EventLogListFragment.this.getString(R.string.app_name),
                                EventLogListFragment.this.getString(R.string.processListFragment_invalidSystemApps),
                                0, "")
                        .show(EventLogListFragment.this.getActivity().getSupportFragmentManager(), "EventLogListAdd2");
                return false;
            }

            return true;
        }

        public void bindEvent(EventLogEntry item) {
            event = item;
            int eventColor = getEventColor(event.getType(), this.event.getText());

            timeText.setText(timeFormat.format(this.event.getDate()));
            dateText.setText(shortDateFormat.format(this.event.getDate()));

            userText.setText(event.getUserName());
            userText.setTextColor(eventColor);

            timeText.setTextColor(eventColor);
            dateText.setTextColor(eventColor);

            boolean isSystemEvent = event.isSystemEvent();
            String info = event.getInfo();
            EventType eventType = event.getType();

            // system program events show the opposite start/stop icon
            if (isSystemEvent && eventType == EventType.ProgramStart) {
                // Reached only for system events, which are checked before the app-icon branch, so
                // they never show an app bitmap.
                iconView.setImageResource(R.drawable.w14_36dp);

            } else if (isSystemEvent && eventType == EventType.ProgramStop) {
                iconView.setImageResource(R.drawable.w2_36dp);

            } else if ((eventType == EventType.URL
                    || eventType == EventType.ProgramStart
                    || eventType == EventType.ProgramStop)
                    && !Utils.isEmpty(info)) {

                // The app icon is used only when info is non-empty; otherwise the type-based icon
                // from getEventIcon is used.
                AppInfo appInfo = MainApp.getInstance().getProcessBase().getAppInfo(event.getProcessName(), true);
                iconView.setImageBitmap(MainApp.getInstance().getProcessBase().getIconBitmap(appInfo));

            } else {
                iconView.setImageResource(getEventIcon(eventType, event.getText(), event.getInfo()));
            }

            // Only non-system program start and stop rows show the status dot; every other row
            // hides it explicitly, since the holder may have shown it for an earlier row.
            if (!isSystemEvent) {
                if (eventType == EventType.ProgramStop) {
                    statusIcon.setImageResource(R.drawable.red);
                    statusIcon.setVisibility(View.VISIBLE);
                } else if (eventType == EventType.ProgramStart) {
                    statusIcon.setImageResource(R.drawable.green);
                    statusIcon.setVisibility(View.VISIBLE);
                } else {
                    statusIcon.setVisibility(View.INVISIBLE);
                }
            } else {
                statusIcon.setVisibility(View.INVISIBLE);
            }

            String strActionDescription = "";
            String strEventInfo = "";
            String strEventValue = "";

            int captionId = getEventTitle(eventType);

            // Service and URL rows show no caption, leaving their text field to carry the content.
            if (event.getType() == EventType.Service || event.getType() == EventType.URL) {
                strActionDescription = "";
            } else {
                strActionDescription = EventLogListFragment.this.getString(captionId);
            }


            eventText.setText(strActionDescription);
            eventText.setTextColor(eventColor);

            if (!Utils.isEmpty(event.getText())) {
                strEventInfo = event.getText();
            }

            infoText.setText(strEventInfo);
            infoText.setTextColor(eventColor);

            // Program and URL rows get an empty extra line; URLStop shows details only, and the
            // other types join info and details with a space, for example info "5 min" and details
            // "limit" give "5 min limit".
            if (eventType == EventType.URL
                    || eventType == EventType.ProgramStart
                    || eventType == EventType.ProgramStop) {

                strEventValue = "";

            } else {
                if (event.getType() == EventType.URLStop) {
                    strEventValue = "";
                    if (!Utils.isEmpty(event.getDetails())) {
                        strEventValue = strEventValue + event.getDetails();
                    }

                } else if (event.getType() == EventType.ContentStop) {
                    strEventValue = "";

                    if (!Utils.isEmpty(event.getInfo())) {
                        strEventValue = event.getInfo() + " ";
                    }
                    if (!Utils.isEmpty(event.getDetails())) {
                        strEventValue = strEventValue + event.getDetails();
                    }

                } else {
                    strEventValue = "";

                    if (!Utils.isEmpty(event.getInfo())) {
                        strEventValue = event.getInfo() + " ";
                    }
                    if (!Utils.isEmpty(event.getDetails())) {
                        strEventValue = strEventValue + event.getDetails();
                    }
                }
            }

            extraText.setText(strEventValue);
            extraText.setTextColor(eventColor);
        }

        /**
         * The popup appears only for non-system ProgramStart and ProgramStop entries; all other
         * rows ignore the long press.
         */
        public void showItemMenu(View v) {

            if (event == null) return;
            if (event.isSystemEvent()) return;

            EventType et = event.getType();

            if (et != EventType.ProgramStart && et != EventType.ProgramStop) return;

            PopupMenu pm = new PopupMenu(context, v);
            pm.getMenuInflater().inflate(R.menu.menu_event_log_list_item, pm.getMenu());
            pm.setOnMenuItemClickListener(this);
            // MenuPopupHelper wraps the PopupMenu's menu so its icons can be forced visible and
            // the popup aligned to the end of the row.
            MenuPopupHelper menuHelper = new MenuPopupHelper(context, (MenuBuilder) pm.getMenu(), v);
            menuHelper.setForceShowIcon(true);
            menuHelper.setOnDismissListener(this);
            menuHelper.setGravity(Gravity.END);
            menuHelper.show();
        }

        @Override
        public void onClick(View v) {

            // Only URL-type rows react to a tap, and only when the text passes looksLikeUrl.
            if (event.getType() == EventType.URL || event.getType() == EventType.URLStop) {
                String url = event.getText();

                if (Utils.looksLikeUrl(url)) {
                    if (!url.startsWith("http")) url = "http://" + url;
                    UiUtils.openUrlQuietly(EventLogListFragment.this.getActivity(), url);
                }
            }
        }


        @Override
        public void onDismiss() {

        }

        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long press even when showItemMenu shows nothing, so no
            // click follows it.
            showItemMenu(v);
            return true;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            boolean result = true;

            switch (item.getItemId()) {

                case R.id.eventLogListItemMenu_AddToBWList:
                    promptAddToGroup();
                    break;

                default:
                    // Returning false for unknown items lets other handlers process them.
                    result = false;
            }

            return result;

        }
    }


    /**
     * Holds a reference to the session manager's list rather than a copy, so refreshList swaps it
     * with setItems and then redraws every row.
     */
    private class EventLogAdapter extends RecyclerView.Adapter<EventLogViewHolder> {
        private List<EventLogEntry> items;

        public EventLogAdapter(List<EventLogEntry> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(EventLogViewHolder holder, int position) {
            EventLogEntry item = items.get(position);
            holder.bindEvent(item);
        }

        @Override
        public EventLogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView =
                    LayoutInflater.from(EventLogListFragment.this.getActivity())
                            .inflate(R.layout.list_item_event_log, parent, false);
            return new EventLogViewHolder(itemView, EventLogListFragment.this.getContext());
        }

        public void setItems(List<EventLogEntry> items) {
            this.items = items;
        }
    }

}
