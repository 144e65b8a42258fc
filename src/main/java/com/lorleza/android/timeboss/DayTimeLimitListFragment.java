/*
 * Lists one row per Record from the report manager and lets the user edit, for each row, a daily
 * minute limit and a level for each of the 24 hours. Each RecordHolder writes edits straight into
 * its bound Record: saveHours rebuilds hoursText from the 24 HourTag levels, and setLimit sets
 * limitMinutes. Edits to today's row are synced at once and the host activity's counts are
 * refreshed; other edits reach storage through syncToStorage in onPause. A copy buffer on the
 * fragment (copyText/copyLimit) is shared by all holders. It is restored in onCreate from saved
 * state or preferences and written back to preferences in onPause. loadItems runs from both
 * onCreateView and onResume; it creates the adapter once and afterwards only swaps its list.
 */
package com.lorleza.android.timeboss;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import app.core.MainApp;
import app.core.PreferenceHelper;
import app.rules.AppHelper;
import app.rules.CheckResult;
import app.rules.TimeWindowCalc;
import app.rules.Utils;
import app.ui.BaseFragment;
import suggest.Record;

public class DayTimeLimitListFragment extends BaseFragment {


    public DayTimeLimitListFragment() {
    }


    private RecyclerView recyclerView;
    /**
     * Created by the first loadItems and kept for the fragment's life, so a rebuilt view reuses it
     * and later loads only replace its list.
     */
    private RecordAdapter adapter;


    //region CreateInstance
    public static DayTimeLimitListFragment newInstance() {

        // The arguments bundle is empty; nothing is passed in through it.
        Bundle args = new Bundle();

        DayTimeLimitListFragment fragment = new DayTimeLimitListFragment();
        fragment.setArguments(args);
        return fragment;
    }
    //endregion

    //region Lifecycle
    private void syncToStorage() {

        // saveAndNotify runs only when applyChanges returns true, so calling this with nothing to
        // apply writes nothing.
        if(MainApp.getInstance().getReportManager().applyChanges())
        {
            MainApp.getInstance().saveAndNotify(getActivity());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();

        // On a fresh start the buffer comes from the preferences written by onPause, so a copied
        // row survives leaving the screen. On recreation the saved instance state is used instead.
        // Both default to -1, the empty-buffer value that pasteFromCopy ignores.
        if (savedInstanceState == null) {
            copyText = PreferenceHelper.getStringPref(getActivity(), "CopyBufferString", "");
            copyLimit = PreferenceHelper.getIntPref(getActivity(), "CopyBufferInt", -1);
        }
        else
        {
            copyText = savedInstanceState.getString(SAVED_INSTANCE_COPY_TEXT, "");
            copyLimit = savedInstanceState.getInt(SAVED_INSTANCE_COPY_INT, -1);
        }


    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_list, container, false);

        recyclerView = view.findViewById(R.id.fragment_list_recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // a view rebuilt for this same fragment gets the adapter it already has (none at first)
        recyclerView.setAdapter(adapter);

        registerForContextMenu(recyclerView);

        // Must run after recyclerView is assigned; on the very first view this is where the
        // adapter is created and attached.
        loadItems();

        return view;
    }


    @Override
    public void onPause() {
        super.onPause();

        // Pending row edits are pushed first; the buffer is then persisted so that a new
        // instance's onCreate can reload it.
        syncToStorage();

        PreferenceHelper.putStringPref(getActivity(), "CopyBufferString", copyText);
        PreferenceHelper.putIntPref(getActivity(), "CopyBufferInt", copyLimit);

    }


    public void loadItems()
    {
        // Fetched afresh on each call. Holders write their edits into the Record objects of this
        // list.
        List<Record> items = MainApp.getInstance().getReportManager().getRecords();

        // On the first call the adapter is built; on later calls (onResume, a rebuilt view) the
        // list is replaced and every row is rebound.
        if(adapter == null) {
            adapter = new RecordAdapter(items, getContext());
            recyclerView.setAdapter(adapter);
        }
        else
        {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }

    }


    @Override
    public void onResume() {
        super.onResume();

        loadItems();
    }

    private static final String SAVED_INSTANCE_COPY_TEXT = "com.lorleza.android.timeboss.ListItemDTL_1";
    private static final String SAVED_INSTANCE_COPY_INT = "com.lorleza.android.timeboss.ListItemDTL_2";
    /**
     * A copy buffer shared by all rows. copyText holds a row's hoursText and copyLimit holds its
     * limitMinutes.
     */
    protected String copyText = "";
    protected int copyLimit = -1;


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keeps the buffer across recreation; onCreate prefers these values over the preferences.
        outState.putString(SAVED_INSTANCE_COPY_TEXT, copyText);
        outState.putInt(SAVED_INSTANCE_COPY_INT, copyLimit);
    }




