package com.lorleza.android.timeboss;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.Date;

import app.core.MainApp;
import app.rules.AppHelper;
import app.rules.Rule;
import app.rules.Utils;

/**
 * Day limits of one group: DayTimeLimitListFragment edits the seven weekday rows that the report
 * manager serves from the group's TimeLimit; the header shows today's minutes of the group.
 */
public class DayTimeLimitActivity extends AppCompatActivity {

    private static final String P_groupName = "com.lorleza.android.timeboss.DayTimeLimitActivity_1";
    private static final String P_groupLabel = "com.lorleza.android.timeboss.DayTimeLimitActivity_2";

    protected String groupName = "";
    protected String groupLabel = "";

    TextView countView;

    public static Intent createIntent(Context context, String sectionName, String description) {
        Intent intent = new Intent(context, DayTimeLimitActivity.class);
        intent.putExtra(P_groupName, sectionName);
        intent.putExtra(P_groupLabel, description);
        return intent;
    }

    /**
     * Shows today's limit of the group and the time left today; called after today's row was
     * saved.
     */
    public void updateCountViews() {
        Rule group = MainApp.getInstance().profile.findRule(groupName);
        if (group == null) {
            countView.setText("");
            return;
        }
        Date now = new Date();
        int todaysLimit = group.timeLimit.dailyMaxByDay[Utils.getDayOfWeek(now)];
        int todaysLeft = group.timeLimit.computeAllowed(now, true);
        countView.setText(getString(R.string.activity_dtl_count,
                AppHelper.formatHoursMinutes(todaysLimit), AppHelper.formatHoursMinutes(todaysLeft)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        groupName = getIntent().getStringExtra(P_groupName);
        groupLabel = getIntent().getStringExtra(P_groupLabel);

        // The fragment reads its rows from the report manager, so it must serve this group first.
        MainApp.getInstance().getReportManager().setGroup(groupName);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_day_time_limit);
        setTitle(groupLabel);

        countView = findViewById(R.id.dayTimeLimitActivity_textViewCount);

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.dayTimeLimitActivity_fragment);
        if (fragment == null) {
            fm.beginTransaction().replace(R.id.dayTimeLimitActivity_fragment, DayTimeLimitListFragment.newInstance()).commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateCountViews();
    }
}
