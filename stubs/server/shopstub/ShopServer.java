// A stand-in for the shop's web server, written for this project. It answers the app's
// call_function posts (and the same calls sent as SOAP), images, the privilege page and a
// card-payment (billing) stand-in, from shop-data.xml and its own state. The app reaches it
// through the JVM's http and https proxy settings; its URLs are not changed.
package shopstub;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.HttpUrl;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The shop's server, one per JVM: {@link #start()} starts it (an http proxy and an https proxy
 * with a CONNECT tunnel) and points the JVM's proxy settings and default SSL factory at it.
 */
public final class ShopServer {
	/** The hosts the app names; the https certificate covers them all. */
	public static final String[] HOSTS = {"www.store.example", "store.example", "www.shop.example", "shop.example",
			"www.storefront.example", "www.retailer.example", "www.shop-host.example"};
	static final String PAGES = "https://www.shop.example/mobile/android/payment/";

	/** One call received: its call_function (or SOAP method) name, its decoded parameters, and whether it came over https. */
	public static final class Call {
		public final String name;
		public final Map<String, String> params;
		public final boolean https;

		Call(String name, Map<String, String> params, boolean https) {
			this.name = name;
			this.params = Collections.unmodifiableMap(new LinkedHashMap<>(params));
			this.https = https;
		}

		@Override public String toString() { return name + params; }
	}

	/** A copy of one order as the server holds it. */
	public static final class OrderInfo {
		public final String id, cartId, customerId, type, status, total, date, addressId;
		/** Paid: cash sent as paid, or a card order the billing stand-in paid. */
		public final boolean paid;
		/** A transfer whose slip was sent, waiting for the shop's check. */
		public final boolean awaitingCheck;
		/** One "id_product:id_attribute:qty" a line. */
		public final List<String> lines = new ArrayList<>();

		OrderInfo(ShopLogic.Order o) {
			id = o.id; cartId = o.cartId; customerId = o.customerId; type = o.type; status = o.status;
			total = ShopLogic.money(o.total()); date = o.date.toString(); addressId = o.addressId;
			paid = o.paid; awaitingCheck = o.awaitingCheck();
			for (ShopLogic.Line l : o.lines) lines.add(l.size.product.id + ":" + l.size.id + ":" + l.qty);
		}

		@Override public String toString() {
			return "order " + id + " " + type + " status " + status + (paid ? " paid " : " unpaid ") + total + " " + lines;
		}
	}

	private static ShopServer instance;

	private final ShopLogic logic = new ShopLogic();
	private final List<Call> calls = Collections.synchronizedList(new ArrayList<>());
	private final Map<String, byte[]> images = Collections.synchronizedMap(new LinkedHashMap<>());
	private final Set<String> failing = Collections.synchronizedSet(new HashSet<>());
	private final MockWebServer http = new MockWebServer();
	private final MockWebServer https = new MockWebServer();
	private SSLSocketFactory clientSsl;

	private ShopServer() {}

	/** Starts the server once (later calls answer the same one) and points the JVM's proxies and SSL factory at it. */
	public static synchronized ShopServer start() {
		if (instance == null) {
			ShopServer s = new ShopServer();
			try {
				s.listen();
			} catch (IOException e) {
				throw new IllegalStateException("shop server did not start", e);
			}
			instance = s;
		}
		instance.useProxies();
		return instance;
	}

	private void listen() throws IOException {
		HeldCertificate.Builder cert = new HeldCertificate.Builder().commonName(HOSTS[0]);
		for (String h : HOSTS) cert.addSubjectAlternativeName(h);
		HeldCertificate held = cert.build();
		https.useHttps(new HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory());
		clientSsl = new HandshakeCertificates.Builder().addTrustedCertificate(held.certificate()).build().sslSocketFactory();
		http.setDispatcher(new Dispatcher() {
			@Override public MockResponse dispatch(RecordedRequest request) { return answer(request); }
		});
		https.setDispatcher(new TunnelDispatcher());
		InetAddress local = InetAddress.getByName("127.0.0.1");
		http.start(local, 0);
		https.start(local, 0);
	}