    //endregion


    private class RecordAdapter extends RecyclerView.Adapter<RecordHolder> {

        private List<Record> items;
        Context context;

        public RecordAdapter(List<Record> items, Context context)
        {
            this.items = items;
            this.context = context;
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecordHolder holder, int position)
        {
            holder.bind(items.get(position));
        }

        @Override
        public RecordHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Each new holder builds its 23 hour labels and 24 hour images in its constructor, so
            // that cost is paid per created holder, not per bind.
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            View view = layoutInflater.inflate(R.layout.list_item_dtl, parent, false);
            return new RecordHolder(view, context);
        }

        public void setItems(List<Record> items)
        {
            // Only swaps the reference; the caller must notify the adapter, as loadItems does.
            this.items = items;
        }
    }


    /**
     * Tag on each hour image. hour is the fixed index 0..23 given at creation, and level is the
     * value shown and saved: 0 means off, and clicks and the menu set it within 0..10.
     */
    private class HourTag
    {
        public HourTag(int hour) {
            this.hour = hour;
        }

        public int hour;
        public int level;
    }



    /**
     * One row view, rebound to different Records as the list scrolls. row and the tag levels
     * change on each bind, while the images and their listeners stay.
     */
    private class RecordHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, PopupMenu.OnMenuItemClickListener, PopupWindow.OnDismissListener {

        View itemView;
        Context context;

        TextView countText;

        TextView day1Text;
        TextView day2Text;
        TextView debugText;
        /**
         * Index equals hour of day, matching the hour stored in each image's HourTag.
         */
        ImageView[] hourImages = new ImageView[24];

        SimpleDateFormat dayFormat = new SimpleDateFormat("EEEEE");
        java.text.DateFormat timeFormat = java.text.DateFormat.getTimeInstance();
        SimpleDateFormat hourFormat;

        Record row;
        String[] weekdayNames = new DateFormatSymbols().getWeekdays();

        /**
         * Set by showHourMenu to the long-pressed image and read by onMenuItemClick, which applies
         * the chosen level to it.
         */
        ImageView selectedImage = null;


        public RecordHolder(View itemView, Context context) {
            super(itemView);

            this.itemView = itemView;
            this.context = context;

            countText = itemView.findViewById(R.id.include_dtl_textViewCount);

            day1Text = itemView.findViewById(R.id.list_item_dtl_textViewDay1);
            day2Text = itemView.findViewById(R.id.list_item_dtl_textViewDay2);
            debugText = itemView.findViewById(R.id.list_item_dtl_textViewDebug);

            Button button;

            button = itemView.findViewById((R.id.include_dtl_button0));
            button.setOnClickListener(this);

            button = itemView.findViewById((R.id.include_dtl_button5));
            button.setOnClickListener(this);
            button = itemView.findViewById(R.id.include_dtl_button15);
            button.setOnClickListener(this);
            button = itemView.findViewById(R.id.include_dtl_button30);
            button.setOnClickListener(this);


            button = itemView.findViewById(R.id.list_item_dtl_buttomAllGray);
            button.setOnClickListener(this);
            button = itemView.findViewById(R.id.list_item_dtl_buttomAllGreen);
            button.setOnClickListener(this);

            button = itemView.findViewById(R.id.list_item_dtl_buttonCopy);
            button.setOnClickListener(this);
            button = itemView.findViewById(R.id.list_item_dtl_buttonPaste);
            button.setOnClickListener(this);


            boolean is24h = true;
            String timeString = timeFormat.format(new Date());
            // Formats the current time in the locale's default time style. Any 'm' in the text, in
            // either case as in AM/PM markers, selects the 12-hour clock.
            if (timeString.toLowerCase().contains("m")) {
                is24h = false;
            }


            // Used only by formatRange for the hour menu titles.
            if (is24h) hourFormat = new SimpleDateFormat("H:mm");
            else hourFormat = new SimpleDateFormat("h:mm a");

            ViewGroup.LayoutParams lp;
            int hourImageW;
            int hourImageH;
            int hourTextW;
            int hourTextH;

            hourTextW = getResources().getDimensionPixelSize(R.dimen.list_item_dtl_textViewHrs_Width);
            hourTextH = getResources().getDimensionPixelSize(R.dimen.list_item_dtl_textViewHrs_Heidht);
            LinearLayout linearHrs = itemView.findViewById(R.id.list_item_dtl_linearLayoutHrs);

            // Builds 23 labels for hours 1..23. In 24-hour mode they read "1".."23". In 12-hour
            // mode i=1 reads "AM" and i=12 reads "PM"; for example, i=5 reads "5" and i=13 reads
            // "1".
            for(int i = 1; i < 24; i++) {
                TextView tf = new TextView(context, null, 0, R.style.list_item_dtl_textViewHrs);
                String text = "0";
                if(is24h) text = String.format("%d", i);
                else
                {
                    if(i == 1) text = "AM";
                    else if(i == 12) text = "PM";
                    else if(i > 12) text = String.format("%d", i - 12);
                    else text = String.format("%d", i);
                }
                tf.setText(text);
                tf.setWidth(hourTextW);
                tf.setHeight(hourTextH);
                tf.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
                linearHrs.addView(tf);
            }

            hourImageW = getResources().getDimensionPixelSize(R.dimen.list_item_dtl_imageView_Width);
            hourImageH = getResources().getDimensionPixelSize(R.dimen.list_item_dtl_imageView_Heidht);

            LinearLayout linearImages = itemView.findViewById(R.id.list_item_dtl_linearLayoutImage);
            for(int i = 0; i < 24; i++)
            {
                hourImages[i] = new ImageView(context);
                linearImages.addView(hourImages[i]);
                // getLayoutParams is read after addView, which gives the child the parent's
                // default params, so lp is not null here.
                lp = hourImages[i].getLayoutParams();
                lp.height = hourImageH;
                lp.width = hourImageW;
                // The tag carries the hour, so the shared click, long-click and menu handlers can
                // tell which image fired.
                hourImages[i].setTag(new HourTag(i));
                hourImages[i].setOnClickListener(this);
                hourImages[i].setOnLongClickListener(this);
            }

        }

        /**
         * Reloads every hour's level from row.hoursText through parseHourLimit and redraws it.
         * bind and paste need this so the tags show the current Record, not the one previously
         * bound to this holder.
         */
        private void refreshHourImages()
        {
            HourTag hourTag;
            for(int i = 0; i < 24; i++) {
                hourTag = (HourTag) hourImages[i].getTag();
                hourTag.level = TimeWindowCalc.parseHourLimit(row.hoursText, i);
                updateHourImage(hourImages[i]);
            }
        }


        private void copyToFragment()
        {
            // Writes to the fragment's fields, so a Paste in any other row reads what this row
            // copied.
            copyLimit = row.limitMinutes;
            copyText = row.hoursText;
        }

        private boolean isToday()
        {
            // A row counts as today when its dayOfWeek equals Utils.getDayOfWeek of the current
            // date; only that row syncs immediately.
            return Utils.getDayOfWeek(new Date()) == row.dayOfWeek;
        }


        private void pasteFromCopy()
        {
            // Does nothing while nothing was copied (copyLimit -1), so an unused Paste leaves the
            // row untouched; a copied row with all hours off pastes as such.
            if(copyLimit >= 0) {
                // hoursText is set before refreshHourImages so that the images show the pasted
                // hours. setLimit then clamps the limit, redraws the count and syncs if this row
                // is today.
                row.hoursText = copyText;
                refreshHourImages();
                setLimit(copyLimit);
            }
        }



        private void saveHours()
        {
            StringBuilder sb = new StringBuilder();

            HourTag hourTag;

            // Encodes only hours with a level above 0. Level 1 becomes "(i)" and higher levels
            // become "(i)=NN" with two digits. For example, hour 3 at level 1 and hour 14 at level
            // 5 give "(3)(14)=05", and all hours off give an empty string.
            for(int i = 0; i < 24; i++) {

                hourTag = (HourTag)hourImages[i].getTag();

                int level = hourTag.level;

                if (level > 0) {

                    if(level > 1)
                    {
                        sb.append(String.format("(%d)=%02d", i, hourTag.level));
                    }
                    else
                    {
                        sb.append(String.format("(%d)", i));
                    }
                }
            }

            row.hoursText = sb.toString();

            updateDebugText();

            refreshIfToday();

        }

        /**
         * Sets every tag first and saves once, rather than saving after each hour.
         */
        private void setAllHours(int level)
        {
            HourTag hourTag;
            for(int i = 0; i < 24; i++) {
                hourTag = (HourTag)hourImages[i].getTag();
                hourTag.level = level;
                updateHourImage(hourImages[i]);
            }

            saveHours();
        }




        private void setLimit(int limit)
        {
            // 1440 is 24 × 60, the minutes in a day. For example, 1430 plus the 30 button gives
            // 1460, which is stored as 1440. There is no lower clamp; the buttons only set 0 or
            // add.
            if(limit > 1440) limit = 1440;
            row.limitMinutes = limit;
            updateCountText();
            refreshIfToday();
        }


        private void refreshIfToday()
        {
            // Edits to other days are left for syncToStorage in onPause.
            if(!isToday()) return;

            syncToStorage();

            ((DayTimeLimitActivity)getActivity()).updateCountViews();

        }



        private void updateCountText()
        {
            countText.setText(AppHelper.formatHoursMinutes(row.limitMinutes));

            int c = getResources().getColor(R.color.colorTimeCount);
            // Zero or less is shown in red.
            if(row.limitMinutes <= 0)
            {
                c = getResources().getColor(R.color.colorRed);
            }

            countText.setTextColor(c);
        }


        private void updateDebugText()
        {
            debugText.setText(row.hoursText + "  " + row.limitMinutes);

        }


        public void bind(Record record)
        {
            row = record;
            String day;

            // getWeekdays is indexed from Calendar.SUNDAY (1), and index 0 is empty, so dayOfWeek
            // is 0-based from Sunday. For example, dayOfWeek 2 maps to index 3, Tuesday.
            day = weekdayNames[record.dayOfWeek + 1];

            // Today's row gets an uppercase day name here and a highlighted background below.
            // Other rows are reset to transparent because holders are reused.
            if(isToday()) {
                day = day.toUpperCase();
            }

            day1Text.setText(day);
            day2Text.setText(day);


            refreshHourImages();

            updateDebugText();
            updateCountText();

            if(isToday()) {
                itemView.setBackgroundColor(getResources().getColor(R.color.colorEven));
            } else {
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }

        }


        String formatRange(int hour, int mode)
        {
            Date baseDate = Utils.minDate;
            CheckResult start = new CheckResult(baseDate);
            CheckResult end = new CheckResult(baseDate);

            // fillMinuteWindow fills start and end from the hour and mode on the base date; only
            // their time of day is shown.
            TimeWindowCalc.fillMinuteWindow(hour, mode, start, end);

            return hourFormat.format(start.date) + " - " + hourFormat.format(end.date);

        }

        void populateMenu(int hour, android.view.Menu menu)
        {
            // Menu items 1..10 are titled with the window for the same level that onMenuItemClick
            // sets; item 0 keeps the title from the menu resource.
            menu.findItem(R.id.dtlListItemMenu_1).setTitle(formatRange(hour, 1));
            menu.findItem(R.id.dtlListItemMenu_2).setTitle(formatRange(hour, 2));
            menu.findItem(R.id.dtlListItemMenu_3).setTitle(formatRange(hour, 3));
            menu.findItem(R.id.dtlListItemMenu_4).setTitle(formatRange(hour, 4));
            menu.findItem(R.id.dtlListItemMenu_5).setTitle(formatRange(hour, 5));
            menu.findItem(R.id.dtlListItemMenu_6).setTitle(formatRange(hour, 6));
            menu.findItem(R.id.dtlListItemMenu_7).setTitle(formatRange(hour, 7));
            menu.findItem(R.id.dtlListItemMenu_8).setTitle(formatRange(hour, 8));
            menu.findItem(R.id.dtlListItemMenu_9).setTitle(formatRange(hour, 9));
            menu.findItem(R.id.dtlListItemMenu_10).setTitle(formatRange(hour, 10));
        }

        public void showHourMenu(View v)
        {
            selectedImage = null;
            if(v instanceof ImageView)
            {
                selectedImage = (ImageView)v;
            }
            // Only hour images open the menu.
            if(selectedImage == null) return;

            PopupMenu popupMenu = new PopupMenu(context, v);
            popupMenu.getMenuInflater().inflate(R.menu.menu_dtl_list_item, popupMenu.getMenu());

            HourTag hourTag = (HourTag)selectedImage.getTag();
            int hour = hourTag.hour;

            populateMenu(hour, popupMenu.getMenu());


            popupMenu.setOnMenuItemClickListener(this);


            // The menu is shown through MenuPopupHelper instead of popupMenu.show(), so that icons
            // are forced visible and the popup aligns to the end. Item choices are handled in
            // onMenuItemClick.
            MenuPopupHelper menuHelper = new MenuPopupHelper(this.context, (MenuBuilder)popupMenu.getMenu(), v);
            menuHelper.setForceShowIcon(true);
            menuHelper.setOnDismissListener(this);
            menuHelper.setGravity(Gravity.END);

            menuHelper.show();
        }


        void updateHourImage(ImageView image)
        {
            HourTag hourTag = (HourTag) image.getTag();

            int imageRes;

            // Levels 1..10 each have their own drawable; 0 and any other value show k_1.
            switch (hourTag.level)
            {
                case 1:
                    imageRes = R.drawable.i_1;
                    break;

                case 2: imageRes = R.drawable.i_2;
                    break;

                case 3: imageRes = R.drawable.i_3;
                    break;

                case 4: imageRes = R.drawable.i_4;
                    break;

                case 5: imageRes = R.drawable.i_5;
                    break;

                case 6: imageRes = R.drawable.i_6;
                    break;

                case 7: imageRes = R.drawable.i_7;
                    break;

                case 8: imageRes = R.drawable.i_8;
                    break;

                case 9: imageRes = R.drawable.i_9;
                    break;

                case 10: imageRes = R.drawable.i_10;
                    break;

                default:
                    imageRes = R.drawable.k_1;
                    break;
            }

            image.setImageResource(imageRes);
        }

        @Override
        public void onClick(View v) {

            if(v instanceof ImageView)
            {
                Object tag;
                tag = v.getTag();
                if(tag instanceof HourTag)
                {
                    HourTag hourTag = (HourTag)tag;

                    // Any level above 0, for example 5, goes straight to 0 (off), and 0 goes to 1.
                    // A click never steps through the levels; only the menu sets levels above 1.
                    if(hourTag.level > 0) {
                        hourTag.level = 0;
                    }
                    else
                    {
                        hourTag.level = 1;
                    }

                    updateHourImage((ImageView)v);

                    // Saving re-encodes all 24 hours, not only the clicked one.
                    saveHours();

                }
            }
            else if(v instanceof Button)
            {
                // The +5/+15/+30 buttons add to the current limit and fall through to setLimit;
                // for example, 50 minutes plus 15 gives 65. The remaining buttons return before
                // reaching setLimit.
                int limit = row.limitMinutes;

                switch (v.getId())
                {
                    case R.id.include_dtl_button0:
                        setLimit(0);
                        return;

                    case R.id.include_dtl_button5:
                        limit += 5;
                        break;

                    case R.id.include_dtl_button15:
                        limit += 15;
                        break;

                    case R.id.include_dtl_button30:
                        limit += 30;
                        break;

                    case R.id.list_item_dtl_buttomAllGray:
                    {
                        setAllHours(0);
                        return;
                    }

                    case R.id.list_item_dtl_buttomAllGreen:
                    {
                        setAllHours(1);
                        return;
                    }

                    case R.id.list_item_dtl_buttonCopy:
                    {
                        copyToFragment();
                        Toast.makeText(context, getString(R.string.Done), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    case R.id.list_item_dtl_buttonPaste:
                    {
                        pasteFromCopy();
                        return;
                    }

                    default:
                        return;

                }
                setLimit(limit);
            }
        }

        @Override
        public void onDismiss() {

        }

        @Override
        public boolean onLongClick(View v)
        {
            showHourMenu(v);

            // Returning true consumes the long press, so no click follows and the hour is not
            // toggled as well.
            return true;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item)
        {

            boolean handled = true;

            // -1 marks an unknown item, which is reported as not handled and changes nothing.
            int level = -1;
            switch (item.getItemId())
            {
                case R.id.dtlListItemMenu_0:
                    level = 0;
                    break;

                case R.id.dtlListItemMenu_1:
                    level = 1;
                    break;

                case R.id.dtlListItemMenu_2:
                    level = 2;
                    break;

                case R.id.dtlListItemMenu_3:
                    level = 3;
                    break;

                case R.id.dtlListItemMenu_4:
                    level = 4;
                    break;

                case R.id.dtlListItemMenu_5:
                    level = 5;
                    break;

                case R.id.dtlListItemMenu_6:
                    level = 6;
                    break;

                case R.id.dtlListItemMenu_7:
                    level = 7;
                    break;

                case R.id.dtlListItemMenu_8:
                    level = 8;
                    break;

                case R.id.dtlListItemMenu_9:
                    level = 9;
                    break;

                case R.id.dtlListItemMenu_10:
                    level = 10;
                    break;

                default:
                    handled = false;
                    break;
            }

            // selectedImage is null if the menu was not opened from an hour image.
            if(level >= 0 && selectedImage != null) {
                ((HourTag)selectedImage.getTag()).level = level;
                updateHourImage(selectedImage);
                saveHours();
            }

            return handled;
        }


    }





}
