/*
 * Robolectric host set-up shared by the start program and the tests (Robolectric is the app's
 * phone). Robolectric's own shadows of TabActivity, ActivityGroup, TabHost and TabSpec are fakes:
 * tabs never start their intents and embedded screens get no parent. These shadows replace them
 * (robolectric.properties names them) and keep the real framework code, so LocalActivityManager
 * really starts each tab's screens as on a phone.
 */
package phone;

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

public class RealFramework
{
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivity {}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {}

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
