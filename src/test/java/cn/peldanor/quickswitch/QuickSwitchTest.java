/*
 * Tests the settings activity and its link to the switch panel service under Robolectric. launch
 * prepares the phone state and builds QuickSwitch through its lifecycle, click taps a list row,
 * and windows reads the views the window manager holds. ViewServiceTest reuses all three static
 * helpers. The tests cover the two list entries, the checkbox starting and stopping ViewService
 * with its window and StateReceiver, the About dialog, and the rounding of dpToPx.
 */
package cn.peldanor.quickswitch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import com.peldanor.quickswitcher.R;

import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class QuickSwitchTest {
	final Application app = RuntimeEnvironment.getApplication();

	/** Launches QuickSwitch on the phone's state, as Android does, and returns its list. */
	static ListView launch(Application app) {
		// Phone.setUp runs before the activity is built, so the activity and any service it starts
		// see the replaced connectivity service and the seeded settings.
		Phone.setUp(app);
		return Robolectric.buildActivity(QuickSwitch.class).setup().get().getListView();
	}

	static void click(ListView list, int position) {
		// The position is also passed as the item id. getChildAt counts only visible rows, so it
		// matches the position only while the list is not scrolled.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	static List<View> windows(Application app) {
		// The shadow window manager keeps the views that were added and drops the ones removed, so
		// contains() on this list tells whether the panel window is attached now.
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
	}

	@Test
	public void listsCheckboxAndAbout() {
		ListView list = launch(app);
		assertEquals(2, list.getCount());
		Preference checkbox = (Preference) list.getItemAtPosition(0);
		assertTrue(checkbox instanceof CheckBoxPreference);
		assertEquals("checkbox", checkbox.getKey());
		assertEquals("Show the switch panel", checkbox.getTitle());
		assertTrue(list.getItemAtPosition(1) instanceof About);
		assertEquals("About", ((Preference) list.getItemAtPosition(1)).getTitle());
	}

	@Test
	public void checkboxStartsAndStopsPanel() {
		ListView list = launch(app);
		click(list, 0);
		// The click only records the start request. The service is built by hand from that intent,
		// which also shows that the intent names ViewService.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ViewService.class.getName(), started.getComponent().getClassName());
		// Only create() runs, and it already adds the panel window and registers one
		// StateReceiver.
		ServiceController<ViewService> controller = Robolectric.buildService(ViewService.class, started).create();
		View panel = controller.get().container.getRootView();
		assertTrue(windows(app).contains(panel));
		assertEquals(1, receivers());

		click(list, 0);
		// The second click only records a stop. controller.destroy() then runs the teardown that
		// removes the window and the receiver.
		assertEquals(started.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
		controller.destroy();
		assertFalse(windows(app).contains(panel));
		assertEquals(0, receivers());
	}

	private long receivers() {
		// Only StateReceiver registrations are counted, so other receivers the app registers do
		// not change the result.
		return shadowOf(app).getRegisteredReceivers().stream()
				.filter(w -> w.broadcastReceiver instanceof StateReceiver).count();
	}

	@Test
	public void aboutOpensDialogWithIcon() {
		click(launch(app), 1);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ArrayList<View> found = new ArrayList<>();
		dialog.getWindow().getDecorView().findViewsWithText(found, "Switch panel", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
		ImageView icon = dialog.findViewById(android.R.id.icon);
		assertEquals(R.drawable.icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void dpToPxRoundsUp() {
		// At hdpi the density is 1.5, so 25 dp is 37.5 px. The expected 38 shows that the value is
		// rounded up rather than truncated.
		assertEquals(38, DisplayUtil.dpToPx(app, 25));
	}
}
