/*
 * The start program: starts the shop server's replacement, launches the manifest's launcher
 * activity under Robolectric (the app's phone), completes the splash video as the phone's player
 * would, waits until the home tab has its slides, prints what the screen shows and ends.
 * Run it with: mvn -q test-compile exec:exec@start
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.VideoView;

import com.pririnia.ad.singhaonline.R;
import com.pririnia.ad.singhaonline.TabMenuActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shopstub.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class Launch
{
	public static void main(String[] args)
	{
		Result result = new JUnitCore().run(Launch.class);
		for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception
	{
		ShopServer.start();
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity splash = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();

		VideoView video = (VideoView) splash.findViewById(R.id.vv_splash);
		// The completion listener is handed null here, whereas on a phone VideoView calls it with
		// its own MediaPlayer when playback ends, so a listener that uses its argument would fail
		// only in this run.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		Intent next = shadowOf(splash).getNextStartedActivity();
		TabMenuActivity menu = Robolectric.buildActivity(TabMenuActivity.class, next).setup().get();

		Activity home = ((android.app.ActivityGroup) menu.getLocalActivityManager().getActivity("tab0"))
				.getLocalActivityManager().getCurrentActivity();
		View loading = home.findViewById(R.id.layout_pg);
		LinearLayout dots = (LinearLayout) home.findViewById(R.id.layout_page);
		int slides = ShopServer.start().slideCount();
		long end = System.currentTimeMillis() + 30000;
		while ((loading.getVisibility() == View.VISIBLE || dots.getChildCount() < slides) && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}

		StringBuilder tabs = new StringBuilder();
		TabWidget widget = menu.getTabHost().getTabWidget();
		for (int i = 0; i < widget.getTabCount(); i++)
		{
			tabs.append(i == 0 ? "" : " | ").append(((TextView) widget.getChildTabViewAt(i)).getText());
		}
		int shown = -1;
		for (int i = 0; i < dots.getChildCount(); i++)
		{
			if (dots.getChildAt(i).isSelected()) shown = i;
		}
		System.out.println("Screen: " + menu.getClass().getSimpleName() + ", tab "
				+ ((TextView) widget.getChildTabViewAt(menu.getTabHost().getCurrentTab())).getText());
		System.out.println("Tabs: " + tabs);
		System.out.println("Button: " + ((Button) menu.findViewById(R.id.bn_login)).getText());
		System.out.println("Slides: " + slides + " from the server, " + dots.getChildCount() + " page dots, showing slide " + (shown + 1));
	}
}
