// Part of the stand-in for the shop's web server, written for this project: the answer to each
// call_function, computed from the data file and the state (customers, addresses, orders).
package shopstub;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import shopstub.ShopData.Entry;
import shopstub.ShopData.Product;
import shopstub.ShopData.Size;

/** The shop's state and calls; call() and reset() are synchronized, as requests come on several threads. */
final class ShopLogic {
	/** The address fields, in the order get_address answers them. */
	static final String[] ADDRESS_FIELDS = {"id_address", "id_customer", "firstname", "lastname", "company",
			"address1", "district2_name", "district1_name", "postcode", "phone", "phone_mobile", "country_name",
			"id_country", "province_id", "alias", "other", "province_name", "latitude", "longitude", "district1_id",
			"room", "floors", "moo", "road", "project_no", "property_no", "village_no", "alley"};

	static final class Customer {
		String id, email, password, firstname, lastname, birthday, secureKey;
		final List<Map<String, String>> addresses = new ArrayList<>();
	}

	static final class Line {
		final Size size;
		final int qty;
		Line(Size size, int qty) { this.size = size; this.qty = qty; }
	}

	static final class Order {
		String id, cartId, customerId, imei, type, status, addressId = "", message = "";
		LocalDate date;
		boolean paid;
		List<Line> lines = new ArrayList<>();

		/** A transfer whose slip was sent: waits for the shop's check. */
		boolean awaitingCheck() { return !paid && "TR".equals(type) && "1".equals(status); }

		BigDecimal total() {
			BigDecimal t = BigDecimal.ZERO;
			for (Line l : lines) t = t.add(l.size.price.add(l.size.vat).multiply(BigDecimal.valueOf(l.qty)));
			return t;
		}

		/** 1 awaiting payment, 2 awaiting the transfer check, 3 paid. */
		String state() { return paid ? "3" : awaitingCheck() ? "2" : "1"; }
	}

	private final SecureRandom random = new SecureRandom();
	ShopData data;
	String latestVersion;
	boolean cardPaying;
	final Set<String> keys = new LinkedHashSet<>();
	final Map<String, Customer> customers = new LinkedHashMap<>();
	final List<Order> orders = new ArrayList<>();
	private int nextCustomer, nextAddress, nextOrder, nextCart;

	ShopLogic() { reset(); }

	synchronized void reset() {
		data = ShopData.load();
		latestVersion = data.setting("version");
		cardPaying = false;
		keys.clear();
		customers.clear();
		orders.clear();
		nextCustomer = 1;
		nextAddress = 1;
		nextOrder = 1001;
		nextCart = 501;
	}

	/** The body of the reply to call_function name, or null when there is no such call. */
	synchronized String call(String name, Map<String, String> p) {
		switch (name) {
			case "keyserver": return keyserver();
			case "version": return new Reply().open("version").el("result", latestVersion)
					.el("url", data.setting("update_url")).close("version").toString();
			case "check_balance": return checkBalance(p);
			case "slide_show": return slideShow();
			case "category": return category();
			case "product_list_v1": return productList(p);
			case "packet_size": return packetSize(p);
			case "product_detail": return productDetail(p);
			case "login": return login(p);
			case "logout": return logout(p);
			case "forgot_passwd": return forgotPassword(p);
			case "register_customer": return register(p);
			case "get_project": return list(data.projects, "project", "ProjectID", "ProjectName");
			case "get_property": return property(p);
			case "province": return list(data.provinces, "province", "province_id", "name");
			case "district1": return district1(p);
			case "district2": return district2(p);
			case "get_custknown": return list(data.custKnown, "custknown", "CustKnownID", "CustKnownName");
			case "get_profile": return getProfile(p);
			case "profile": return profile(p);
			case "check_point": return checkPoint(p);
			case "new_cart": return cart(p, false);
			case "edit_cart": return cart(p, true);
			case "get_address": return getAddress(p);
			case "update_delivery": return updateDelivery(p);
			case "new_address": return newAddress(p);
			case "edit_addressV1": return editAddress(p);
			case "get_bank": return getBank();
			case "purchase_history": return purchaseHistory(p);
			case "get_order": return getOrder(p);
			case "tracking": return tracking(p);
			default: return null;
		}
	}

	// ---- start, catalogue and lookups ----

	private String keyserver() {
		String key = randomHex();
		keys.add(key);
		return new Reply().open("keyserver").el("key", key).close("keyserver").toString();
	}

