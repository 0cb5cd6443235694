/*
 * Drives checkout under Robolectric from a cart filled directly through Agent.addOrder, with a
 * stub shop server and a user logged in before the tab menu is built. Tests pick cash, transfer
 * slip or card on the payment screen and feed in, through result, what the camera, gallery, mail,
 * web page and map screens would return. They then check the orders the server kept, Agent's
 * shared cart and current order id, and the screens that follow. cashCheckout leads to the
 * delivery-address screen, where the add and edit address screens are opened to test their chained
 * lookups, form checks and saves. server.fail forces failing requests so the tests can check the
 * ten-retry limits.
 */
package com.pririnia.ad.singhaonline;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static com.pririnia.ad.singhaonline.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Vector;

import nanoxml.kXMLElement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import shopstub.ShopServer;

/** The cart's checkout, payment, slip, card page, delivery address, add and edit address. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutJobsTest {
	private ShopServer server;
	private TabMenuActivity menu;
	private String[] user;

	@Before
	public void shop() {
		server = freshShop();
		user = loggedIn(server, "buyer@mail.example", "secret");
		menu = tabMenu(server);
		// Checkout compares the cart against this minimum, so it must be loaded before any test
		// starts.
		waitFor("minimum", () -> Agent.getMinTotal(menu) > 0);
	}

	@Test
	public void cashOrderIsPaidAndLeadsToTheDeliveryAddressScreen() throws Exception {
		Tab3Sub0PaymentActivity pay = checkout();
		click(pay, R.id.bn_pay2);
		// Paying cash finishes the payment screen once new_cart answers.
		waitFor("address screen", pay::isFinishing);

		ShopServer.OrderInfo order = server.orders().get(0);
		// One cash order of type CA, status 1 and paid, with a total of 1230.50 and one line:
		// product 101, size 1012, quantity 5.
		assertEquals("CA 1 paid 1230.50 [101:1012:5]", order.type + " " + order.status + " " + (order.paid ? "paid " : "")
				+ order.total + " " + order.lines);
		// The server's order id becomes Agent.curOrderId, which the address screen later sends,
		// and the cart is emptied.
		assertEquals(order.id, Agent.curOrderId);
		assertTrue(Agent.orderTable.isEmpty());
		Tab3Sub2ConfirmAddressActivity confirm = next(pay, Tab3Sub2ConfirmAddressActivity.class);
		// The delivery-address screen preselects the user's first address, Home.
		assertEquals("Home", ((Spinner) confirm.findViewById(R.id.sp_addrsel)).getSelectedItem());
	}

	@Test
	public void orderRefusedByTheServerKeepsTheCartAndThePaymentScreen() throws Exception {
		// A key the server no longer accepts makes it refuse new_cart with its own message.
		Agent.setUser(menu, "stale-key", user[0]);
		Tab3Sub0PaymentActivity pay = checkout();
		click(pay, R.id.bn_pay2);
		waitFor("refusal", () -> "Please log in again".equals(toast()));

		assertTrue(server.orders().isEmpty());
		assertFalse(pay.isFinishing());
		// The refusal leaves the single cart line in place and the pay button usable.
		assertEquals(1, Agent.orderTable.size());
		assertTrue(pay.findViewById(R.id.bn_pay2).isEnabled());

		// a server that does not answer: ten retries, then the message, and the buttons work again
		server.clearCalls();
		server.fail("new_cart");
		click(pay, R.id.bn_pay2);
		// One first try plus ten retries makes 11 new_cart calls.
		callsStop(server, "new_cart", 11);
		waitFor("network message", () -> "เน็ตเวิร์คมีปัญหา กรุณาตรวจสอบอีกครั้ง".equals(toast()));
		assertTrue(pay.findViewById(R.id.bn_pay2).isEnabled());
		assertFalse(pay.isFinishing());
	}

	@Test
	public void transferSlipFromTheGalleryOrLaterIsSavedUnpaid() throws Exception {
		Tab3Sub0PaymentActivity pay = checkout();
		click(pay, R.id.bn_pay1);
		// Item 1 of the transfer choice picks from the gallery, item 0 takes a photo and item 2
		// pays later, as the tests below use them.
		shadowOf(dialog()).clickOnItem(1);
		Intent pick = shadowOf(pay).peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK + " image/*", pick.getAction() + " " + pick.getType());
		result(pay, RESULT_OK, new Intent().setData(picture(pay, 600, 400)));
		// A 600x400 pick is kept in Agent.slip as 300x200, while a 150x80 pick in the next test
		// stays 150x80.
		assertEquals("300x200", Agent.slip.getWidth() + "x" + Agent.slip.getHeight());

		// Back on the slip screen: the order is kept to pay later
		Tab3Sub1SlipActivity slip = next(pay, Tab3Sub1SlipActivity.class);
		slip.onBackPressed();
		// Back on the slip screen returns RESULT_CANCELED to the payment screen, which then asks
		// to confirm keeping the order for later.
		assertEquals(RESULT_CANCELED, shadowOf(slip).getResultCode());
		result(pay, RESULT_CANCELED, null);
		confirmDialog();
		waitFor("order saved", pay::isFinishing);
		// A kept transfer order has type TR, status 0 and is unpaid.
		assertEquals("TR 0 unpaid", state(server.orders().get(0)));
		assertTrue(Agent.orderTable.isEmpty());

		// pay later, straight from the choice
		pay = checkout();
		click(pay, R.id.bn_pay1);
		shadowOf(dialog()).clickOnItem(2);
		confirmDialog();
		waitFor("order saved", pay::isFinishing);
		assertEquals("TR 0 unpaid", state(server.orders().get(1)));
		// Paying later fetches no addresses, so no delivery-address screen follows.
		assertEquals(0, count(server, "get_address"));
		assertTrue(Agent.orderTable.isEmpty());
	}

	@Test
	public void slipIsShownReplacedAndMailedThenTheTransferIsSent() throws Exception {
		Tab3Sub0PaymentActivity pay = checkout();
		click(pay, R.id.bn_pay1);
		shadowOf(dialog()).clickOnItem(0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(pay).peekNextStartedActivityForResult().intent.getAction());
		result(pay, RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)));
		Tab3Sub1SlipActivity slip = next(pay, Tab3Sub1SlipActivity.class);
		assertEquals(300, Agent.slip.getWidth());
		// The slip screen shows the very bitmap held in Agent.slip.
		assertSame(Agent.slip, shownSlip(slip));

		click(slip, R.id.bn_capture);
		Bitmap retaken = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		result(slip, RESULT_OK, new Intent().putExtra("data", retaken));
		// A retaken 200x100 photo is shown at its own size.
		assertSame(retaken, shownSlip(slip));
		click(slip, R.id.bn_gallery);
		result(slip, RESULT_OK, new Intent().setData(picture(slip, 150, 80)));
		// The gallery pick is decoded in the background, so the shown bitmap is polled until it
		// changes.
		waitFor("picked slip", () -> shownSlip(slip) != retaken);
		assertEquals("150x80", Agent.slip.getWidth() + "x" + Agent.slip.getHeight());
		assertSame(Agent.slip, shownSlip(slip));

		click(slip, R.id.bn_send);
		Intent chooser = shadowOf(slip).peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The mail body names the user and the order total, 1,230.50.
		assertTrue(body, body.contains(user[0]) && body.contains("1,230.50"));
		Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		// The slip is attached as a content Uri of the app's SlipProvider with read permission
		// granted, rather than as a file, and the body names its last path segment.
		assertEquals("kept private, lent to the mail app", "content://" + SlipProvider.AUTHORITY,
				attached.getScheme() + "://" + attached.getAuthority());
		assertTrue(Intent.FLAG_GRANT_READ_URI_PERMISSION == (mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION));
		assertTrue(body, body.contains(attached.getLastPathSegment()));
		// Reading the Uri back yields the last slip chosen, 150x80.
		Bitmap sent = BitmapFactory.decodeStream(slip.getContentResolver().openInputStream(attached));
		assertEquals("150x80", sent.getWidth() + "x" + sent.getHeight());

		// Mail returning OK makes the slip screen end with OK, after which the payment screen
		// sends the transfer.
		result(slip, RESULT_OK, null);
		assertEquals(RESULT_OK, shadowOf(slip).getResultCode());
		assertTrue(slip.isFinishing());
		result(pay, RESULT_OK, null);
		waitFor("address screen", pay::isFinishing);
		// A sent transfer has status 1, is still unpaid and is marked awaitingCheck.
		assertEquals("TR 1 unpaid", state(server.orders().get(0)));
		assertTrue(server.orders().get(0).awaitingCheck);
		next(pay, Tab3Sub2ConfirmAddressActivity.class);

		// no slip to attach: the screen says so and opens no mail
		Agent.slip = null;
		Tab3Sub1SlipActivity none = Robolectric.buildActivity(Tab3Sub1SlipActivity.class).setup().get();
		shadowOf(none).clearNextStartedActivities();
		click(none, R.id.bn_send);
		waitFor("no slip message", () -> "ไม่พบรูปภาพ กรุณาลองใหม่อีกครั้ง".equals(toast()));
		assertNull(shadowOf(none).getNextStartedActivity());
	}

	@Test
	public void paidCardPageEndsWithOkAndLeadsToTheDeliveryAddressScreen() throws Exception {
		Tab3Sub0PaymentActivity pay = checkout();
		click(pay, R.id.bn_pay0);
		Tab3Sub3PayCreditActivity credit = cardPage(pay);
		assertEquals("CR 1 unpaid", state(server.orders().get(0)));
		// Both the card order request and the page load go over https.
		assertTrue("over https", server.lastCall("new_cart").https);
		assertTrue("over https", shadowOf((WebView) credit.findViewById(R.id.wv_credit)).getLastLoadedUrl().startsWith("https:"));

		// setCardPaying makes the stub's card page redirect to payment_success; the next test,
		// which does not set it, ends on payment_cancel.
		server.setCardPaying(true);
		// The success URL carries the current order id.
		assertTrue(play(credit).endsWith("/payment_success.php?id_order=" + Agent.curOrderId));
		assertTrue(credit.isFinishing());
		assertEquals(RESULT_OK, shadowOf(credit).getResultCode());
		// Only the success page marks the card order as paid.
		assertEquals("CR 1 paid", state(server.orders().get(0)));

		result(pay, RESULT_OK, null);
		waitFor("address screen", pay::isFinishing);
		next(pay, Tab3Sub2ConfirmAddressActivity.class);
		assertTrue(Agent.orderTable.isEmpty());
	}

	@Test
	public void cancelledOrLeftCardPageEndsCanceledAndTheOrderWaitsUnpaid() throws Exception {
		Tab3Sub0PaymentActivity pay = checkout();
		click(pay, R.id.bn_pay0);
		Tab3Sub3PayCreditActivity credit = cardPage(pay);
		assertTrue(play(credit).contains("/payment_cancel.php"));
		assertTrue(credit.isFinishing());
		assertEquals(RESULT_CANCELED, shadowOf(credit).getResultCode());

		// A cancelled card page asks for confirmation, then leaves the order unpaid without
		// fetching addresses.
		result(pay, RESULT_CANCELED, null);
		confirmDialog();
		assertTrue(pay.isFinishing());
		assertEquals(0, count(server, "get_address"));
		assertEquals("CR 1 unpaid", state(server.orders().get(0)));
		assertTrue(Agent.orderTable.isEmpty());

		// Back on the page before it ends
		Tab3Sub3PayCreditActivity left = Robolectric.buildActivity(Tab3Sub3PayCreditActivity.class, credit.getIntent()).setup().get();
		left.onBackPressed();
		assertTrue(left.isFinishing());
		assertEquals(RESULT_CANCELED, shadowOf(left).getResultCode());
	}

	@Test
	public void deliveryAddressScreenShowsTheTotalsAndSavesTheAddressForTheOrder() throws Exception {
		Tab3Sub2ConfirmAddressActivity confirm = cashCheckout();
		// 1,150.00 is 5 packs at 230.00 before tax, 80.50 is 7% of that, and 1,230.50 is their
		// sum; the last field repeats the total.
		assertEquals("1,150.00 80.50 1,230.50 1,230.50", text(confirm, R.id.tv_totalnotax) + " "
				+ text(confirm, R.id.tv_tax) + " " + text(confirm, R.id.tv_total) + " " + text(confirm, R.id.tv_totaltax));
		assertEquals("Test Customer, 1 Main Road, Lumphini, Pathum Wan, Bangkok, 10330", shownAddress(confirm, 1));
		// The delivery and invoice addresses show the same default address.
		assertEquals(shownAddress(confirm, 1), shownAddress(confirm, 2));

		((EditText) confirm.findViewById(R.id.et_comment)).setText("ฝากไว้ที่ป้อมยาม & โทรก่อน");
		click(confirm, R.id.bn_save);
		waitFor("saved", confirm::isFinishing);
		Map<String, String> sent = server.lastCall("update_delivery").params;
		assertEquals(Agent.curOrderId, sent.get("id_order"));
		assertEquals("ฝากไว้ที่ป้อมยาม & โทรก่อน", sent.get("message_key"));
		assertTrue("over https", server.lastCall("update_delivery").https);
		// The order is tied to the id of the user's first address.
		String home = server.addresses(user[0]).get(0).get("id_address");
		assertEquals(home, server.orders().get(0).addressId);
	}

	@Test
	public void deliveryRefusedByTheServerKeepsTheScreenOpen() throws Exception {
		Tab3Sub2ConfirmAddressActivity confirm = cashCheckout();
		// A stale key makes update_delivery refuse, so the screen stays open with save enabled and
		// the order gets no address.
		Agent.setUser(confirm, "stale-key", user[0]);
		click(confirm, R.id.bn_save);
		waitFor("refusal", () -> "This order is not yours".equals(toast()));
		assertFalse(confirm.isFinishing());
		assertTrue(confirm.findViewById(R.id.bn_save).isEnabled());
		assertEquals("", server.orders().get(0).addressId);
	}

	@Test
	public void addAddressChainsTheLookupsChecksTheFormAndSavesTheNewAddress() throws Exception {
		Tab3Sub2ConfirmAddressActivity confirm = cashCheckout();
		click(confirm, R.id.bn_addradd);
		Tab3Sub4AddAddressActivity add = next(confirm, Tab3Sub4AddAddressActivity.class);
		Spinner project = spinner(add, R.id.sp_addrtype), property = spinner(add, R.id.sp_property);
		Spinner province = spinner(add, R.id.sp_province), d1 = spinner(add, R.id.sp_district1), d2 = spinner(add, R.id.sp_district2);
		// The property and subdistrict lists fill only after their parent spinners' lookups
		// answer, so the test waits on both.
		waitFor("lookups", () -> property.getCount() == 3 && d2.getCount() == 2);
		assertEquals("House Bangkok Phra Nakhon", project.getSelectedItem() + " " + province.getSelectedItem() + " " + d1.getSelectedItem());

		// Each selection starts a new lookup for the spinner that depends on it, so every
		// selection is followed by a wait on that spinner's new contents.
		project.setSelection(1, false);
		waitFor("condominiums", () -> "Sky Park Condominium".equals(property.getItemAtPosition(0)));
		// Property position 2 enables et_etcproperty for a place of the user's own.
		property.setSelection(2, false);
		waitFor("other place", () -> add.findViewById(R.id.et_etcproperty).isEnabled());
		province.setSelection(1, false);
		waitFor("Nonthaburi districts", () -> "Suan Yai".equals(d2.getItemAtPosition(0)));
		d1.setSelection(1, false);
		// Bang Kruai has one subdistrict, Wat Chalo.
		waitFor("Bang Kruai", () -> d2.getCount() == 1 && "Wat Chalo".equals(d2.getItemAtPosition(0)));

		click(add, R.id.bn_save);
		// Empty required fields stop the save before anything else is checked.
		waitFor("required message", () -> "กรุณากรอก ข้อมูลจำเป็นให้ครบถ้วน".equals(toast()));
		fill(add, R.id.et_firstname, "สมชาย", R.id.et_lastname, "Smith", R.id.et_company, "Smith & Sons",
				R.id.et_address, "99/1", R.id.et_etcproperty, "Baan Suan", R.id.et_zipcode, "11130",
				R.id.et_phone, "021112222", R.id.et_phoneext, "15", R.id.et_mobile, "+66899999999", R.id.et_addrfuture, "Office");
		click(add, R.id.bn_save);
		// Once the form is filled, a missing map position is the next check that stops the save.
		waitFor("map message", () -> "กรุณาระบุพิกัดของท่าน โดยกดที่ปุ่ม แผนที่".equals(toast()));
		click(add, R.id.bn_map);
		assertEquals(MapAddressActivity.class.getName(), shadowOf(add).peekNextStartedActivityForResult().intent.getComponent().getClassName());
		// The map screen's lat and lng fill et_latlong as "lat, lng".
		result(add, RESULT_OK, new Intent().putExtra("lat", 13.86).putExtra("lng", 100.51));
		assertEquals("13.86, 100.51", text(add, R.id.et_latlong));
		// Neither refused attempt sent new_address.
		assertEquals(0, count(server, "new_address"));

		click(add, R.id.bn_save);
		waitFor("saved", add::isFinishing);
		assertEquals(RESULT_OK, shadowOf(add).getResultCode());
		Map<String, String> a = server.addresses(user[0]).get(1);
		// The saved address carries the chosen names and ids: project 2, property 29, the
		// own-place text as village_no, and the phone joined to its extension by a dash.
		assertEquals("สมชาย Smith & Sons Office Wat Chalo Bang Kruai Nonthaburi 2 29 Baan Suan 021112222-15 +66899999999 13.86 100.51",
				a.get("firstname") + " " + a.get("company") + " " + a.get("alias") + " " + a.get("district2_name") + " "
				+ a.get("district1_name") + " " + a.get("province_name") + " " + a.get("project_no") + " " + a.get("property_no")
				+ " " + a.get("village_no") + " " + a.get("phone") + " " + a.get("phone_mobile") + " " + a.get("latitude")
				+ " " + a.get("longitude"));

		// The add screen's OK makes the confirm screen reload its addresses, which now number two.
		result(confirm, RESULT_OK, null);
		Spinner choice = spinner(confirm, R.id.sp_addrsel);
		waitFor("new address listed", () -> choice.getCount() == 2);
		choice.setSelection(1, false);
		waitFor("new address shown", () -> shownAddress(confirm, 1).startsWith("สมชาย Smith, 99/1, Wat Chalo"));
	}

	@Test
	public void editAddressIsFilledFromTheAddressAndReturnsTheChangedOne() throws Exception {
		Tab3Sub2ConfirmAddressActivity confirm = cashCheckout();
		click(confirm, R.id.tv_addr_edit1);
		Tab3Sub5EditAddressActivity edit = next(confirm, Tab3Sub5EditAddressActivity.class);
		// The edit form is filled from the first address, with latitude and longitude joined by a
		// comma and a space.
		assertEquals("Test Customer 1 Main Road 10330 021234567 0812345678 13.7367, 100.5432", text(edit, R.id.et_firstname)
				+ " " + text(edit, R.id.et_lastname) + " " + text(edit, R.id.et_address) + " " + text(edit, R.id.et_zipcode) + " "
				+ text(edit, R.id.et_phone) + " " + text(edit, R.id.et_mobile) + " " + text(edit, R.id.et_latlong));
		Spinner d2 = spinner(edit, R.id.sp_district2);
		waitFor("the address's district", () -> "Lumphini".equals(d2.getSelectedItem()));
		assertEquals("Bangkok Pathum Wan", spinner(edit, R.id.sp_province).getSelectedItem() + " "
				+ spinner(edit, R.id.sp_district1).getSelectedItem());

		// An empty first name is refused with the required-fields message.
		fill(edit, R.id.et_firstname, "");
		click(edit, R.id.bn_save);
		waitFor("required message", () -> "กรุณากรอก ข้อมูลจำเป็นให้ครบถ้วน".equals(toast()));
		Spinner property = spinner(edit, R.id.sp_property);
		waitFor("properties", () -> property.getCount() == 3);
		property.setSelection(2, false);
		fill(edit, R.id.et_firstname, "Tess", R.id.et_road, "Rama 4", R.id.et_etcproperty, "Riverside Row", R.id.et_mobile, "+66812345678");
		click(edit, R.id.bn_save);
		waitFor("saved", edit::isFinishing);
		assertEquals(1, count(server, "edit_addressV1"));
		assertTrue("over https", server.lastCall("edit_addressV1").https);
		assertEquals(RESULT_OK, shadowOf(edit).getResultCode());
		Intent back = shadowOf(edit).getResultIntent();
		String[] detail = back.getStringArrayExtra("detail");
		// The returned detail array holds the first name at 2, the road at 23, the subdistrict at
		// 6 and the own-place text at 26.
		assertEquals("Tess Rama 4 Lumphini Riverside Row", detail[2] + " " + detail[23] + " " + detail[6] + " " + detail[26]);
		Map<String, String> a = server.addresses(user[0]).get(0);
		assertEquals("Tess Rama 4 Riverside Row +66812345678", a.get("firstname") + " " + a.get("road") + " " + a.get("village_no")
				+ " " + a.get("phone_mobile"));

		// Handing the edit screen's result to the confirm screen updates both shown addresses.
		result(confirm, RESULT_OK, back);
		waitFor("changed address shown", () -> shownAddress(confirm, 1).startsWith("Tess Customer"));
		assertEquals(shownAddress(confirm, 1), shownAddress(confirm, 2));

		// a listed property sends no text of its own
		click(confirm, R.id.tv_addr_edit1);
		Tab3Sub5EditAddressActivity again = next(confirm, Tab3Sub5EditAddressActivity.class);
		Spinner listed = spinner(again, R.id.sp_property);
		// When reopened, the edit screen selects property 2 and refills its text from the saved
		// address.
		waitFor("the address's own text", () -> listed.getSelectedItemPosition() == 2 && again.findViewById(R.id.et_etcproperty).isEnabled());
		assertEquals("Riverside Row", text(again, R.id.et_etcproperty));
		// Choosing listed property 0 means no own-place text is sent.
		listed.setSelection(0, false);
		// a district without listed subdistricts
		waitFor("the address's district", () -> "Lumphini".equals(spinner(again, R.id.sp_district2).getSelectedItem()));
		spinner(again, R.id.sp_province).setSelection(1, false);
		Spinner d1 = spinner(again, R.id.sp_district1);
		Spinner subdistricts = spinner(again, R.id.sp_district2);
		// the first district's subdistricts come in before another district is chosen, so no reply overtakes
		waitFor("Nonthaburi districts", () -> d1.getCount() == 3 && subdistricts.isEnabled() && subdistricts.getCount() > 0);
		d1.setSelection(2, false);
		// The third Nonthaburi district has no subdistricts, so the list empties and no
		// subdistrict is saved.
		waitFor("no subdistricts", () -> subdistricts.getCount() == 0);
		click(again, R.id.bn_save);
		waitFor("saved again", again::isFinishing);
		String[] saved = shadowOf(again).getResultIntent().getStringArrayExtra("detail");
		// Own-place text and subdistrict are empty, and district1 is Bang Yai.
		assertEquals("|Bang Yai|", saved[26] + "|" + saved[7] + "|" + saved[6]);
		assertEquals("", server.addresses(user[0]).get(0).get("village_no"));
	}

	@Test
	public void addressScreensRetryTheirListsTenTimesAndSaveOnlyWithAProvince() throws Exception {
		Tab3Sub2ConfirmAddressActivity confirm = cashCheckout();
		server.clearCalls();
		server.fail("province");
		click(confirm, R.id.bn_addradd);
		Tab3Sub4AddAddressActivity add = next(confirm, Tab3Sub4AddAddressActivity.class);
		// With province failing, each address screen makes 11 province calls; saving is then
		// refused for lack of a province, and no address request goes out.
		callsStop(server, "province", 11);
		fill(add, R.id.et_firstname, "Somchai", R.id.et_lastname, "Smith", R.id.et_address, "99/1",
				R.id.et_phone, "021112222", R.id.et_mobile, "0899999999", R.id.et_addrfuture, "Office");
		result(add, RESULT_OK, new Intent().putExtra("lat", 13.86).putExtra("lng", 100.51));
		click(add, R.id.bn_save);
		waitFor("required message", () -> "กรุณากรอก ข้อมูลจำเป็นให้ครบถ้วน".equals(toast()));

		server.clearCalls();
		// Clears the add screen's message so the edit screen's wait needs a new one.
		ShadowToast.reset();
		click(confirm, R.id.tv_addr_edit1);
		Tab3Sub5EditAddressActivity edit = next(confirm, Tab3Sub5EditAddressActivity.class);
		callsStop(server, "province", 11);
		click(edit, R.id.bn_save);
		waitFor("required message", () -> "กรุณากรอก ข้อมูลจำเป็นให้ครบถ้วน".equals(toast()));
		assertEquals(0, count(server, "new_address") + count(server, "edit_addressV1"));
	}

	// ---- helpers ----

	/** Fills the cart with 5 packs of 24 bottles (246.10 each with VAT) as the product screens do, and checks out from tab 3. */
	private Tab3Sub0PaymentActivity checkout() throws Exception {
		// Quantity 5 with product 101's sizes as packet_size answers them; the remaining arguments
		// are passed as the product screens pass them.
		Agent.addOrder(new OrderData("Drinking water 600 ml", "http://www.shop.example/img/p/101.png",
				packets("101"), 5, 1, true));
		menu.getTabHost().setCurrentTab(0);
		Tab3CartActivity cart = tab(menu, 3);
		click(cart, R.id.bn_cart);
		return next(cart, Tab3Sub0PaymentActivity.class);
	}

	private Tab3Sub2ConfirmAddressActivity cashCheckout() throws Exception {
		Tab3Sub0PaymentActivity pay = checkout();
		click(pay, R.id.bn_pay2);
		waitFor("address screen", pay::isFinishing);
		return next(pay, Tab3Sub2ConfirmAddressActivity.class);
	}

	/** The card-payment screen the payment screen opens once new_cart answers. */
	private static Tab3Sub3PayCreditActivity cardPage(Activity pay) {
		// The card page starts only after new_cart answers, so the started activity is polled.
		waitFor("payment page", () -> shadowOf(pay).peekNextStartedActivity() != null);
		return next(pay, Tab3Sub3PayCreditActivity.class);
	}

	/** Plays the web view: loads its URL through the proxy, follows the redirect, and reports the final page. */
	private static String play(Tab3Sub3PayCreditActivity credit) throws Exception {
		WebView view = (WebView) credit.findViewById(R.id.wv_credit);
		// HttpURLConnection follows the redirect by default, so getURL below gives the final page
		// rather than the loaded one.
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(view).getLastLoadedUrl()).openConnection();
		assertEquals(200, c.getResponseCode());
		String url = c.getURL().toString();
		// Passing the final URL to the web view client is what lets the card screen decide between
		// OK and cancel.
		shadowOf(view).getWebViewClient().onPageFinished(view, url);
		return url;
	}

	/** A product's sizes as packet_size answers them and the product screens keep them: {id_product, price, id_attribute, size, stock, vat}. */
	private static Vector<String[]> packets(String idProduct) throws Exception {
		// Posts the same call_function form the app sends, so the cart line holds exactly what the
		// product screens would keep.
		HttpURLConnection c = (HttpURLConnection) new URL("http://www.store.example/mobile/android/mobile_postservice.php")
				.openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("call_function=packet_size&id_product=" + idProduct).getBytes(StandardCharsets.UTF_8));
		}
		kXMLElement xml = new kXMLElement();
		xml.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		Vector<String[]> packets = new Vector<String[]>();
		// Each child of soap:Body is one size, and its fields are copied in the order the method's
		// comment gives.
		for (kXMLElement p : xml.getChild("soap:Body").getChildren()) {
			packets.addElement(new String[] {p.getChild("id_product").getContents(), p.getChild("price").getContents(),
					p.getChild("id_attribute").getContents(), p.getChild("size").getContents(),
					p.getChild("stock").getContents(), p.getChild("vat").getContents()});
		}
		return packets;
	}

	/** A gallery picture of that size, registered as a content Uri. */
	private static Uri picture(Activity screen, int width, int height) {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// Width and height are appended without a separator, so 600 and 400 give media/600400.
		Uri uri = Uri.parse("content://media/external/images/media/" + width + height);
		shadowOf(screen.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
		return uri;
	}

	private static void confirmDialog() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits until the dialog has closed so the next step sees the saved order.
		waitFor("dialog closed", () -> !dialog().isShowing());
	}

	private static String state(ShopServer.OrderInfo order) {
		// For example, a cash order reads "CA 1 paid".
		return order.type + " " + order.status + (order.paid ? " paid" : " unpaid");
	}

	private static Bitmap shownSlip(Activity slip) {
		return ((BitmapDrawable) ((ImageView) slip.findViewById(R.id.iv_slip)).getDrawable()).getBitmap();
	}

	/** Name, address, district2, district1, province and postcode of the delivery (1) or invoice (2) address shown. */
	private static String shownAddress(Activity confirm, int n) {
		int[] ids = n == 1 ? new int[] {R.id.tv_addr_name1, R.id.tv_addr_address1, R.id.tv_addr_district21,
				R.id.tv_addr_district11, R.id.tv_addr_province1, R.id.tv_addr_zipcode1}
				: new int[] {R.id.tv_addr_name2, R.id.tv_addr_address2, R.id.tv_addr_district22,
				R.id.tv_addr_district12, R.id.tv_addr_province2, R.id.tv_addr_zipcode2};
		StringBuilder s = new StringBuilder();
		// Joins the six fields with ", ", with no separator before the first.
		for (int id : ids) s.append(s.length() == 0 ? "" : ", ").append(text(confirm, id));
		return s.toString();
	}

	/** Types into the fields: id, text, id, text... */
	private static void fill(Activity screen, Object... idsAndTexts) {
		// Arguments are read two at a time, so an odd count leaves an id without text and fails at
		// i + 1.
		for (int i = 0; i < idsAndTexts.length; i += 2) {
			((EditText) screen.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
		}
	}
}
