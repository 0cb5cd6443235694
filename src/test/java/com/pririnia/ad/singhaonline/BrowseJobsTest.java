/*
 * Drives the browsing side of the shop app under Robolectric against a fresh stub shop server for
 * each test, covering tab 1's category, group, product-list and detail screens, tab 2's QR scan
 * and tab 3's cart. Each test starts from the tab menu built in shop(), taps views to move between
 * screens, and reads results from view text, toasts, the server's recorded calls and Agent's
 * shared order table. The push, groups and products helpers chain together: each one waits for a
 * new top screen on tab 1's stack before the next tap. Rows nested inside lists are reached by
 * child-index paths through at and text, so those paths must match the row layouts exactly.
 */
package com.pririnia.ad.singhaonline;

import static com.pririnia.ad.singhaonline.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import shopstub.ShopServer;

/** Categories, groups, product list, detail, QR, cart, and tab 1's stack. */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {
	/**
	 * Toast the tests expect whenever a size is put in the cart and the order string grows.
	 */
	private static final String ADDED = "เพิ่มสินค้าลงในตระกร้า เรียบร้อยแล้ว";
	/**
	 * Toast expected when the chosen size has a stock of 0, in which case the cart stays empty.
	 */
	private static final String SOLD_OUT = "สินค้าหมดสต๊อคชั่วคราว";
	/**
	 * Toast expected for each malformed scan result, just before the QR screen finishes.
	 */
	private static final String WRONG_CODE = "รหัสสินค้า ไม่ถูกต้อง";
	/**
	 * Message of the dialog that tab 1's root screen shows on back.
	 */
	private static final String QUIT = "ท่านต้องการจะออกจากโปรแกรมหรือไม่?";

	private ShopServer server;
	private TabMenuActivity menu;

	/**
	 * Builds a new server and tab menu for every test, so the calls recorded and the failures set
	 * by one test do not reach the next.
	 */
	@Before
	public void shop() {
		server = freshShop();
		menu = tabMenu(server);
	}

	@Test
	public void categoryButtonsShowTheirParentsGroupsAndAParentWithoutGroupsSaysSo() {
		Activity categories = tab(menu, 1);
		// Buttons 0 and 1 lead to categories with two groups each, while button 2 leads to a
		// category that has none.
		int[] buttons = {R.id.bn_cate0, R.id.bn_cate1};
		String[][] names = {{"Drinking water", "Soda water"}, {"Paper goods", "Cleaning"}};
		for (int b = 0; b < 2; b++) {
			int button = buttons[b];
			Activity groups = push(() -> click(categories, button), Tab1Sub0ProductsActivity.class);
			ListView list = list(groups, R.id.lv_product_list);
			assertEquals(2, list.getChildCount());
			for (int i = 0; i < 2; i++) assertEquals(names[b][i], text(list.getChildAt(i), 1, 1));
			// Back must put the category screen's view back into tab 1's group; otherwise the next
			// pass of the loop would tap a screen that is not shown.
			groups.onBackPressed();
			assertSame(categories.getWindow().getDecorView(), shownIn(categories.getParent()));
		}

		// A category without groups pushes nothing: the category screen stays shown, layout_pg is
		// hidden again and the button is enabled again.
		click(categories, R.id.bn_cate2);
		waitFor("no-group message", () -> "ไม่พบสินค้า ในหมวดนี้".equals(toast()));
		assertSame(categories.getWindow().getDecorView(), shownIn(categories.getParent()));
		assertFalse(shown(categories, R.id.layout_pg));
		assertTrue(categories.findViewById(R.id.bn_cate2).isEnabled());
	}

	@Test
	public void groupListShowsItsImagesAndATapOpensThatGroupsProducts() {
		Activity groups = groups(R.id.bn_cate0);
		// Group images load in the background, and two entries in Agent.imageTable mean both rows'
		// pictures have arrived, so their drawables can now be checked.
		waitFor("group images", () -> Agent.imageTable.size() == 2);
		ListView list = list(groups, R.id.lv_product_list);
		for (int i = 0; i < 2; i++) assertNotNull(((ImageView) at(list.getChildAt(i), 0)).getDrawable());

		// Tapping the second group must send product_list_v1 with that group's category id, which
		// is 22 in the stub data.
		Activity products = push(() -> list.getChildAt(1).performClick(), Tab1Sub1ProductActivity.class);
		assertEquals("22", server.lastCall("product_list_v1").params.get("id_category"));
		assertEquals("น้ำโซดา", text(products, R.id.tv_title));
		assertEquals("Soda water", text(products, R.id.tv_desc));
		ListView rows = list(products, R.id.lv_product);
		assertEquals(2, rows.getChildCount());
		assertEquals("Soda water 325 ml", text(rows.getChildAt(0), 1, 0));
		assertEquals("Soda water gift box", text(rows.getChildAt(1), 1, 0));
	}

	@Test
	public void productListTakesSizesFromPacketSizeClampsTheQuantityAndAddsToTheCart() {
		Activity products = products(R.id.bn_cate0, 1);
		// Sizes come from a packet_size call made for each row after the list shows, so the first
		// row's size label is polled until it reads its default size.
		waitFor("sizes", () -> "Pack of 6".equals(text(list(products, R.id.lv_product).getChildAt(0), 1, 2, 1, 0, 1)));
		View row = list(products, R.id.lv_product).getChildAt(0);
		assertEquals("จำนวนสินค้าในสต๊อก 150 รายการ", text(row, 1, 2, 0));
		assertEquals("60.00 บาท/แพ็ค", text(row, 1, 2, 1, 1, 1));
		// Path 1,3,1,0 is the quantity bar: child 1 is minus, 2 the field, 3 plus and 4
		// add-to-cart, as the taps below use them; 1,3,0 is the zoom button.
		EditText num = (EditText) at(row, 1, 3, 1, 0, 2);
		// With 150 in stock, typing 120 still gives 100, so the field also has a ceiling of 100,
		// and plus at that ceiling leaves the value unchanged.
		assertEquals("100", typed(num, "120"));
		at(row, 1, 3, 1, 0, 3).performClick();
		assertEquals("100", num.getText().toString());

		// Choosing the second size, Crate of 24, rebuilds the row with that size's stock of 15 and
		// its price, so the row is fetched from the list again.
		at(row, 1, 2, 1, 0, 1).performClick();
		shadowOf(dialog()).clickOnItem(1);
		row = list(products, R.id.lv_product).getChildAt(0);
		assertEquals("Crate of 24", text(row, 1, 2, 1, 0, 1));
		assertEquals("จำนวนสินค้าในสต๊อก 15 รายการ", text(row, 1, 2, 0));
		assertEquals("220.00 บาท/แพ็ค", text(row, 1, 2, 1, 1, 1));
		num = (EditText) at(row, 1, 3, 1, 0, 2);
		// The stock of 15 is now the ceiling, so 40 becomes 15; below, 0 is raised to the floor of
		// 1.
		assertEquals("15", typed(num, "40"));
		at(row, 1, 3, 1, 0, 3).performClick();
		assertEquals("15", num.getText().toString());
		assertEquals("1", typed(num, "0"));
		at(row, 1, 3, 1, 0, 1).performClick();
		assertEquals("1", num.getText().toString());
		at(row, 1, 3, 1, 0, 3).performClick();
		at(row, 1, 3, 1, 0, 4).performClick();
		assertEquals(ADDED, toast());
		// The cart line holds product 103 with size 1032 and quantity 2, which is the clamped 1
		// plus one tap on plus.
		assertEquals("1:103:1032:2;", Agent.getOrderString());

		View zoom = at(row, 1, 3, 0);
		// The detail screen opens on the size chosen in the row, which it sends as id_attribute.
		Activity detail = push(zoom::performClick, Tab1Sub2ProductDetailActivity.class);
		assertEquals("1032", server.lastCall("product_detail").params.get("id_attribute"));
		assertEquals("Crate of 24", text(detail, R.id.bn_size));
	}

	@Test
	public void detailShowsTheProductAndItsSizesAndAnOutOfStockSizeAddsNothing() {
		Activity products = products(R.id.bn_cate0, 0);
		// Zoom button of the group's second row; its detail screen fetches sizes again and offers
		// two.
		View zoom = at(list(products, R.id.lv_product).getChildAt(1), 1, 3, 0);
		Activity detail = push(zoom::performClick, Tab1Sub2ProductDetailActivity.class);
		assertEquals("Drinking water 1.5 l", text(detail, R.id.tv_prod_title));
		assertEquals("Drinking water in 1.5 litre bottles.\r\n", text(detail, R.id.tv_prod_desc));
		assertEquals("จำนวนสินค้าในสต๊อก 30 รายการ", text(detail, R.id.tv_prod_stock));
		assertEquals("90.00 บาท/แพ็ค", text(detail, R.id.tv_price));
		AlertDialog sizes = sizes(detail, 2);
		assertEquals("Pack of 12", sizes.getListView().getAdapter().getItem(1).toString());
		// Pack of 12 has a stock of 0, so bn_cart adds nothing and shows SOLD_OUT.
		shadowOf(sizes).clickOnItem(1);
		assertEquals("จำนวนสินค้าในสต๊อก 0 รายการ", text(detail, R.id.tv_prod_stock));
		click(detail, R.id.bn_cart);
		assertEquals(SOLD_OUT, toast());
		assertTrue(Agent.orderTable.isEmpty());

		click(detail, R.id.bn_size);
		shadowOf(dialog()).clickOnItem(0);
		// bn_next and bn_prev step the quantity from 1 to 2 to 3 and back to 2, which is the last
		// field of the order string below.
		click(detail, R.id.bn_next);
		click(detail, R.id.bn_next);
		click(detail, R.id.bn_prev);
		click(detail, R.id.bn_cart);
		assertEquals(ADDED, toast());
		assertEquals("1:102:1021:2;", Agent.getOrderString());
		// The field is capped at 30, the stock of the first size.
		assertEquals("30", typed((EditText) detail.findViewById(R.id.et_num), "50"));
	}

	@Test
	public void productWithoutSizesHasNoSizeChoiceAndItsDetailGetsItsOnlySize() {
		Activity products = products(R.id.bn_cate1, 1);
		View row = list(products, R.id.lv_product).getChildAt(0);
		// Only the other row, product 109, asks packet_size: neither this row for 108 nor its
		// detail requests sizes, and the detail sends an empty id_attribute.
		assertFalse(at(row, 1, 2, 1, 0, 1).isEnabled());
		Activity detail = push(at(row, 1, 3, 0)::performClick, Tab1Sub2ProductDetailActivity.class);
		assertEquals("108", server.lastCall("product_detail").params.get("id_product"));
		assertEquals("", server.lastCall("product_detail").params.get("id_attribute"));
		assertEquals(1, count(server, "packet_size"));
		assertEquals("109", server.lastCall("packet_size").params.get("id_product"));
		assertEquals("Lemon scented dish soap.\r\nGentle on hands.\r\n", text(detail, R.id.tv_prod_desc));
		assertEquals("-", text(detail, R.id.bn_size));
		assertFalse(detail.findViewById(R.id.bn_size).isEnabled());
		assertEquals("35.00 บาท/แพ็ค", text(detail, R.id.tv_price));
		click(detail, R.id.bn_cart);
		// Quantity 1 by default, and size 1081 taken from the product_detail reply.
		assertEquals("1:108:1081:1;", Agent.getOrderString());
	}

	@Test
	public void qrTabScansAProductShowsItsDetailAndAddsItToTheCart() {
		// The code holds the product id and size id joined by a colon and closed by a semicolon,
		// the same shape as one order-string entry.
		Tab2QRProductDetailActivity qr = scan("109:1092;");
		assertEquals("1092", server.lastCall("product_detail").params.get("id_attribute"));
		assertEquals("Pack of 3", text(qr, R.id.bn_size));
		assertEquals("165.00 บาท/แพ็ค", text(qr, R.id.tv_price));
		assertEquals("Floor cleaner for tiles and wood.\r\n", text(qr, R.id.tv_prod_desc));
		click(qr, R.id.bn_next);
		click(qr, R.id.bn_cart);
		assertEquals(ADDED, toast());
		assertEquals("1:109:1092:2;", Agent.getOrderString());
		// Unlike a bad scan, a good scan leaves the QR screen open.
		assertFalse(qr.isFinishing());
	}

	@Test
	public void badOrCancelledScanSaysSoAndCloses() {
		// A missing colon, a missing semicolon and a non-numeric size are each treated as a wrong
		// code.
		for (String code : new String[] {"1091092", "109:1092", "109:x;"}) {
			Tab2QRProductDetailActivity qr = scanner();
			result(qr, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
			waitFor("wrong code", () -> WRONG_CODE.equals(toast()));
			assertTrue(code, qr.isFinishing());
			// Clears the recorded toast so the next pass cannot succeed on the previous pass's
			// message.
			ShadowToast.reset();
		}
		Tab2QRProductDetailActivity qr = scanner();
		result(qr, Activity.RESULT_CANCELED, null);
		assertTrue(qr.isFinishing());
		// Neither a bad nor a cancelled scan sent a product_detail request.
		assertEquals(0, count(server, "product_detail"));
	}

	@Test
	public void sizeRequestsThatFailAreRetriedTenTimesOnly() {
		server.fail("packet_size");
		Activity products = products(R.id.bn_cate0, 1);
		list(products, R.id.lv_product);
		// Waits until the rows start asking for sizes before counting how many rows asked.
		waitFor("first requests", () -> count(server, "packet_size") > 0);
		long rows = server.calls().stream().filter(c -> c.name.equals("packet_size")).map(c -> c.params.get("id_product"))
				.distinct().count();
		// Expects one first call per row plus ten retries in total; for example, two rows give 12
		// calls.
		callsStop(server, "packet_size", (int) rows + 10);

		server.clearCalls();
		push(at(list(products, R.id.lv_product).getChildAt(0), 1, 3, 0)::performClick, Tab1Sub2ProductDetailActivity.class);
		// The detail screen's own size request makes one call plus ten retries, 11 in all.
		callsStop(server, "packet_size", 11);

		server.clearCalls();
		scan("109:1092;");
		callsStop(server, "packet_size", 11);
	}

	@Test
	public void cartChangesTotalsDeletesAndChecksOutOnlyWhenLoggedInAboveTheMinimum() {
		Activity cart = tab(menu, 3);
		// Before anything is added, the totals layout is hidden.
		assertFalse(shown(cart, R.id.layout_total));
		tab(menu, 0);
		scanAndAdd("101:1011;");
		scanAndAdd("106:1062;");
		// Reopening gives the same cart instance, which now shows its totals, so the cart
		// refreshes when the tab returns.
		assertSame(cart, tab(menu, 3));
		assertTrue(shown(cart, R.id.layout_total));
		ListView lines = list(cart, R.id.lv_cart);
		assertEquals(2, lines.getChildCount());
		assertEquals("Tissue paper", text(lines.getChildAt(1), 1, 1));
		// Worked totals: the first line is 1 × 128.40 and the second 342.40, making 470.80; plus
		// on the first line gives 256.80 + 342.40 = 599.20; deleting the second line leaves
		// 256.80.
		assertEquals("470.80", text(cart, R.id.tv_totalprice));
		at(lines.getChildAt(0), 1, 5, 3).performClick();
		assertEquals("599.20", text(cart, R.id.tv_totalprice));
		at(lines.getChildAt(1), 1, 0).performClick();
		lines = list(cart, R.id.lv_cart);
		assertEquals(1, lines.getChildCount());
		assertEquals("256.80", text(cart, R.id.tv_totalprice));

		shadowOf(cart).clearNextStartedActivities();
		// Checkout first needs a login; after logging in, the 1000.0 minimum arrives in the
		// background, so the test waits for it.
		click(cart, R.id.bn_cart);
		waitFor("login message", () -> "กรุณา Login ก่อนเข้าใช้งาน".equals(toast()));
		loggedIn(server, "buyer@example.com", "secret");
		waitFor("minimum", () -> Agent.getMinTotal(cart) == 1000.0);
		click(cart, R.id.bn_cart);
		waitFor("minimum message", () -> "ยอดเงินสั่งซื้อน้อยกว่ายอดขั้นต่ำ".equals(toast()));
		// Below the minimum, no payment screen starts.
		assertNull(shadowOf(cart).getNextStartedActivity());

		// Eight of the first line gives 8 × 128.40 = 1,027.20, which is above the 1,000 minimum,
		// so checkout now starts Tab3Sub0PaymentActivity.
		assertEquals("8", typed((EditText) at(lines.getChildAt(0), 1, 5, 2), "8"));
		assertEquals("1,027.20", text(cart, R.id.tv_totalprice));
		click(cart, R.id.bn_cart);
		assertEquals(Tab3Sub0PaymentActivity.class.getName(),
				shadowOf(cart).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backPopsTabOnesScreensAndAtTheRootAsksBeforeQuitting() {
		Activity categories = tab(menu, 1);
		Activity groups = push(() -> click(categories, R.id.bn_cate0), Tab1Sub0ProductsActivity.class);
		Activity products = push(() -> list(groups, R.id.lv_product_list).getChildAt(0).performClick(),
				Tab1Sub1ProductActivity.class);
		View zoom = at(list(products, R.id.lv_product).getChildAt(0), 1, 3, 0);
		Activity detail = push(zoom::performClick, Tab1Sub2ProductDetailActivity.class);
		// Tab 1's screens are children of one group activity, which swaps their views in and out.
		Activity group = detail.getParent();

		// Back reaches the screen whose view has the focus (typing a quantity gives it) ...
		detail.onBackPressed();
		assertSame(products.getWindow().getDecorView(), shownIn(group));
		// ... or else the group, whose view TabHost focuses in touch mode; both end in the group's finish().
		group.onBackPressed();
		assertSame(groups.getWindow().getDecorView(), shownIn(group));
		group.onBackPressed();
		assertSame(categories.getWindow().getDecorView(), shownIn(group));
		group.onBackPressed();
		AlertDialog ask = dialog();
		assertEquals(QUIT, shadowOf(ask).getMessage().toString());
		// No keeps the app running and closes the dialog.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor("no", () -> !ask.isShowing());
		assertFalse(group.isFinishing());
		assertSame(categories.getWindow().getDecorView(), shownIn(group));

		// Back on the category screen itself also asks, with a new dialog.
		categories.onBackPressed();
		AlertDialog again = dialog();
		assertNotSame(ask, again);
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Yes finishes the whole tab menu.
		waitFor("yes", menu::isFinishing);
	}

	// ---- helpers ----

	/** Runs the tap, waits until tab 1 shows a new screen of that type on top of its stack, and answers it. */
	private <T extends Activity> T push(Runnable tap, Class<T> type) {
		// Taken before the tap so that the wait can tell a new screen apart from the one already
		// on top.
		Activity before = top(menu, 1);
		tap.run();
		waitFor(type.getSimpleName(), () -> top(menu, 1) != before && type.isInstance(top(menu, 1)));
		T screen = type.cast(top(menu, 1));
		// The new screen's view must also be the one its group shows.
		assertSame(screen.getWindow().getDecorView(), shownIn(screen.getParent()));
		return screen;
	}

	/** The group list of a category button in tab 1. */
	private Activity groups(int button) {
		Activity categories = tab(menu, 1);
		return push(() -> click(categories, button), Tab1Sub0ProductsActivity.class);
	}

	/** The product list of one group of a category button. */
	private Activity products(int button, int group) {
		ListView list = list(groups(button), R.id.lv_product_list);
		return push(() -> list.getChildAt(group).performClick(), Tab1Sub1ProductActivity.class);
	}

	/** The QR screen as tab 2's click opens it, which asks the scanner. */
	private Tab2QRProductDetailActivity scanner() {
		// Tab 2's click starts a new QR screen, which at once asks for a zxing scan with a result.
		menu.getTabHost().getTabWidget().getChildAt(2).performClick();
		Tab2QRProductDetailActivity qr = next(menu, Tab2QRProductDetailActivity.class);
		assertEquals("com.google.zxing.client.android.SCAN",
				shadowOf(qr).peekNextStartedActivityForResult().intent.getAction());
		return qr;
	}

	/** The QR screen once the scanner's code has brought the product's detail. */
	private Tab2QRProductDetailActivity scan(String code) {
		Tab2QRProductDetailActivity qr = scanner();
		result(qr, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
		// The title fills in only once product_detail answers.
		waitFor("scanned product", () -> !text(qr, R.id.tv_prod_title).isEmpty());
		return qr;
	}

	private void scanAndAdd(String code) {
		click(scan(code), R.id.bn_cart);
	}

	/** The size dialog of a detail screen, once it offers that many sizes (they come from packet_size). */
	private static AlertDialog sizes(Activity detail, int count) {
		waitFor(count + " sizes", () -> {
			click(detail, R.id.bn_size);
			// If not all sizes have arrived yet, the dialog is dismissed so the next try opens a
			// fresh one.
			if (dialog().getListView().getCount() == count) return true;
			dialog().dismiss();
			return false;
		});
		return dialog();
	}

	private static ListView list(Activity screen, int id) {
		ListView list = (ListView) screen.findViewById(id);
		// Robolectric builds no list rows on its own; populateItems creates them so that
		// getChildCount and getChildAt work.
		shadowOf(list).populateItems();
		return list;
	}

	/** Types the text into the field, moves the focus away, and answers what the field then holds. */
	private static String typed(EditText field, String value) {
		field.requestFocus();
		field.setText(value);
		// Clamping happens when focus leaves the field, so the answer is read after clearFocus.
		field.clearFocus();
		return field.getText().toString();
	}

	private static View at(View view, int... path) {
		// Each index picks a child of the current view, so every step except the last must land on
		// a ViewGroup or the cast fails.
		for (int i : path) view = ((ViewGroup) view).getChildAt(i);
		return view;
	}

	private static String text(View view, int... path) {
		return ((TextView) at(view, path)).getText().toString();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