	private String checkBalance(Map<String, String> p) {
		BigDecimal left = new BigDecimal(data.setting("minimum_order"));
		Customer c = customers.get(v(p, "id_customer"));
		LocalDate from = date(v(p, "start_date")), to = date(v(p, "end_date"));
		if (c != null && from != null && to != null) {
			for (Order o : ordersOf(c)) {
				if (!o.date.isBefore(from) && !o.date.isAfter(to)) left = left.subtract(o.total());
			}
		}
		if (left.signum() < 0) left = BigDecimal.ZERO;
		return new Reply().open("check_balance").el("balance", money(left)).close("check_balance").toString();
	}

	private String slideShow() {
		Reply r = new Reply();
		for (String url : data.slides) r.open("slide").el("url_img", url).close("slide");
		return r.toString();
	}

	private String category() {
		Reply r = new Reply();
		for (ShopData.Category c : data.categories) {
			r.open("category").el("level_depth", c.depth).el("id_parent", c.parent).el("id_lang", data.setting("id_lang"))
					.el("id_category", c.id).el("name", c.name).el("name_e", c.nameE).el("url_img", c.img)
					.close("category");
		}
		return r.toString();
	}

	private String productList(Map<String, String> p) {
		Reply r = new Reply();
		for (ShopData.Category c : data.categories) {
			if (!c.id.equals(v(p, "id_category"))) continue;
			for (Product prod : c.products) {
				r.open("product").el("id_product", prod.id).el("name", prod.name).el("show_size", prod.showSize)
						.el("url_img", prod.img).close("product");
			}
		}
		return r.toString();
	}

	private String packetSize(Map<String, String> p) {
		Reply r = new Reply();
		Product prod = data.products.get(v(p, "id_product"));
		if (prod != null) {
			for (Size s : prod.sizes) {
				r.open("packet").el("size", s.label).el("id_product", prod.id).el("price", money(s.price))
						.el("id_attribute", s.id).el("stock", s.stock).el("vat", money(s.vat)).close("packet");
			}
		}
		return r.toString();
	}

	private String productDetail(Map<String, String> p) {
		Product prod = data.products.get(v(p, "id_product"));
		if (prod == null) return "";
		String attr = v(p, "id_attribute");
		Size s = attr.isEmpty() ? prod.sizes.get(0) : data.sizes.get(attr);
		if (s == null || s.product != prod) return "";
		Reply r = new Reply().open("product_detail").el("id_product", prod.id).el("name", prod.name)
				.el("price", money(s.price)).el("id_attribute", s.id).el("show_size", prod.showSize)
				.el("size", s.label).el("stock", s.stock).el("vat", money(s.vat)).open("description");
		for (String line : prod.lines) r.el("line", line);
		return r.close("description").el("url_img", prod.img).close("product_detail").toString();
	}

	private String property(Map<String, String> p) {
		Entry project = ShopData.find(data.projects, v(p, "ProjectID"));
		return project == null ? "" : list(project.children, "property", "PropertyID", "PropertyName");
	}

	private String district1(Map<String, String> p) {
		Entry province = ShopData.find(data.provinces, v(p, "province_id"));
		return province == null ? "" : list(province.children, "district1", "district1_id", "name");
	}

	private String district2(Map<String, String> p) {
		Entry d1 = district1Of(v(p, "province_id"), v(p, "district1_id"));
		return d1 == null ? "" : list(d1.children, "district2", "district2_id", "name");
	}

	private static String list(List<Entry> entries, String tag, String idTag, String nameTag) {
		Reply r = new Reply();
		for (Entry e : entries) r.open(tag).el(idTag, e.id).el(nameTag, e.name).close(tag);
		return r.toString();
	}

	private String getBank() {
		Reply r = new Reply();
		for (ShopData.Bank b : data.banks) {
			r.open("bank").el("bank_name", b.name).el("branch_name", b.branch).el("owner", b.owner)
					.el("acnumber", b.account).close("bank");
		}
		return r.toString();
	}

	// ---- customers ----

	private String login(Map<String, String> p) {
		Customer c = byEmail(v(p, "username"));
		boolean ok = false;
		if (c != null) {
			for (String key : keys) ok |= md5(key + c.password).equalsIgnoreCase(v(p, "password"));
		}
		Reply r = new Reply().open("customer");
		if (ok) {
			r.el("result", 1).el("message", "Welcome, " + c.firstname + " " + c.lastname)
					.el("secure_key", c.secureKey).el("id_customer", c.id);
		} else {
			r.el("result", 0).el("message", "Wrong e-mail or password").el("secure_key", "").el("id_customer", "");
		}
		return r.close("customer").toString();
	}

	private String logout(Map<String, String> p) {
		Customer c = customers.get(v(p, "id_customer"));
		return result("logout", c != null, c != null ? "You have logged out" : "Unknown customer");
	}