	private void useProxies() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(http.getPort()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(https.getPort()));
		System.setProperty("http.nonProxyHosts", "");
		HttpsURLConnection.setDefaultSSLSocketFactory(clientSsl);
	}

	/** Puts everything back to what the data file says: no customers or orders, no card paying, empty log, no failing calls. */
	public void reset() {
		logic.reset();
		images.clear();
		calls.clear();
		failing.clear();
	}

	/** Answers each later call of that name with HTTP 503, as a server that is down would (the calls are still logged). */
	public void fail(String name) {
		failing.add(name);
	}

	/** The version number the version call answers (the data file's until changed or reset). */
	public void setLatestVersion(String version) {
		synchronized (logic) { logic.latestVersion = version; }
	}

	/** The billing stand-in: true makes the card-payment page pay the order; false (the default) cancels. */
	public void setCardPaying(boolean paying) {
		synchronized (logic) { logic.cardPaying = paying; }
	}

	/**
	 * A customer for a test, registered as register_customer registers one (named Test Customer,
	 * born 1990-01-31, with a first address "Home" in Bangkok); answers {id_customer, secure_key}.
	 */
	public String[] addCustomer(String email, String password) {
		Map<String, String> p = new LinkedHashMap<>();
		String[][] fields = {{"email", email}, {"passwod_prm", password}, {"firstname", "Test"}, {"lastname", "Customer"},
				{"birthday", "1990-01-31"}, {"address1", "1 Main Road"}, {"province_id", "10"}, {"district1_id", "1007"},
				{"district2_id", "Lumphini"}, {"postcode", "10330"}, {"phone", "021234567"}, {"phone_mobile", "0812345678"},
				{"alias", "Home"}, {"latitude", "13.7367"}, {"longitude", "100.5432"}};
		for (String[] f : fields) p.put(f[0], f[1]);
		synchronized (logic) {
			logic.call("register_customer", p);
			ShopLogic.Customer c = logic.byEmail(email);
			return new String[] {c.id, c.secureKey};
		}
	}

	/** How many slides the data file gives slide_show. */
	public int slideCount() {
		synchronized (logic) { return logic.data.slides.size(); }
	}

	/** The calls received so far, oldest first. */
	public List<Call> calls() {
		synchronized (calls) { return new ArrayList<>(calls); }
	}

	/** The last call of that name, or null. */
	public Call lastCall(String name) {
		List<Call> list = calls();
		for (int i = list.size() - 1; i >= 0; i--) if (list.get(i).name.equals(name)) return list.get(i);
		return null;
	}

	/** Empties the log of calls. */
	public void clearCalls() { calls.clear(); }

	/** Copies of all orders, oldest first. */
	public List<OrderInfo> orders() {
		synchronized (logic) {
			List<OrderInfo> list = new ArrayList<>();
			for (ShopLogic.Order o : logic.orders) list.add(new OrderInfo(o));
			return list;
		}
	}

	/** The id of the customer registered with that e-mail, or null. */
	public String customerId(String email) {
		synchronized (logic) {
			ShopLogic.Customer c = logic.byEmail(email);
			return c == null ? null : c.id;
		}
	}

	/** Copies of a customer's addresses (the fields get_address answers), empty for an unknown customer. */
	public List<Map<String, String>> addresses(String idCustomer) {
		synchronized (logic) {
			List<Map<String, String>> list = new ArrayList<>();
			ShopLogic.Customer c = logic.customers.get(idCustomer);
			if (c != null) for (Map<String, String> a : c.addresses) list.add(new LinkedHashMap<>(a));
			return list;
		}
	}

	// ---- answering requests ----

	/**
	 * The https proxy's dispatcher. MockWebServer reads plain requests (the CONNECT) for as long as
	 * peek() says "in tunnel", then starts TLS. Each connection is served on one thread, so peek()
	 * says "in tunnel" until this thread has answered its CONNECT, and once after that it does not.
	 */
	private final class TunnelDispatcher extends Dispatcher {
		private final ThreadLocal<Boolean> connectAnswered = ThreadLocal.withInitial(() -> false);
		private final MockResponse tunnel = new MockResponse.Builder().inTunnel().build();

		@Override public MockResponse dispatch(RecordedRequest request) {
			if ("CONNECT".equals(request.getMethod())) connectAnswered.set(true);
			return answer(request);
		}

		@Override public MockResponse peek() {
			if (!connectAnswered.get()) return tunnel;
			connectAnswered.set(false);
			return super.peek();
		}
	}

	private MockResponse answer(RecordedRequest request) {
		try {
			if ("CONNECT".equals(request.getMethod())) return new MockResponse.Builder().inTunnel().build();
			HttpUrl url = request.getUrl();
			String path = url.encodedPath();
			if (path.endsWith("/mobile_postservice.php") && "POST".equals(request.getMethod())) return service(request);
			if (!"GET".equals(request.getMethod())) return text(405, "text/plain", "Method not allowed");
			ShopData data = logic.data;
			if (path.endsWith("/privilege.php")) return page(data.privilegeTitle, data.privilegeLines);
			if (path.endsWith("/payment/payment.php")) return billing(url.queryParameter("id_order"));
			if (path.endsWith("/payment/payment_success.php")) return page("Payment complete", List.of("Your order is paid."));
			if (path.endsWith("/payment/payment_cancel.php")) return page("Payment cancelled", List.of("Your order is not paid."));
			if (data.imagePaths.contains(path)) {
				return new MockResponse.Builder().code(200).setHeader("Content-Type", "image/png")
						.body(new Buffer().write(image(path))).build();
			}
			return text(404, "text/plain", "Not found: " + path);
		} catch (Exception e) {
			return text(500, "text/plain", "Server error: " + e);
		}
	}

	/** mobile_postservice.php: a form post (call_function=...) or a SOAP envelope. */
	private MockResponse service(RecordedRequest request) throws Exception {
		String body = request.getBody() == null ? "" : request.getBody().utf8();
		boolean soap = body.trim().startsWith("<");
		Map<String, String> params = new LinkedHashMap<>();
		String name = soap ? readSoap(body, params) : readForm(body, params);
		calls.add(new Call(name, params, request.getHandshake() != null));
		if (failing.contains(name)) return text(503, "text/plain", "Service unavailable");
		String reply = logic.call(name, params);
		if (reply == null) {
			String message = "Unknown call_function: " + name;
			return soap ? text(500, "text/xml; charset=utf-8", Reply.soapFault(message)) : text(400, "text/plain", message);
		}
		reply = Reply.envelope(reply);
		return text(200, "text/xml; charset=utf-8", soap ? Reply.soapResponse(name, reply) : reply);
	}

	private static String readForm(String body, Map<String, String> params) {
		String name = "";
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String key = decode(eq < 0 ? pair : pair.substring(0, eq));
			String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
			if (key.equals("call_function")) name = value;
			else params.put(key, value);
		}
		return name;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;   // a value sent raw with a stray '%'
		}
	}

	/** Envelope > Body > METHOD > params: answers METHOD's local name and fills params. */
	private static String readSoap(String body, Map<String, String> params) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Element envelope = f.newDocumentBuilder()
				.parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		Element method = firstChild(firstChild(envelope, "Body"), null);
		if (method == null) return "";
		for (Node n = method.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) params.put(localName(n), n.getTextContent());
		}
		return localName(method);
	}

	private static Element firstChild(Element parent, String localName) {
		if (parent == null) return null;
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (localName == null || localName.equals(localName(n)))) return (Element) n;
		}
		return null;
	}

	private static String localName(Node n) {
		return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
	}

	/** The billing stand-in: pays (when set to) and sends the browser to the success or cancel page. */
	private MockResponse billing(String idOrder) {
		boolean paid = logic.cardPayment(idOrder == null ? "" : idOrder);
		String page = PAGES + (paid ? "payment_success.php" : "payment_cancel.php") + "?id_order=" + idOrder;
		return new MockResponse.Builder().code(302).setHeader("Location", page)
				.setHeader("Content-Type", "text/plain").body("Redirect to " + page).build();
	}

	/** A small HTML page: a title and its paragraphs. */
	private static MockResponse page(String title, List<String> paragraphs) {
		StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>")
				.append(Reply.escape(title)).append("</title></head><body><h1>").append(Reply.escape(title)).append("</h1>");
		for (String p : paragraphs) html.append("<p>").append(Reply.escape(p)).append("</p>");
		return text(200, "text/html; charset=utf-8", html.append("</body></html>").toString());
	}

	private static MockResponse text(int code, String type, String body) {
		return new MockResponse.Builder().code(code).setHeader("Content-Type", type).body(body).build();
	}

	/** A 64x64 PNG of one colour, the colour taken from the path. */
	private byte[] image(String path) throws IOException {
		byte[] png = images.get(path);
		if (png != null) return png;
		int rgb = Color.HSBtoRGB((path.hashCode() & 0xffff) / 65536f, 0.5f, 0.9f);
		int[] pixels = new int[64 * 64];
		java.util.Arrays.fill(pixels, rgb);
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		img.setRGB(0, 0, 64, 64, pixels, 0, 64);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		png = out.toByteArray();
		images.put(path, png);
		return png;
	}
}
