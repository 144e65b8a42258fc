/*
 * Robolectric tests of the control panel's first page. openHomePage builds MainActivity and
 * returns the view of the fragment already in activityMain_fragment, with no drawer selection. One
 * test toggles protection with the same button twice and checks the status text, the
 * manually-stopped flag and the TimeBossService start and stop. The other test switches the
 * current user with the spinner and checks the profile, the user label and the command sent to the
 * service.
 */
package app.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorleza.android.timeboss.MainActivity;
import com.lorleza.android.timeboss.R;
import com.lorleza.android.timeboss.TimeBossService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

import app.AppTest;
import app.core.MainApp;
import app.rules.AppHelper;
import app.rules.UserProfile;

/** The control panel's home page. */
public class MainFragmentTest extends AppTest {

    private View openHomePage() {
        MainActivity panel = Robolectric.buildActivity(MainActivity.class, MainActivity.createIntent(app)).setup().get();
        idle();
        return panel.getSupportFragmentManager().findFragmentById(R.id.activityMain_fragment).getView();
    }

    @Test public void startsAndStopsProtection() {
        View page = openHomePage();
        TextView status = page.findViewById(R.id.fragmentMain_textViewStatus);
        assertEquals(app.getString(R.string.fragment_main_protection_off), status.getText().toString());

        // The first click clears the manually-stopped flag and starts TimeBossService with COMMAND
        // 2.
        page.findViewById(R.id.fragmentMain_buttonProtection).performClick();
        assertFalse(MainApp.getInstance().isServiceStoppedManually());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(TimeBossService.class.getName(), start.getComponent().getClassName());
        assertEquals(2, start.getIntExtra("COMMAND", -1));
        assertEquals(app.getString(R.string.fragment_main_protection_on), status.getText().toString());

        // A second click on the same button sets the flag and stops the service, and the status
        // text turns back to off.
        page.findViewById(R.id.fragmentMain_buttonProtection).performClick();
        assertTrue(MainApp.getInstance().isServiceStoppedManually());
        assertEquals(TimeBossService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.fragment_main_protection_off), status.getText().toString());
    }

    @Test public void choosingAnotherUserMakesItCurrentAndTellsTheService() {
        UserProfile.createUser(AppHelper.configStore, "Parent2", "Mum", "warning.mp3", new ArrayList<String>(), new ArrayList<String>());
        serviceRunning();
        View page = openHomePage();
        // Drains the started services queued while the activity was built with the service
        // running, so the next getNextStartedService is the one the user switch sends.
        while (shadowOf(app).getNextStartedService() != null) { }

        Spinner users = page.findViewById(R.id.fragmentMain_spinnerUser);
        assertEquals(2, users.getCount());
        // Selects whichever of the two users is not selected, so the test does not depend on the
        // spinner's starting position.
        users.setSelection(users.getSelectedItemPosition() == 0 ? 1 : 0);
        idle();

        assertEquals("Parent2", MainApp.getInstance().getCurrentUser());
        assertEquals("Mum", MainApp.getInstance().profile.userName);
        assertEquals(app.getString(R.string.fragment_main_user, "Mum"),
                ((TextView) page.findViewById(R.id.fragmentMain_textViewUser)).getText().toString());
        // The switch sends the service COMMAND 2 with CurrentUser=Parent2 in its LIST extra.
        Intent told = shadowOf(app).getNextStartedService();
        assertEquals(2, told.getIntExtra("COMMAND", -1));
        assertTrue(told.getStringArrayListExtra("LIST").contains("CurrentUser=Parent2"));
    }
}