	private String forgotPassword(Map<String, String> p) {
		Customer c = byEmail(v(p, "email"));
		return result("forgot_passwd", c != null, c != null
				? "A password reminder has been sent to " + c.email : "This e-mail is not registered");
	}

	private String register(Map<String, String> p) {
		String email = v(p, "email").trim(), error = null;
		if (v(p, "firstname").isEmpty() || v(p, "lastname").isEmpty() || v(p, "passwod_prm").isEmpty()) {
			error = "Please fill in your name and password";
		} else if (!email.matches("[^@\\s]+@[^@\\s]+")) {
			error = "Please give a valid e-mail";
		} else if (byEmail(email) != null) {
			error = "This e-mail is already registered";
		}
		Reply r = new Reply().open("register_customer");
		if (error != null) return r.el("id_customer", "").el("message", error).close("register_customer").toString();
		Customer c = new Customer();
		c.id = String.valueOf(nextCustomer++);
		c.email = email;
		c.password = v(p, "passwod_prm");
		c.firstname = v(p, "firstname");
		c.lastname = v(p, "lastname");
		c.birthday = birthday(v(p, "birthday"));
		c.secureKey = randomHex();
		customers.put(c.id, c);
		c.addresses.add(address(c, String.valueOf(nextAddress++), p, null));
		return r.el("id_customer", c.id).el("message", "Registration complete, please log in")
				.close("register_customer").toString();
	}

	private String getProfile(Map<String, String> p) {
		Customer c = customer(p);
		if (c == null) return "";
		return new Reply().open("profile").el("firstname", c.firstname).el("lastname", c.lastname)
				.el("email", c.email).el("birthday", c.birthday).close("profile").toString();
	}

	private String profile(Map<String, String> p) {
		Customer c = customer(p);
		String oldPass = v(p, "old_password"), newPass = v(p, "new_password");
		if (c == null) return result("profile", false, "Please log in again");
		if (v(p, "firstname").isEmpty() || v(p, "lastname").isEmpty()) {
			return result("profile", false, "Please fill in your name");
		}
		if ((!newPass.isEmpty() || !oldPass.isEmpty()) && !oldPass.equals(c.password)) {
			return result("profile", false, "The current password is wrong");
		}
		c.firstname = v(p, "firstname");
		c.lastname = v(p, "lastname");
		if (!v(p, "birthday").isEmpty()) c.birthday = birthday(v(p, "birthday"));
		if (!newPass.isEmpty()) c.password = newPass;
		return result("profile", true, newPass.isEmpty() ? "Profile saved" : "Profile and password saved");
	}

	private String checkPoint(Map<String, String> p) {
		Customer c = customer(p);
		BigDecimal paid = BigDecimal.ZERO;
		if (c != null) for (Order o : ordersOf(c)) if (o.paid) paid = paid.add(o.total());
		BigDecimal points = paid.divide(new BigDecimal(data.setting("amount_per_point")), 0, RoundingMode.DOWN);
		return new Reply().open("point").el("result", points.toPlainString())
				.el("fullname", c == null ? "" : c.firstname + " " + c.lastname).close("point").toString();
	}

	// ---- addresses ----

	/** An address from the fields sent; a field not sent keeps its value in old (null for a new address). */
	private Map<String, String> address(Customer c, String id, Map<String, String> p, Map<String, String> old) {
		Map<String, String> a = new LinkedHashMap<>();
		for (String f : ADDRESS_FIELDS) a.put(f, has(p, f) ? v(p, f) : old == null ? "" : old.get(f));
		// register sends the district2 name as district2_id; the address screens as District2_name
		if (has(p, "district2_id")) a.put("district2_name", v(p, "district2_id"));
		if (has(p, "soi")) a.put("alley", v(p, "soi"));
		Entry province = ShopData.find(data.provinces, a.get("province_id"));
		Entry d1 = district1Of(a.get("province_id"), a.get("district1_id"));
		Entry d2 = d1 == null ? null : ShopData.find(d1.children, a.get("district2_name"));
		a.put("id_address", id);
		a.put("id_customer", c.id);
		if (d2 != null) a.put("district2_name", d2.name);
		a.put("district1_name", d1 == null ? "" : d1.name);
		a.put("province_name", province == null ? "" : province.name);
		a.put("country_name", data.setting("country_name"));
		a.put("id_country", data.setting("id_country"));
		a.put("latitude", number(a.get("latitude")));
		a.put("longitude", number(a.get("longitude")));
		return a;
	}

