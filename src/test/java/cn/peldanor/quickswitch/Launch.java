package cn.peldanor.quickswitch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.Phone;

/**
 * The start: does the host's part. Launches QuickSwitch as Android does, ticks its checkbox,
 * creates ViewService from the intent that the activity started, and writes both screens to PNGs.
 * The screen is a common phone's, tall enough to show all eight switches.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Launch {
	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Phone.setUp(app);
		// setup() takes the activity through create, start and resume, so the list is laid out and
		// can be drawn.
		QuickSwitch activity = Robolectric.buildActivity(QuickSwitch.class).setup().get();
		write(activity.getWindow().getDecorView(), "target/settings.png");

		ListView list = activity.getListView();
		// Row 0 is the checkbox, and ticking it starts ViewService.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		Intent started = shadowOf(app).getNextStartedService();
		ViewService service = Robolectric.buildService(ViewService.class, started).create().get();
		shadowOf(activity.getMainLooper()).idle();
		write(service.container.getRootView(), "target/panel.png");

		for (int i = 0; i < service.container.getChildCount(); i++)
			System.out.println("switch " + i + ": " + ((SwitchView) service.container.getChildAt(i)).getText());
		System.out.println("screens: target/settings.png target/panel.png");
	}

	private static void write(View view, String path) throws Exception {
		// A view that has not been laid out has width or height 0, and createBitmap then throws.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The target folder must already exist, or the stream fails to open.
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
