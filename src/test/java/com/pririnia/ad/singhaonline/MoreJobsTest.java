/*
 * Drives the more tab's screens in Robolectric against a local stub shop server, checking both
 * what each screen shows and which calls reach the server. Each test starts from freshShop, builds
 * the tab menu with tabMenu, and walks through screens by clicking buttons. Robolectric does not
 * launch started activities itself, so the tests start whatever a screen asked for with next and
 * hand results back with returnTo. Orders are posted straight to the server through order, so the
 * totals and states in the lists come from the server's reply. Server replies arrive as
 * main-looper posts, so checks of loaded data sit behind waitFor or loaded.
 */
package com.pririnia.ad.singhaonline;

import static com.pririnia.ad.singhaonline.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;


import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import shopstub.ShopServer;

/** The more tab: how to pay, privileges, history, edit order, tracking. */
@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest {
	/**
	 * Toast text the history and tracking buttons show while no customer is logged in; both tests
	 * wait for it before logging in.
	 */
	private static final String LOGIN_FIRST = "กรุณา Login ก่อนเข้าใช้งาน";
	private ShopServer server;

	@Before
	public void shop() {
		// Runs before each test so server calls, orders and Agent's static tables do not carry
		// over from an earlier test.
		server = freshShop();
	}

	@Test
	public void howToPayShowsTheVersionTheMinimumAndEachBank() {
		TabMenuActivity menu = tabMenu(server);
		// The test waits until the start-up balance call has stored a minimum, so the tutorial can
		// show it; the 1000 minimum shows as 1,000.00.
		waitFor("minimum", () -> Agent.getMinTotal(menu) > 0);
		click(tab(menu, 4), R.id.bn_more0);
		Activity tutorial = top(menu, 4);
		assertTrue(tutorial instanceof Tab4Sub0TutorialActivity);
		assertEquals("V1.0", text(tutorial.findViewById(R.id.tv_version)));
		assertEquals("1,000.00", text(tutorial.findViewById(R.id.tv_minprice)));

		waitFor("banks", () -> shown(tutorial, R.id.layout_bank));
		LinearLayout page = (LinearLayout) tutorial.findViewById(R.id.layout_tutorial);
		// Expected rows in server order: name, branch, account holder, account number.
		String[][] banks = {{"First Commerce Bank", "Central Plaza branch", "Storefront Co., Ltd.", "123-4-56789-0"},
				{"Eastern Savings Bank", "Riverside branch", "Storefront Co., Ltd.", "234-5-67890-1"},
				{"Royal Farmers Bank", "Main Road branch", "Storefront Co., Ltd.", "345-6-78901-2"}};
		// The tutorial page holds three fixed children before the banks, then one group per bank.
		assertEquals(3 + banks.length, page.getChildCount());
		for (int i = 0; i < banks.length; i++) {
			ViewGroup bank = (ViewGroup) page.getChildAt(3 + i);
			// Child 0 of each bank group is skipped; the four texts sit at children 1 to 4.
			for (int f = 0; f < 4; f++) assertEquals(banks[i][f], text(bank.getChildAt(f + 1)));
		}
		assertTrue("over https", server.lastCall("get_bank").https);
	}

	@Test
	public void privilegesLoadTheShopsPrivilegePage() throws Exception {
		TabMenuActivity menu = tabMenu(server);
		click(tab(menu, 4), R.id.bn_more1);
		Activity privileges = top(menu, 4);
		assertTrue(privileges instanceof Tab4Sub1AdvantageActivity);

		WebView web = (WebView) privileges.findViewById(R.id.wv_priv);
		// The shadow WebView records the loaded URL without fetching it, so the test fetches the
		// page itself to prove the URL serves the privileges page.
		String url = shadowOf(web).getLastLoadedUrl().trim();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, conn.getResponseCode());
		String html;
		try (InputStream in = conn.getInputStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		assertTrue(html, html.contains("<title>Member privileges</title>"));
		assertTrue(html, html.contains("Collect one point for every 100.00 baht of paid orders."));
		// Reports the page as finished to the screen's own client, the step a real WebView takes
		// after loading.
		shadowOf(web).getWebViewClient().onPageFinished(web, conn.getURL().toString());
	}

	@Test
	public void historyListsWaitingAndPaidOrdersSearchesByDatesAndOpensAnUnpaidOrder() throws Exception {
		TabMenuActivity menu = tabMenu(server);
		Activity more = tab(menu, 4);
		click(more, R.id.bn_more2);
		// Without a login the button only shows a toast and never asks the server for history.
		waitFor("login message", () -> LOGIN_FIRST.equals(toast()));
		assertEquals(0, count(server, "purchase_history"));

		String[] user = loggedIn(server, "buyer@example.com", "secret1");
		click(more, R.id.bn_more2);
		waitFor("no orders message", () -> "ไม่พบรายการ ประวัติการสั่งซื้อสินค้า".equals(toast()));

		// Three orders, all dated today: 5 packs by transfer with status 0 (unpaid, red), 2 packs
		// by transfer with status 1 (awaiting check, yellow) and 3 packs in cash with status 1
		// (paid). The waiting list holds the first two, and each total is 7% above its line sum,
		// e.g. 5 × 120.00 = 600.00 gives 642.00.
		String later = order(user, "1:101:1011:5;", "TR", "0");
		String slip = order(user, "1:103:1031:2;", "TR", "1");
		String cash = order(user, "1:106:1061:3;", "CA", "1");
		String today = LocalDate.now().toString();
		click(more, R.id.bn_more2);
		// History opens as a new activity only once the server answers with orders, so the test
		// waits for the start request instead of a toast.
		waitFor("history", () -> shadowOf(more).peekNextStartedActivity() != null);
		Activity history = next(more, Tab4Sub2HistoryActivity.class);
		ListView list = (ListView) history.findViewById(R.id.lv_history);
		assertEquals(List.of(later + " " + today + " 642.00 red", slip + " " + today + " 128.40 yellow"), rows(list));

		int asked = count(server, "purchase_history");
		// The next connection goes to a closed port, so the screen must retry; the failed attempt
		// never reaches the server, so the count rises by exactly one.
		failNextConnection();
		click(history, R.id.tv_paid);
		loaded(history);
		assertEquals("only the retry reaches the shop", asked + 1, count(server, "purchase_history"));
		assertEquals(List.of(cash + " " + today + " 285.69 paid"), rows(list));

		// A leap day checks that both the picker's zero-based month and the date sent to the
		// server keep 29 February in 2024.
		LocalDate from = LocalDate.of(2024, 2, 29);
		pick(history, R.id.bn_startdate, from);
		// The button shows day / month / year with unpadded numbers, here 29 / 2 / 2024.
		assertEquals(from.getDayOfMonth() + " / " + from.getMonthValue() + " / " + from.getYear(),
				text(history.findViewById(R.id.bn_startdate)));
		click(history, R.id.bn_search);
		loaded(history);
		ShopServer.Call search = server.lastCall("purchase_history");
		// The paid tab is still selected, so the search keeps payment_status 1, and end_date
		// defaults to today.
		assertEquals("1", search.params.get("payment_status"));
		assertEquals("1", search.params.get("search_type"));
		assertEquals("a leap day stays in its year", "2024-02-29", search.params.get("start_date"));
		assertEquals(today, search.params.get("end_date"));
		assertTrue("over https", search.https);
		assertEquals(List.of(cash + " " + today + " 285.69 paid"), rows(list));

		// An end date of yesterday falls before the date of every order, so the search answers no
		// rows.
		pick(history, R.id.bn_enddate, LocalDate.now().minusDays(1));
		click(history, R.id.bn_search);
		loaded(history);
		assertEquals(List.of(), rows(list));

		click(history, R.id.tv_wait);
		loaded(history);
		assertEquals(2, rows(list).size());
		// Row 1 is the awaiting-check order: tapping it only shows a toast and does not fetch the
		// order.
		tap(list, 1);
		waitFor("awaiting check message", () -> "รอการตรวจสอบ".equals(toast()));
		assertEquals(0, count(server, "get_order"));
		// Row 0 is unpaid, so tapping it fetches the order and opens it for editing with
		// pay_status 0.
		tap(list, 0);
		waitFor("edit screen", () -> shadowOf(history).peekNextStartedActivity() != null);
		Tab3EditCartActivity edit = next(history, Tab3EditCartActivity.class);
		assertEquals(later, server.lastCall("get_order").params.get("id_order"));
		assertEquals(0, edit.getIntent().getIntExtra("pay_status", -1));
		assertEquals("642.00", text(edit.findViewById(R.id.tv_totalprice)));
	}

	@Test
	public void editingAnUnpaidOrderChangesItsLinesAndPaysAgainAsEditCartWhileBackLeavesIt() {
		String[] user = loggedIn(server, "buyer@example.com", "secret1");
		// Two lines: 5 × 120.00 + 3 × 60.00 = 780.00, shown as 834.60 after the 7%.
		String id = order(user, "1:101:1011:5;2:103:1031:3;", "TR", "0");
		TabMenuActivity menu = tabMenu(server);
		Activity history = openHistory(menu);
		ListView list = (ListView) history.findViewById(R.id.lv_history);

		Tab3EditCartActivity edit = openOrder(history, list, 0);
		ListView lines = (ListView) edit.findViewById(R.id.lv_cart);
		assertEquals(List.of("Drinking water 600 ml|บรรจุ: Pack of 12|ราคา: 120.00 บาท/แพ็ค|5",
				"Soda water 325 ml|บรรจุ: Pack of 6|ราคา: 60.00 บาท/แพ็ค|3"), lines(lines));
		assertEquals("834.60", text(edit.findViewById(R.id.tv_totalprice)));
		lineButton(lines, 0, 3).performClick();
		assertEquals("963.00", text(edit.findViewById(R.id.tv_totalprice)));
		// Back discards the edit: the server's order lines and the purchase_history count stay as
		// they were, and Agent.orderTable is emptied.
		edit.onBackPressed();
		assertTrue(edit.isFinishing());
		returnTo(history, edit);
		assertTrue(Agent.orderTable.isEmpty());
		assertEquals(List.of("101:1011:5", "103:1031:3"), server.orders().get(0).lines);
		assertEquals(1, count(server, "purchase_history"));

		// back from its payment screen leaves the order as it was too
		edit = openOrder(history, list, 0);
		// The second pass leaves through the payment screen instead; that finishes the edit screen
		// with RESULT_CANCELED, so history does not reload.
		click(edit, R.id.bn_cart);
		Tab3Sub0PaymentActivity left = next(edit, Tab3Sub0PaymentActivity.class);
		left.onBackPressed();
		returnTo(edit, left);
		assertTrue(edit.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
		returnTo(history, edit);
		assertEquals(1, count(server, "purchase_history"));

		edit = openOrder(history, list, 0);
		lines = (ListView) edit.findViewById(R.id.lv_cart);
		// Reopening loads the server's order afresh, so the earlier unsaved plus is gone.
		assertEquals("5", lines(lines).get(0).split("\\|")[3]);
		lineButton(lines, 0, 3).performClick();
		lineButton(lines, 1, 0).performClick();
		shadowOf(lines).populateItems();
		assertEquals(List.of("Drinking water 600 ml|บรรจุ: Pack of 12|ราคา: 120.00 บาท/แพ็ค|6"), lines(lines));
		assertEquals("770.40", text(edit.findViewById(R.id.tv_totalprice)));

		click(edit, R.id.bn_cart);
		Tab3Sub0PaymentActivity payment = next(edit, Tab3Sub0PaymentActivity.class);
		// The payment screen gets edit=true, so paying sends edit_cart for the existing order and
		// cart instead of a new new_cart.
		assertTrue(payment.getIntent().getBooleanExtra("edit", false));
		click(payment, R.id.bn_pay2);
		waitFor("payment done", payment::isFinishing);
		assertEquals(Tab3Sub2ConfirmAddressActivity.class.getName(),
				shadowOf(payment).peekNextStartedActivity().getComponent().getClassName());
		ShopServer.Call sent = server.lastCall("edit_cart");
		assertEquals(id, sent.params.get("id_order"));
		assertEquals(server.orders().get(0).cartId, sent.params.get("id_cart"));
		assertEquals("1:101:1011:6;", sent.params.get("list_product"));
		// The only new_cart is the one order posted.
		assertEquals(1, count(server, "new_cart"));
		returnTo(edit, payment);
		assertTrue(edit.isFinishing());
		returnTo(history, edit);

		// Returning with the payment result makes history reload; the order is now paid, so it
		// leaves the waiting list and shows under paid.
		loaded(history);
		assertEquals(2, count(server, "purchase_history"));
		assertEquals(List.of(), rows(list));
		click(history, R.id.tv_paid);
		loaded(history);
		assertEquals(List.of(id + " " + LocalDate.now() + " 770.40 paid"), rows(list));
	}

	@Test
	public void editedQuantitiesStayBetweenOneAndTheStockAndPayingNeedsMoreThanTheMinimum() {
		String[] user = loggedIn(server, "buyer@example.com", "secret1");
		TabMenuActivity menu = tabMenu(server);
		// Waits for the 1000 minimum so that the check at bn_cart runs against a known value.
		waitFor("minimum", () -> Agent.getMinTotal(menu) == 1000);
		// 29 units; two plus clicks stop at 30, the upper bound the quantity field keeps.
		order(user, "1:102:1021:29;", "CR", "1");
		Activity history = openHistory(menu);
		Tab3EditCartActivity edit = openOrder(history, (ListView) history.findViewById(R.id.lv_history), 0);
		ListView lines = (ListView) edit.findViewById(R.id.lv_cart);
		TextView qty = (TextView) lineButton(lines, 0, 2);
		lineButton(lines, 0, 3).performClick();
		lineButton(lines, 0, 3).performClick();
		assertEquals("30", text(qty));
		// Each pair is a typed value and what the field holds after losing focus: a value above
		// the bound drops to 30, 0 and non-numbers become 1, and an in-range value stays.
		String[][] typed = {{"500", "30"}, {"0", "1"}, {"x", "1"}, {"7", "7"}};
		for (String[] t : typed) {
			qty.setText(t[0]);
			// The bound is applied on focus loss, so the test calls the listener directly after
			// setting the text.
			qty.getOnFocusChangeListener().onFocusChange(qty, false);
			assertEquals(t[0], t[1], text(qty));
		}
		// 7 × 90.00 = 630.00 gives 674.10, below the 1000 minimum, so paying shows a toast and
		// starts nothing.
		assertEquals("674.10", text(edit.findViewById(R.id.tv_totalprice)));
		click(edit, R.id.bn_cart);
		waitFor("minimum message", () -> "ยอดเงินสั่งซื้อน้อยกว่ายอดขั้นต่ำ".equals(toast()));
		assertNull(shadowOf(edit).peekNextStartedActivity());
		// Minus still lowers 7 to 6 after the refused payment.
		lineButton(lines, 0, 1).performClick();
		assertEquals("6", text(qty));
	}

	@Test
	public void trackingListsTheCustomersOrdersWithPaymentTypeAndState() {
		TabMenuActivity menu = tabMenu(server);
		Activity more = tab(menu, 4);
		click(more, R.id.bn_more3);
		waitFor("login message", () -> LOGIN_FIRST.equals(toast()));
		String[] user = loggedIn(server, "buyer@example.com", "secret1");
		click(more, R.id.bn_more3);
		// With no orders the button shows a toast and the tab stays on the more screen.
		waitFor("no tracking message", () -> "ไม่พบรายการ การจัดส่ง".equals(toast()));
		assertTrue(top(menu, 4) instanceof Tab4MoreActivity);

		String cash = order(user, "1:108:1081:4;", "CA", "1");
		String later = order(user, "1:107:1071:2;", "TR", "0");
		String card = order(user, "1:104:1041:1;", "CR", "1");
		// An order by another customer, which must not appear in this customer's tracking.
		order(server.addCustomer("other@example.com", "secret2"), "1:101:1011:1;", "CA", "1");
		click(more, R.id.bn_more3);
		// Unlike history, tracking replaces the top of tab 4's own stack, so the test waits on top
		// instead of on a started intent.
		waitFor("tracking screen", () -> top(menu, 4) instanceof Tab4Sub3TrackingActivity);
		ListView list = (ListView) top(menu, 4).findViewById(R.id.lv_track);
		shadowOf(list).populateItems();
		String today = LocalDate.now().toString();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ViewGroup row = (ViewGroup) list.getChildAt(i);
			ViewGroup order = (ViewGroup) row.getChildAt(1), price = (ViewGroup) row.getChildAt(3);
			// Each row reads payment-type icon, order id, date, total and state icon; icons
			// compare as drawable resource ids.
			rows.add(icon(order.getChildAt(0)) + " " + text(order.getChildAt(1)) + " " + text(row.getChildAt(2)) + " "
					+ text(price.getChildAt(0)) + " " + icon(price.getChildAt(1)));
		}
		// Expected states: the paid cash order shows sent, while both the unpaid transfer and the
		// card order with status 1 show cancel.
		assertEquals(List.of(R.drawable.a23_icon_ca + " " + cash + " " + today + " 149.80 " + R.drawable.a23_icon_sent,
				R.drawable.a23_icon_tr + " " + later + " " + today + " 117.70 " + R.drawable.a23_icon_cancel,
				R.drawable.a23_icon_cr + " " + card + " " + today + " 374.50 " + R.drawable.a23_icon_cancel), rows);
		assertTrue("over https", server.lastCall("tracking").https);
	}

	// ---- helpers ----

	private static Activity openHistory(TabMenuActivity menu) {
		Activity more = tab(menu, 4);
		click(more, R.id.bn_more2);
		// History only starts after the server replies with orders, so callers must have posted at
		// least one order first.
		waitFor("history", () -> shadowOf(more).peekNextStartedActivity() != null);
		return next(more, Tab4Sub2HistoryActivity.class);
	}

	private static Tab3EditCartActivity openOrder(Activity history, ListView list, int row) {
		tap(list, row);
		waitFor("edit screen", () -> shadowOf(history).peekNextStartedActivity() != null);
		Tab3EditCartActivity edit = next(history, Tab3EditCartActivity.class);
		// Builds the cart rows so lines and lineButton can reach them by child index.
		shadowOf((ListView) edit.findViewById(R.id.lv_cart)).populateItems();
		return edit;
	}

	/** Sends the next connection to a port where nothing listens, as a dropped network would. */
	private static void failNextConnection() throws IOException {
		int closed;
		// Binding port 0 takes a free loopback port; closing the socket leaves nothing listening
		// there.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closed = socket.getLocalPort();
		}
		ProxySelector shop = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override public List<Proxy> select(URI uri) {
				// Restores the original selector on first use, so only one connection goes to the
				// closed port and later ones reach the shop.
				ProxySelector.setDefault(shop);
				return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), closed)));
			}
			@Override public void connectFailed(URI uri, SocketAddress address, IOException e) {}
		});
	}

	/** Waits until the history shows its reply: the loading bar goes. */
	private static void loaded(Activity history) {
		waitFor("history reply", () -> !shown(history, R.id.layout_pg));
	}

	/** Hands a finished screen's result back to the screen that started it, as the phone does. */
	private static void returnTo(Activity to, Activity finished) {
		// receiveResult uses the finished screen's result code and intent, which are set only once
		// it has finished.
		assertTrue(finished.isFinishing());
		shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
	}

	/** Sets a date in the DatePickerDialog that the button opens and presses its OK. */
	private static void pick(Activity screen, int button, LocalDate date) {
		click(screen, button);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, hence the minus one.
		picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits until OK has closed the dialog, so the chosen date is on the button before the
		// caller checks it.
		waitFor("date set", () -> !picker.isShowing());
	}

	private static void tap(ListView list, int row) {
		// A ListView has no child views until it is laid out; populateItems builds them so
		// getChildAt(row) is not null.
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(row), row, row);
	}

	/** History rows: "id date price state", state red (unpaid), yellow (awaiting check) or paid. */
	private static List<String> rows(ListView list) {
		shadowOf(list).populateItems();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ViewGroup row = (ViewGroup) list.getChildAt(i);
			ViewGroup price = (ViewGroup) row.getChildAt(3);
			// Any other icon maps to ?, which fails the list comparison.
			int state = icon(price.getChildAt(1));
			rows.add(text(((ViewGroup) row.getChildAt(1)).getChildAt(1)) + " " + text(row.getChildAt(2)) + " "
					+ text(price.getChildAt(0)) + " " + (state == R.drawable.a22_wait_icon_status01_red ? "red"
					: state == R.drawable.a22_wait_icon_status01_yellow ? "yellow"
					: state == R.drawable.a23_icon_detailwhite ? "paid" : "?"));
		}
		return rows;
	}

	/** Edit cart rows: "name|size|price|quantity". */
	private static List<String> lines(ListView list) {
		List<String> lines = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Child 1 of each row is the info group; its children 1, 3 and 4 are name, size and
			// price, and child 5 is the quantity row.
			ViewGroup info = (ViewGroup) ((ViewGroup) list.getChildAt(i)).getChildAt(1);
			lines.add(text(info.getChildAt(1)) + "|" + text(info.getChildAt(3)) + "|" + text(info.getChildAt(4)) + "|"
					+ text(((ViewGroup) info.getChildAt(5)).getChildAt(2)));
		}
		return lines;
	}

	/** In an edit cart row: 0 delete; in its quantity row 1 minus, 2 the field, 3 plus. */
	private static View lineButton(ListView list, int row, int which) {
		ViewGroup info = (ViewGroup) ((ViewGroup) list.getChildAt(row)).getChildAt(1);
		return which == 0 ? info.getChildAt(0) : ((ViewGroup) info.getChildAt(5)).getChildAt(which);
	}

	private static int icon(View image) {
		// Compares by the resource id the drawable was created from, as the shadow records it.
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