	private String getAddress(Map<String, String> p) {
		Customer c = customers.get(v(p, "id_customer"));
		Reply r = new Reply();
		if (c == null) return "";
		for (Map<String, String> a : c.addresses) {
			if (!v(p, "id_address").isEmpty() && !v(p, "id_address").equals(a.get("id_address"))) continue;
			r.open("address");
			for (String f : ADDRESS_FIELDS) r.el(f, a.get(f));
			r.close("address");
		}
		return r.toString();
	}

	private String newAddress(Map<String, String> p) {
		Customer c = customers.get(v(p, "id_customer"));
		if (c == null) return result("address", false, "Unknown customer");
		Map<String, String> a = address(c, String.valueOf(nextAddress++), p, null);
		c.addresses.add(a);
		return new Reply().open("address").el("result", 1).el("message", "Address saved")
				.el("id_address", a.get("id_address")).close("address").toString();
	}

	private String editAddress(Map<String, String> p) {
		Customer c = customers.get(v(p, "id_customer"));
		Map<String, String> old = c == null ? null : addressOf(c, v(p, "id_address"));
		if (old == null) return result("address", false, "This address is not yours");
		c.addresses.set(c.addresses.indexOf(old), address(c, old.get("id_address"), p, old));
		return result("address", true, "Address saved");
	}

	private String updateDelivery(Map<String, String> p) {
		Customer c = customer(p);
		Order o = c == null ? null : orderOf(c, v(p, "id_order"));
		if (o == null) return result("delivery", false, "This order is not yours");
		if (addressOf(c, v(p, "id_address_delivery")) == null) return result("delivery", false, "This address is not yours");
		o.addressId = v(p, "id_address_delivery");
		o.message = v(p, "message_key");
		return result("delivery", true, "Delivery address saved for order " + o.id);
	}

	// ---- orders ----

	private String cart(Map<String, String> p, boolean edit) {
		String tag = edit ? "edit_cart" : "new_cart";
		Customer c = customer(p);
		String type = v(p, "payment_type"), status = v(p, "payment_status");
		String error = null;
		Order o = null;
		List<Line> lines = new ArrayList<>();
		if (c == null) {
			error = "Please log in again";
		} else if (!type.matches("CR|TR|CA") || !status.matches("[01]")) {
			error = "Unknown payment type";
		} else {
			error = parseLines(v(p, "list_product"), lines);
		}
		if (error == null && edit) {
			o = orderOf(c, v(p, "id_order"));
			if (o == null || (!v(p, "id_cart").isEmpty() && !v(p, "id_cart").equals(o.cartId))) {
				error = "This order is not yours";
			} else if (o.paid) {
				error = "This order is already paid";
			}
		}
		Reply r = new Reply().open(tag);
		if (error != null) {
			return r.el("result", 0).el("message", error).el("id_cart", "").el("id_order", "").close(tag).toString();
		}
		if (!edit) {
			o = new Order();
			o.id = String.valueOf(nextOrder++);
			o.cartId = String.valueOf(nextCart++);
			o.customerId = c.id;
			o.imei = v(p, "IMEI");
			o.date = LocalDate.now();
			orders.add(o);
		}
		o.lines = lines;
		o.type = type;
		o.status = status;
		o.paid = "CA".equals(type) && "1".equals(status);
		return r.el("result", 1).el("message", (edit ? "Order " + o.id + " changed" : "Order " + o.id + " saved")
				+ ", total " + money(o.total())).el("id_cart", o.cartId).el("id_order", o.id).close(tag).toString();
	}

	/** Reads n:id_product:id_attribute:qty;... into lines; answers an error message, or null. */
	private String parseLines(String list, List<Line> lines) {
		for (String item : list.split(";")) {
			if (item.trim().isEmpty()) continue;
			String[] f = item.trim().split(":");
			if (f.length != 4 || !f[3].matches("\\d{1,6}")) return "Cannot read the order list";
			Size s = data.sizes.get(f[2]);
			int qty = Integer.parseInt(f[3]);
			if (s == null || !s.product.id.equals(f[1])) return "Unknown product " + f[1];
			if (qty < 1) return "Cannot read the order list";
			if (qty > s.stock) return s.product.name + " (" + s.label + ") is out of stock";
			lines.add(new Line(s, qty));
		}
		return lines.isEmpty() ? "The cart is empty" : null;
	}

