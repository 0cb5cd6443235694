/*
 * Robolectric host set-up shared by the start program and the tests (Robolectric is the app's
 * phone). Robolectric's own shadows of TabActivity, ActivityGroup, TabHost and TabSpec are fakes:
 * tabs never start their intents; and its Activity shadow gives an embedded screen no parent and
 * keeps finish() to itself. These shadows replace them (robolectric.properties names them) and keep
 * the real framework code, so LocalActivityManager really starts each tab's screens, and a screen's
 * finish and Back reach its group, as on a phone.
 */
package phone;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

public class RealFramework
{
	/**
	 * A screen a group started has the group as parent; its finish goes to the group's
	 * finishFromChild (which calls the group's finish), and Back calls the screen's own finish.
	 */
	@Implements(Activity.class)
	public static class RealActivity extends ShadowActivity
	{
		@Implementation
		protected Activity getParent()
		{
			return Reflector.reflector(Parent.class, realActivity).get();
		}

		@Implementation
		protected void finish()
		{
			if (getParent() == null) super.finish();
			else getParent().finishFromChild(realActivity);
		}

		@Implementation
		protected void onBackPressed()
		{
			realActivity.finish();
		}
	}

	@ForType(Activity.class)
	interface Parent
	{
		@Accessor("mParent")
		Activity get();
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivity {}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends RealActivity {}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {}

	/** The real check meets a null context when LocalActivityManager starts a screen. */
	@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
	public static class NoSdkSandbox
	{
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent)
		{
			return false;
		}
	}
}
