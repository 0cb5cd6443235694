/*
 * Drives the account screens under Robolectric against the ShopServer stub: login, logout,
 * registration, the password reminder, the map picker, points and profile. Each test clicks and
 * types into real activities, then uses waitFor until a toast, a finish or a recorded call shows
 * that the request has been answered. Screens started by an activity are fetched with next, and
 * their results are fed back with result so the caller's result handling runs. Helpers such as
 * click, waitFor, toast and count come from the static import of Phone.
 */
package com.pririnia.ad.singhaonline;

import static com.pririnia.ad.singhaonline.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shopstub.ShopServer;

/** Login, logout, register, forgotten password, map point, points and profile. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	private ShopServer server;

	@Before
	public void shop() {
		server = freshShop();
	}

	@Test
	public void loginFromTheTabMenuSwitchesItToLogoutAndAsksBalanceAndProfile() {
		String[] user = server.addCustomer("login@mail.example", "secret");
		TabMenuActivity menu = tabMenu(server);
		click(menu, R.id.bn_login);
		// The login screen is started for a result, with request code 101.
		assertEquals(101, shadowOf((Activity) menu).peekNextStartedActivityForResult().requestCode);
		LoginActivity login = next(menu, LoginActivity.class);

		// Three clicks are made, with empty, half-filled and then wrong input. The first two must
		// neither reach the server nor show the progress layout. The third is refused by the stub,
		// and the screen stays open with its button enabled again.
		click(login, R.id.bn_login);
		type(login, R.id.et_email, "login@mail.example");
		click(login, R.id.bn_login);
		assertFalse(shown(login, R.id.layout_pg));
		type(login, R.id.et_pass, "wrong");
		click(login, R.id.bn_login);
		waitFor("refusal", () -> "Wrong e-mail or password".equals(toast()));
		assertFalse(login.isFinishing());
		assertTrue(login.findViewById(R.id.bn_login).isEnabled());

		type(login, R.id.et_pass, "secret");
		click(login, R.id.bn_login);
		waitFor("login", login::isFinishing);
		// Only two login calls reached the stub, the wrong password and the right one, so the
		// clicks with an empty field sent nothing.
		assertEquals("empty fields send nothing", 2, count(server, "login"));
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// user holds the customer id and then the secure key, matching how the check_balance and
		// get_profile asserts below use them, and Agent keeps the same pair.
		assertEquals(user[0], Agent.getUser(menu)[0]);
		assertEquals(user[1], Agent.getUser(menu)[1]);
		assertTrue("over https", server.lastCall("login").https);

		// Feeding the login result back to the menu flips its button to Logout and makes it ask
		// the stub for the balance and the profile.
		result(menu, Activity.RESULT_OK, shadowOf(login).getResultIntent());
		assertEquals("Logout", text(menu, R.id.bn_login));
		waitFor("profile name", () -> "Test Customer".equals(Agent.getCustomerName(menu)));
		// get_profile is sent the secure key rather than the id, and goes over https like login.
		assertEquals(user[1], server.lastCall("get_profile").params.get("secure_key"));
		assertTrue("over https", server.lastCall("get_profile").https);
		assertEquals(user[0], server.lastCall("check_balance").params.get("id_customer"));
	}

	@Test
	public void logoutForgetsTheUserAndSetsTheMinimumBack() {
		String[] user = loggedIn(server, "logout@mail.example", "secret");
		// A minimum of 500.00 is set first, so reading 1000.0 after logout shows that logout
		// changed the value.
		Agent.setMinTotal(RuntimeEnvironment.getApplication(), "500.00");
		TabMenuActivity menu = tabMenu(server);
		assertEquals("Logout", text(menu, R.id.bn_login));

		click(menu, R.id.bn_login);
		// Logout runs on the menu without starting any screen, and it ends with a balance check
		// for an empty customer id.
		waitFor("logged out", () -> "Login".equals(text(menu, R.id.bn_login)) && count(server, "check_balance") == 1);
		assertNull(shadowOf((Activity) menu).getNextStartedActivity());
		assertEquals(user[0], server.lastCall("logout").params.get("id_customer"));
		assertEquals("", Agent.getUser(menu)[0]);
		assertEquals("Unknown", Agent.getCustomerName(menu));
		assertEquals("", server.lastCall("check_balance").params.get("id_customer"));
		waitFor("minimum", () -> Agent.getMinTotal(menu) == 1000.0);
		waitFor("message", () -> "You have logged out".equals(toast()));

		// With the user forgotten, the same button opens the login screen again.
		click(menu, R.id.bn_login);
		next(menu, LoginActivity.class);
	}

	@Test
	public void registerFillsTheLookupChainAndMakesACustomerWhoCanLogIn() {
		TabMenuActivity menu = tabMenu(server);
		// The simulated GPS fix is read when the register screen opens, and it fills the
		// coordinate field.
		deviceAt(13.7563, 100.5018);
		LoginActivity login = openLogin(menu);
		RegisterActivity register = openRegister(login);
		assertEquals("13.7563, 100.5018", text(register, R.id.et_latlong));

		// The spinners form a chain: the project type decides the property list, the province
		// decides district1, and district1 decides district2. Each list refills from its own
		// lookup.
		Spinner project = spinner(register, R.id.sp_addrtype), property = spinner(register, R.id.sp_property);
		Spinner province = spinner(register, R.id.sp_province), d1 = spinner(register, R.id.sp_district1);
		Spinner d2 = spinner(register, R.id.sp_district2);
		assertEquals("Green Garden Village", property.getItemAtPosition(0));
		assertEquals("Phra Borom Maha Ratchawang", d2.getItemAtPosition(0));
		assertEquals(5, spinner(register, R.id.sp_know).getCount());
		project.setSelection(1);
		province.setSelection(1);
		// Both lists refill only after their lookups answer, which is why the test waits.
		waitFor("condominiums and Nonthaburi", () -> "Sky Park Condominium".equals(property.getItemAtPosition(0))
				&& "Suan Yai".equals(d2.getItemAtPosition(0)));
		d1.setSelection(1);
		waitFor("Bang Kruai", () -> d2.getCount() == 1 && "Wat Chalo".equals(d2.getItemAtPosition(0)));

		// DatePickerDialog counts months from 0, so month 1 is February. The button therefore
		// shows 29 / 2 / 2000, and the server later receives 2000-02-29.
		pickBirthday(register, 2000, 1, 29);
		assertEquals("29 / 2 / 2000", text(register, R.id.bn_birthdate));

		click(register, R.id.bn_map);
		MapAddressActivity map = next(register, MapAddressActivity.class);
		assertEquals(13.7563, map.getIntent().getDoubleExtra("lat", 0), 0);
		// The touch lands 40 pixels right of and 30 pixels above the middle. OK returns that
		// point, and the form shows it as latitude, longitude in degrees, the E6 values divided by
		// 1E6.
		GeoPoint point = touch(map, 40, -30);
		click(map, R.id.bn_ok);
		result(register, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		double lat = point.getLatitudeE6() / 1E6, lng = point.getLongitudeE6() / 1E6;
		assertEquals(lat + ", " + lng, text(register, R.id.et_latlong));

		fill(register, "สมชาย", "ใจดี", "somchai+home@mail.example");
		// A password containing &, + and % must survive form encoding; the login below succeeds
		// only if the stub stored it unchanged.
		type(register, R.id.et_pass, "pw&12+3%");
		type(register, R.id.et_repass, "pw&12+3%");
		type(register, R.id.et_mobile, "+66811111111");
		click(register, R.id.bn_register);
		waitFor("registered", () -> register.isFinishing() && "Registration complete, please log in".equals(toast()));
		assertEquals("a leap day stays in its year", "2000-02-29", server.lastCall("register_customer").params.get("birthday"));
		Map<String, String> home = server.addresses(server.customerId("somchai+home@mail.example")).get(0);
		// The stored address joins the chosen province and district names with the project and
		// property numbers and the alias Home typed into et_addrfuture.
		assertEquals("Nonthaburi Bang Kruai Wat Chalo 2 21 Home", home.get("province_name") + " " + home.get("district1_name")
				+ " " + home.get("district2_name") + " " + home.get("project_no") + " " + home.get("property_no") + " " + home.get("alias"));
		assertEquals(String.valueOf(lat), home.get("latitude"));
		assertEquals("+66811111111", home.get("phone_mobile"));

		// The login screen under the register screen is still open, so the new customer logs in
		// from it and is greeted by the names given at registration.
		type(login, R.id.et_email, "somchai+home@mail.example");
		type(login, R.id.et_pass, "pw&12+3%");
		click(login, R.id.bn_login);
		waitFor("login", () -> login.isFinishing() && "Welcome, สมชาย ใจดี".equals(toast()));
	}

	@Test
	public void registerRefusesMissingFieldsUnequalPasswordsNoPointAndATakenEmail() {
		server.addCustomer("taken@mail.example", "secret");
		RegisterActivity register = openRegister(openLogin(tabMenu(server)));
		// No fix has been simulated, so the coordinates start at zero, which the form later
		// refuses as having no point.
		assertEquals("0.0, 0.0", text(register, R.id.et_latlong));

		// fill makes every field valid, so each following step breaks exactly one rule: an empty
		// mobile, then an unequal confirmation, then no map point. The checks come in that order,
		// and none of them sends register_customer.
		fill(register, "Somchai", "Jaidee", "taken@mail.example");
		type(register, R.id.et_mobile, "");
		click(register, R.id.bn_register);
		waitFor("missing", () -> "กรุณากรอก ข้อมูลจำเป็นให้ครบถ้วน".equals(toast()));
		type(register, R.id.et_mobile, "0811111111");
		type(register, R.id.et_repass, "other");
		click(register, R.id.bn_register);
		waitFor("unequal", () -> "รหัสผ่าน และการยืนยันรหัสผ่าน ไม่ตรงกัน".equals(toast()));
		type(register, R.id.et_repass, "pw1234");
		click(register, R.id.bn_register);
		waitFor("no point", () -> "กรุณาระบุพิกัดของท่าน โดยกดที่ปุ่ม แผนที่".equals(toast()));
		assertEquals(0, count(server, "register_customer"));

		click(register, R.id.bn_map);
		// The map screen's answer is fed in directly as lat and lng extras, which gives the form a
		// point without driving the map.
		result(register, Activity.RESULT_OK, new Intent().putExtra("lat", 13.7).putExtra("lng", 100.5));
		click(register, R.id.bn_register);
		// Only now does the request reach the stub, which refuses the taken address. The screen
		// stays open with its button enabled.
		waitFor("taken", () -> "This e-mail is already registered".equals(toast()));
		assertFalse(register.isFinishing());
		assertTrue(register.findViewById(R.id.bn_register).isEnabled());

		// the provinces not in: their request is retried ten times, and the form asks for what is missing
		server.clearCalls();
		server.fail("province");
		// This screen is built directly rather than from the login screen, so its spinners fill
		// from the stub whose province lookup fails.
		RegisterActivity early = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		waitFor("projects", () -> spinner(early, R.id.sp_addrtype).getCount() == 3);
		// The first request plus ten retries makes 11 province calls, after which the calls stop.
		// Project types still arrive, which the wait above shows.
		callsStop(server, "province", 11);
		fill(early, "Somchai", "Jaidee", "early@mail.example");
		click(early, R.id.bn_map);
		result(early, Activity.RESULT_OK, new Intent().putExtra("lat", 13.7).putExtra("lng", 100.5));
		click(early, R.id.bn_register);
		// With no provinces, the form refuses the entry as having missing fields even though every
		// typed field and a point are filled.
		waitFor("missing", () -> "กรุณากรอก ข้อมูลจำเป็นให้ครบถ้วน".equals(toast()));
		assertEquals(0, count(server, "register_customer"));
	}

	@Test
	public void forgotPasswordClosesForARegisteredEmailAndStaysForAnUnknownOne() {
		server.addCustomer("forgot+shop@mail.example", "secret");
		LoginActivity login = openLogin(tabMenu(server));
		click(login, R.id.bn_forgetpass);
		ForgotPassActivity forgot = next(login, ForgotPassActivity.class);

		// An unknown address is refused and the screen stays open; only the registered address
		// closes it.
		type(forgot, R.id.et_email, "nobody@mail.example");
		click(forgot, R.id.bn_forgetpass);
		waitFor("refusal", () -> "This e-mail is not registered".equals(toast()));
		assertFalse(forgot.isFinishing());

		type(forgot, R.id.et_email, "forgot+shop@mail.example");
		click(forgot, R.id.bn_forgetpass);
		waitFor("sent", forgot::isFinishing);
		assertEquals("forgot+shop@mail.example", server.lastCall("forgot_passwd").params.get("email"));
	}

	@Test
	public void mapOpensOnTheGivenPointATouchMovesTheMarkerAndOkReturnsIt() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapAddressActivity.class)
				.putExtra("lat", 13.7563).putExtra("lng", 100.5018);
		MapAddressActivity map = Robolectric.buildActivity(MapAddressActivity.class, intent).setup().get();
		// The Markers overlay is first in the map's overlay list and holds one item at the
		// intent's point. The point is truncated to whole millionths of a degree, so 13.7563
		// becomes 13756300.
		MapAddressActivity.Markers markers = markers(map);
		assertEquals(1, markers.size());
		assertEquals((int) (13.7563 * 1E6), markers.createItem(0).getPoint().getLatitudeE6());
		assertEquals((int) (100.5018 * 1E6), markers.createItem(0).getPoint().getLongitudeE6());

		GeoPoint point = touch(map, -60, 25);
		// A touch moves the single marker instead of adding a second one.
		assertEquals(1, markers.size());
		assertEquals(point.getLatitudeE6(), markers.createItem(0).getPoint().getLatitudeE6());
		assertEquals(point.getLongitudeE6(), markers.createItem(0).getPoint().getLongitudeE6());

		click(map, R.id.bn_ok);
		assertTrue(map.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
		// The result extras are the marker's E6 values divided by 1E6, so they match with a zero
		// delta.
		assertEquals(point.getLatitudeE6() / 1E6, shadowOf(map).getResultIntent().getDoubleExtra("lat", 0), 0);
		assertEquals(point.getLongitudeE6() / 1E6, shadowOf(map).getResultIntent().getDoubleExtra("lng", 0), 0);
	}

	@Test
	public void pointsOfPaidOrdersShowFromTabFourAndFromTheProfile() throws Exception {
		String[] user = loggedIn(server, "points@mail.example", "secret");
		// The two orders carry the same item string and differ only in their last two arguments.
		// The points screen shows 12 from either way in.
		order(user, "1:101:1011:10;", "CA", "1");
		order(user, "1:101:1011:10;", "TR", "0");
		TabMenuActivity menu = tabMenu(server);
		// In tab 4, bn_more4 starts the points screen as a new activity, while bn_more5 pushes the
		// profile inside the tab. The profile is therefore read with top rather than next.
		Activity more = tab(menu, 4);

		click(more, R.id.bn_more4);
		waitFor("points screen", () -> shadowOf(more).peekNextStartedActivity() != null);
		Tab4Sub4PointActivity points = next(more, Tab4Sub4PointActivity.class);
		assertEquals("Test Customer", text(points, R.id.tv_fullname));
		assertEquals("12", text(points, R.id.tv_point));

		click(more, R.id.bn_more5);
		waitFor("profile", () -> top(menu, 4) instanceof Tab4Sub5ProfileActivity);
		Activity profile = top(menu, 4);
		click(profile, R.id.bn_point);
		waitFor("points screen", () -> shadowOf(profile).peekNextStartedActivity() != null);
		points = next(profile, Tab4Sub4PointActivity.class);
		assertEquals("Test Customer", text(points, R.id.tv_fullname));
		assertEquals("12", text(points, R.id.tv_point));
	}

	@Test
	public void profileFromTabFourSavesNamesAndANewPasswordOnlyWithTheOldOne() {
		loggedIn(server, "profile@mail.example", "secret1");
		TabMenuActivity menu = tabMenu(server);
		Activity more = tab(menu, 4);
		// The tab's ActivityGroup shows the window of one pushed screen at a time, and shownIn
		// reads which one.
		ActivityGroup group = (ActivityGroup) menu.getLocalActivityManager().getActivity("tab4");
		click(more, R.id.bn_more5);
		waitFor("profile", () -> top(menu, 4) instanceof Tab4Sub5ProfileActivity);
		Activity profile = top(menu, 4);
		assertSame("pushed in tab 4", profile.getWindow().getDecorView(), shownIn(group));
		// The birthday is shown as day / month / year, with months counted from 1.
		assertEquals("Test Customer profile@mail.example 31 / 1 / 1990", text(profile, R.id.et_firstname) + " "
				+ text(profile, R.id.et_lastname) + " " + text(profile, R.id.et_email) + " " + text(profile, R.id.bn_birthdate));

		type(profile, R.id.et_firstname, "Somsak");
		type(profile, R.id.et_lastname, "Rakdee");
		type(profile, R.id.et_newpass, "secret&2");
		type(profile, R.id.et_newrepass, "other");
		click(profile, R.id.bn_save);
		// Unequal new passwords are refused on the phone, and no profile call is made.
		waitFor("unequal", () -> toast() != null && toast().startsWith("กรุณากรอกรหัสผ่านปัจจุบัน"));
		assertEquals(0, count(server, "profile"));
		type(profile, R.id.et_newrepass, "secret&2");
		type(profile, R.id.et_curpass, "wrong");
		click(profile, R.id.bn_save);
		// A wrong current password is refused by the stub, and the profile stays on top of the
		// tab.
		waitFor("refusal", () -> "The current password is wrong".equals(toast()));
		assertSame(profile.getWindow().getDecorView(), shownIn(group));

		type(profile, R.id.et_curpass, "secret1");
		click(profile, R.id.bn_save);
		waitFor("saved", () -> "Profile and password saved".equals(toast()));
		// After a save, the group shows the menu again. The unchanged birthday is sent in
		// year-month-day form.
		waitFor("back to the menu", () -> more.getWindow().getDecorView() == shownIn(group));
		assertEquals("1990-01-31", server.lastCall("profile").params.get("birthday"));
		assertTrue("over https", server.lastCall("profile").https);

		// Logging in on a fresh screen shows that the stub stored the new password and the new
		// names.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.et_email, "profile@mail.example");
		type(login, R.id.et_pass, "secret&2");
		click(login, R.id.bn_login);
		waitFor("login", () -> login.isFinishing() && "Welcome, Somsak Rakdee".equals(toast()));
	}

	// ---- helpers ----

	private static LoginActivity openLogin(TabMenuActivity menu) {
		click(menu, R.id.bn_login);
		return next(menu, LoginActivity.class);
	}

	/** The register screen from the login screen, once its lookups have filled the spinners. */
	private static RegisterActivity openRegister(LoginActivity login) {
		click(login, R.id.bn_register);
		RegisterActivity register = next(login, RegisterActivity.class);
		// Waiting for all four counts (3 project types, 3 properties, 5 sp_know entries and 2
		// second-level districts) means every lookup has answered.
		waitFor("lookups", () -> spinner(register, R.id.sp_addrtype).getCount() == 3
				&& spinner(register, R.id.sp_property).getCount() == 3 && spinner(register, R.id.sp_know).getCount() == 5
				&& spinner(register, R.id.sp_district2).getCount() == 2);
		return register;
	}

	/** Fills every field the form needs, the password being pw1234. */
	private static void fill(RegisterActivity register, String first, String last, String email) {
		String[][] fields = {{"et_firstname", first}, {"et_lastname", last}, {"et_email", email}, {"et_pass", "pw1234"},
				{"et_repass", "pw1234"}, {"et_address", "99 Moo 1"}, {"et_phone", "021111111"}, {"et_mobile", "0811111111"},
				{"et_addrfuture", "Home"}};
		for (String[] f : fields) {
			// Ids are looked up by name in the app's resources, so the field list can stay as
			// plain strings.
			type(register, register.getResources().getIdentifier(f[0], "id", register.getPackageName()), f[1]);
		}
	}

	private static void pickBirthday(RegisterActivity register, int year, int month, int day) {
		click(register, R.id.bn_birthdate);
		DatePickerDialog picker = (DatePickerDialog) dialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work the click posted, so the button text is set before the helper
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Touches the map dx, dy pixels from its middle; answers the point under the touch. */
	private static GeoPoint touch(MapAddressActivity map, int dx, int dy) {
		// Idling first lets layout give the map its size, so width / 2 and height / 2 mark its
		// middle.
		shadowOf(Looper.getMainLooper()).idle();
		MapView view = (MapView) map.findViewById(R.id.mv_map);
		int x = view.getWidth() / 2 + dx, y = view.getHeight() / 2 + dy;
		// The point is computed before the touch is sent, so it is the point under the finger as
		// the map stood at that moment.
		GeoPoint point = view.getProjection().fromPixels(x, y);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		return point;
	}

	private static MapAddressActivity.Markers markers(MapAddressActivity map) {
		return (MapAddressActivity.Markers) ((MapView) map.findViewById(R.id.mv_map)).getOverlays().get(0);
	}

	/** The device's position as its GPS reports it. */
	private static void deviceAt(double lat, double lng) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		// The fix is handed to the registered location listeners, and idling runs their callbacks
		// before the helper returns.
		shadowOf(manager).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The text is set directly without key events, so the screen sees only the final value.
	 */
	private static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}
}
