/*
 * Checks start-up: the launcher opens the splash, the end of the splash video opens the tab menu,
 * and the menu's start-up calls to the stub server fetch a key, the version and the minimum,
 * retrying a failing call a bounded number of times. Other tests cover the update offer when the
 * server has a newer version, and the home tab's slide dots and wrapping, including that the
 * slide-show thread ends with the screen.
 */
package com.pririnia.ad.singhaonline;

import static com.pririnia.ad.singhaonline.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import shopstub.ShopServer;

/** Launch and home slides. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
	private ShopServer server;

	@Before
	public void shop() {
		server = freshShop();
	}

	@Test
	public void launchPlaysTheSplashThenOpensTheTabMenuWithItsStartUpCalls() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		// Nothing starts until the video completes.
		assertNull(shadowOf(splash).getNextStartedActivity());

		// Robolectric plays no video, so the test calls the completion listener itself.
		shadowOf((VideoView) splash.findViewById(R.id.vv_splash)).getOnCompletionListener().onCompletion(null);
		assertTrue(splash.isFinishing());
		TabMenuActivity menu = next(splash, TabMenuActivity.class);

		TabWidget tabs = menu.getTabHost().getTabWidget();
		assertEquals(5, tabs.getTabCount());
		assertEquals("Login", ((Button) menu.findViewById(R.id.bn_login)).getText().toString());
		waitFor("key and minimum", () -> !Agent.keyServer.equals("") && Agent.getMinTotal(menu) > 0);
		assertEquals(1000.0, Agent.getMinTotal(menu), 0.001);
		waitFor("version", () -> count(server, "version") == 1);
		// The server's version matches the app's, so no update dialog appears.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void startUpCallsThatFailAreRetriedTenTimesOnly() {
		server.fail("check_balance");
		Robolectric.buildActivity(TabMenuActivity.class).setup();
		// 11 calls are the first and ten retries; callsStop waits half a second more to show no
		// twelfth arrives.
		callsStop(server, "check_balance", 11);

		// reset clears the injected failure and the call log before keyserver is failed.
		server.reset();
		server.fail("keyserver");
		Robolectric.buildActivity(TabMenuActivity.class).setup();
		callsStop(server, "keyserver", 11);
	}

	@Test
	public void newerVersionOnTheServerOffersTheUpdate() {
		// A newer server version makes the menu show an update dialog naming it; accepting opens
		// an ACTION_VIEW intent and finishes the menu.
		server.setLatestVersion("1.5");
		TabMenuActivity menu = tabMenu(server);
		waitFor("update dialog", () -> dialog() != null);
		assertTrue(shadowOf(dialog()).getMessage().toString().contains("1.5"));

		dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("update page", menu::isFinishing);
		assertEquals(Intent.ACTION_VIEW, shadowOf((Activity) menu).getNextStartedActivity().getAction());
	}

	@Test
	public void homeSlidesHaveADotEachAndPrevNextWrap() {
		TabMenuActivity menu = tabMenu(server);
		Activity home = tab(menu, 0);
		LinearLayout dots = (LinearLayout) home.findViewById(R.id.layout_page);
		waitFor("slides", () -> dots.getChildCount() == server.slideCount());
		assertEquals(3, dots.getChildCount());
		assertFalse(shown(home, R.id.layout_pg));
		assertTrue(shown(home, R.id.iv_slide));
		assertEquals(0, selected(dots));

		click(home, R.id.bn_next);
		assertEquals(1, selected(dots));
		click(home, R.id.bn_prev);
		// From slide 1, prev goes to 0 and then wraps to the last slide, 2.
		click(home, R.id.bn_prev);
		assertEquals(2, selected(dots));
		assertFalse(shown(home, R.id.bn_next));
		// performClick runs even on a hidden button, so this checks that next wraps from the last
		// slide to the first.
		click(home, R.id.bn_next);
		assertEquals(0, selected(dots));
		assertFalse(shown(home, R.id.bn_prev));

		// the auto-advance ends with the screen
		assertTrue(slideShowRuns());
		menu.getLocalActivityManager().dispatchDestroy(true);
		waitFor("auto-advance ended", () -> !slideShowRuns());
	}

	private static boolean slideShowRuns() {
		// Looks for any live thread with a frame in one of Tab0SlideActivity's nested classes,
		// which the test takes as the auto-advance.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().startsWith(Tab0SlideActivity.class.getName() + "$")) return true;
			}
		}
		return false;
	}

	private static int selected(LinearLayout dots) {
		int index = -1;
		for (int i = 0; i < dots.getChildCount(); i++) {
			if (dots.getChildAt(i).isSelected()) {
				// More than one selected dot fails; none at all answers -1.
				assertEquals("one dot selected", -1, index);
				index = i;
			}
		}
		return index;
	}
}