	private String purchaseHistory(Map<String, String> p) {
		Customer c = customer(p);
		Reply r = new Reply();
		if (c == null) return "";
		boolean wantPaid = "1".equals(v(p, "payment_status"));
		LocalDate from = date(v(p, "start_date")), to = date(v(p, "end_date"));
		for (Order o : ordersOf(c)) {
			if (o.paid != wantPaid) continue;
			if ("1".equals(v(p, "search_type"))
					&& (from == null || to == null || o.date.isBefore(from) || o.date.isAfter(to))) continue;
			r.open("order").el("id_customer", c.id).el("payment_type", o.type).el("id_order", o.id)
					.el("price", money(o.total())).el("order_date", o.date).el("order_state", o.awaitingCheck())
					.close("order");
		}
		return r.toString();
	}

	private String getOrder(Map<String, String> p) {
		Customer c = customer(p);
		Order o = c == null ? null : orderOf(c, v(p, "id_order"));
		Reply r = new Reply();
		if (o == null) return "";
		for (Line l : o.lines) {
			r.open("product").el("id_product", l.size.product.id).el("name", l.size.product.name)
					.el("price", money(l.size.price)).el("product_quantity", l.qty).el("id_attribute", l.size.id)
					.el("size", l.size.label).el("stock", l.size.stock).el("vat", money(l.size.vat))
					.el("url_img", l.size.product.img).el("id_cart", o.cartId).el("id_order", o.id).close("product");
		}
		return r.toString();
	}

	private String tracking(Map<String, String> p) {
		Customer c = customer(p);
		Reply r = new Reply();
		if (c == null) return "";
		for (Order o : ordersOf(c)) {
			r.open("tracking").el("id_order", o.id).el("tracking_date", o.date).el("price", money(o.total()))
					.el("payment_type", o.type).el("id_order_state", o.state()).el("tracking_state", o.paid)
					.close("tracking");
		}
		return r.toString();
	}

	/** The billing stand-in: pays the order when the stand-in is set to pay. Answers whether it is paid. */
	synchronized boolean cardPayment(String idOrder) {
		Order o = null;
		for (Order each : orders) if (each.id.equals(idOrder)) o = each;
		if (o == null || !"CR".equals(o.type)) return false;
		if (cardPaying) o.paid = true;
		return o.paid;
	}

	// ---- helpers ----

	/** A parameter's value, "" when absent; a name sent in other letter case matches too. */
	static String v(Map<String, String> p, String name) {
		String value = p.get(name);
		if (value == null) {
			for (Map.Entry<String, String> e : p.entrySet()) if (e.getKey().equalsIgnoreCase(name)) value = e.getValue();
		}
		return value == null ? "" : value;
	}

	static boolean has(Map<String, String> p, String name) {
		for (String key : p.keySet()) if (key.equalsIgnoreCase(name)) return true;
		return false;
	}

	/** The customer named by id_customer, when a secure_key sent with it is that customer's. */
	private Customer customer(Map<String, String> p) {
		Customer c = customers.get(v(p, "id_customer"));
		if (c == null || (p.containsKey("secure_key") && !c.secureKey.equals(p.get("secure_key")))) return null;
		return c;
	}

	Customer byEmail(String email) {
		for (Customer c : customers.values()) if (c.email.equalsIgnoreCase(email.trim())) return c;
		return null;
	}

	private List<Order> ordersOf(Customer c) {
		List<Order> list = new ArrayList<>();
		for (Order o : orders) if (o.customerId.equals(c.id)) list.add(o);
		return list;
	}

	private Order orderOf(Customer c, String id) {
		for (Order o : ordersOf(c)) if (o.id.equals(id)) return o;
		return null;
	}

	private static Map<String, String> addressOf(Customer c, String id) {
		for (Map<String, String> a : c.addresses) if (a.get("id_address").equals(id)) return a;
		return null;
	}

	private Entry district1Of(String provinceId, String district1Id) {
		Entry province = ShopData.find(data.provinces, provinceId);
		return province == null ? null : ShopData.find(province.children, district1Id);
	}

	private static String result(String tag, boolean ok, String message) {
		return new Reply().open(tag).el("result", ok ? 1 : 0).el("message", message).close(tag).toString();
	}

	static String money(BigDecimal value) { return value.setScale(2, RoundingMode.HALF_UP).toPlainString(); }

	/** y-m-d (with or without leading zeros) as a date; null when it is not one. */
	static LocalDate date(String s) {
		String[] f = s.trim().split("-");
		try {
			return LocalDate.of(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]));
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static String birthday(String s) {
		LocalDate d = date(s);
		return d == null ? s : d.toString();
	}

	private static String number(String s) {
		try {
			return String.valueOf(Double.parseDouble(s));
		} catch (RuntimeException e) {
			return "0.0";
		}
	}

	private String randomHex() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		return hex(b);
	}

	static String md5(String s) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) sb.append(String.format("%02x", b));
		return sb.toString();
	}
}
