/*
 * Exercises the app's network clients against the ShopServer stub, which answers image and form
 * requests and records each call's parameters. Every test builds an Events listener, starts one
 * request and then blocks on the callback queue, so the asserts read callback arguments by
 * position. SingleConnection is checked for raw bytes and coded errors, and WebServiceHandler for
 * the raw XML of a form POST. WebServiceClient and WebServiceHandler_ are compared with formReply,
 * which sends the same call through WebServiceHandler to get the expected text.
 */
package com.dalnonia.ad.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

import shopstub.ShopServer;

/** SingleConnection, WebServiceHandler, WebServiceClient and WebServiceHandler_. */
public class LibraryCallsTest {
	private static final String NAMESPACE = "http://www.store.example/";
	private static final String SOAP_ACTION = "http://www.store.example/mobile/android/";
	private static final String URL = "http://www.store.example/mobile/android/mobile_postservice.php";
	private static final String IMAGE = "http://www.shop.example/img/p/101.png";

	private ShopServer server;

	@Before
	public void shop() {
		server = ShopServer.start();
		server.reset();
	}

	@Test
	public void singleConnectionGetsAndPostsOnAWorkerThread() throws Exception {
		Events events = new Events();
		SingleConnection conn = new SingleConnection(events);
		String[] ref = {"slide"};
		conn.get("image", ref, IMAGE);
		Object[] got = events.next();
		assertEquals("onReceive", got[0]);
		// The callback must arrive on a thread other than the test's own, which is why Events
		// collects callbacks in a blocking queue.
		assertNotEquals(Thread.currentThread(), got[1]);
		assertEquals("image", got[2]);
		assertSame(ref, got[3]);
		byte[] png = (byte[]) got[4];
		// A PNG file begins with one byte followed by the ASCII letters PNG, so bytes 1 to 3 show
		// that the image arrived as unaltered bytes.
		assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));

		conn.post("list", null, URL, "call_function=product_list_v1&id_category=21".getBytes(StandardCharsets.UTF_8));
		got = events.next();
		assertEquals("onReceive", got[0]);
		assertEquals("list", got[2]);
		String xml = new String((byte[]) got[4], StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("<id_product>101</id_product>"));
		// The stub decodes the posted body, so id_category=21 in the bytes arrives as the
		// parameter value 21.
		assertEquals("21", server.lastCall("product_list_v1").params.get("id_category"));
	}

	@Test
	public void singleConnectionReportsANonOkAnswerAndAFailedConnectionByTheirCodes() throws Exception {
		Events events = new Events();
		SingleConnection conn = new SingleConnection(events);
		conn.get("missing", null, "http://www.shop.example/img/p/none.png");
		Object[] got = events.next();
		assertEquals("onError", got[0]);
		// A non-OK HTTP status is reported under ERROR_HTTP_RESPONSE_CODE_NOT_HTTP_OK, with the
		// status in the description: 404 for a missing image and 400 for an unknown call_function.
		assertEquals(SingleConnection.ERROR_HTTP_RESPONSE_CODE_NOT_HTTP_OK, got[4]);
		assertTrue((String) got[5], ((String) got[5]).contains("404"));
		conn.post("unknown", null, URL, "call_function=no_such_call".getBytes(StandardCharsets.UTF_8));
		got = events.next();
		assertEquals("onError", got[0]);
		assertEquals(SingleConnection.ERROR_HTTP_RESPONSE_CODE_NOT_HTTP_OK, got[4]);
		assertTrue((String) got[5], ((String) got[5]).contains("400"));

		// Nothing listens on a port just closed; 127.0.0.1 is taken out of the proxy for it.
		int port;
		// Binding port 0 lets the system choose a free port, and closing the socket at the end of
		// the try leaves that port unused. A connect there is refused, so both get and post must
		// answer ERROR_HTTP_CONNECTION_FAIL.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = socket.getLocalPort();
		}
		String closed = "http://127.0.0.1:" + port + "/mobile/android/mobile_postservice.php";
		System.setProperty("http.nonProxyHosts", "127.0.0.1");
		try {
			conn.get("down", null, closed);
			got = events.next();
			assertEquals("onError", got[0]);
			assertEquals(SingleConnection.ERROR_HTTP_CONNECTION_FAIL, got[4]);
			conn.post("down", null, closed, "call_function=version".getBytes(StandardCharsets.UTF_8));
			got = events.next();
			assertEquals("onError", got[0]);
			assertEquals(SingleConnection.ERROR_HTTP_CONNECTION_FAIL, got[4]);
		} finally {
			// System properties are JVM-wide, so ShopServer.start() is called again in finally
			// whether or not the asserts pass.
			ShopServer.start();
		}
		// Each request gives exactly one callback, so after the four requests above nothing more
		// arrives within half a second.
		assertNull(events.more());
	}

	@Test
	public void webServiceHandlerPostsTheFormAndHandsBackTheRawXml() throws Exception {
		Events events = new Events();
		// Thai text with a space and an ampersand: left unencoded, the & would split the form into
		// a second field. The stub's name parameter must equal this string after decoding.
		String name = "น้ำ ดื่ม&";
		// The handler sends values as given; the app URL-encodes those that need it.
		new WebServiceHandler(NAMESPACE, SOAP_ACTION, URL, events)
				.request("product_list_v1", null, props("id_category", "21", "name", URLEncoder.encode(name, "UTF-8")));
		Object[] got = events.next();
		assertEquals("onReceived", got[0]);
		assertEquals("product_list_v1", got[2]);
		String xml = (String) got[4];
		// WebServiceHandler hands back the whole response, XML declaration and SOAP body included,
		// without unwrapping it.
		assertTrue(xml, xml.startsWith("<?xml") && xml.contains("<soap:Body><product><id_product>101</id_product>"));
		assertEquals(name, server.lastCall("product_list_v1").params.get("name"));
	}

	@Test
	public void webServiceHandlerReportsAnErrorOnceWithoutAskingAgain() throws Exception {
		Events events = new Events();
		String[] ref = {"x"};
		new WebServiceHandler(NAMESPACE, SOAP_ACTION, URL, events).request("no_such_call", ref, props());
		Object[] got = events.next();
		assertEquals("onError", got[0]);
		assertSame(ref, got[3]);
		assertTrue((String) got[4], ((String) got[4]).startsWith("HTTP RESPONSE CODE : 400"));
		// The failure is reported once and the server sees one call, so a 400 answer does not
		// start a retry.
		assertNull(events.more());
		assertEquals(1, server.calls().size());
	}

	@Test
	public void webServiceClientUnwrapsTheSoapReturnToTheFormReply() throws Exception {
		Events events = new Events();
		new WebServiceClient(URL, events).request("product_list_v1", null, props("id_category", "21"));
		Object[] got = events.next();
		assertEquals("onReceived", got[0]);
		assertEquals("product_list_v1", got[2]);
		// WebServiceClient strips the SOAP envelope and return element, leaving exactly the text
		// that the same call gives as a form POST.
		assertEquals(formReply("product_list_v1", "id_category", "21"), got[4]);

		String id = server.addCustomer("tom@example.com", "secret")[0];
		// The profile call stores a first name containing &, < and >, and get_profile returns it
		// escaped as &amp;, &lt; and &gt;. The client must pass those entities through as they are
		// rather than decoding them again.
		formReply("profile", "id_customer", id, "firstname", URLEncoder.encode("Tom & <Jerry>", "UTF-8"), "lastname", "Cat");
		String profile = formReply("get_profile", "id_customer", id);
		assertTrue(profile, profile.contains("<firstname>Tom &amp; &lt;Jerry&gt;</firstname>"));
		new WebServiceClient(URL, events).request("get_profile", null, props("id_customer", id));
		assertEquals(profile, events.next()[4]);
	}

	@Test
	public void webServiceClientEscapesTheValuesItSends() throws Exception {
		Events events = new Events();
		// The value holds every XML special character plus an already escaped &amp;. The stub must
		// receive this exact string, so the client escapes each value once and the literal &amp;
		// survives.
		String odd = "a&b <c> \"d\" 'e' &amp;";
		new WebServiceClient(URL, events).request("forgot_passwd", null, props("email", odd));
		Object[] got = events.next();
		assertEquals("onReceived", got[0]);
		assertTrue((String) got[4], ((String) got[4]).contains("<forgot_passwd><result>0</result>"));
		assertEquals(odd, server.lastCall("forgot_passwd").params.get("email"));
	}

	@Test
	public void webServiceHandlerOverKsoapAnswersTheResponseString() throws Exception {
		Events events = new Events();
		// The same call made through WebServiceHandler_ must yield the same string as the form
		// reply.
		new WebServiceHandler_(NAMESPACE, SOAP_ACTION, URL, events).request("product_list_v1", null, props("id_category", "21"));
		Object[] got = events.next();
		assertEquals("onReceived", got[0]);
		assertEquals("product_list_v1", got[2]);
		assertEquals(formReply("product_list_v1", "id_category", "21"), got[4]);
	}

	/** The reply the server gives the same call as a form POST. */
	private static String formReply(String function, String... keyValues) throws Exception {
		Events events = new Events();
		// The reference text comes from WebServiceHandler, the plain form POST that the tests
		// above check directly.
		new WebServiceHandler(NAMESPACE, SOAP_ACTION, URL, events).request(function, null, props(keyValues));
		Object[] got = events.next();
		// The message prints the whole callback, so an onError reply shows its description when
		// the expected text cannot be built.
		assertEquals(Arrays.toString(got), "onReceived", got[0]);
		return (String) got[4];
	}

	private static Vector<String[]> props(String... keyValues) {
		Vector<String[]> props = new Vector<String[]>();
		// Arguments are read as key, value pairs; an odd count makes keyValues[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keyValues.length; i += 2) props.add(new String[] {keyValues[i], keyValues[i + 1]});
		return props;
	}

	/** Every listener's callbacks, each as {callback, thread, arguments...}, in the order they came. */
	private static final class Events implements SingleConnectionListener, WebServiceHandlerListener, WebServiceClientListener {
		/**
		 * Callbacks come on worker threads, and this thread-safe queue hands them over to the test
		 * thread.
		 */
		private final LinkedBlockingQueue<Object[]> queue = new LinkedBlockingQueue<Object[]>();

		private void add(Object... event) {
			// The calling thread is inserted at index 1. For example, add("onReceive", "image",
			// ref, data) becomes {"onReceive", thread, "image", ref, data}, which is why tests
			// read the name at index 2, the reference at 3 and the payload at 4.
			Object[] e = new Object[event.length + 1];
			e[0] = event[0];
			e[1] = Thread.currentThread();
			System.arraycopy(event, 1, e, 2, event.length - 1);
			queue.add(e);
		}

		/** The next callback, waited for up to 20 seconds. */
		Object[] next() throws InterruptedException {
			// poll returns null after 20 seconds, and the assert turns that into a clear failure
			// instead of a later NullPointerException.
			Object[] e = queue.poll(20, TimeUnit.SECONDS);
			assertNotNull("no callback came", e);
			return e;
		}

		/** A further callback within half a second, or null. */
		Object[] more() throws InterruptedException {
			return queue.poll(500, TimeUnit.MILLISECONDS);
		}

		@Override public void onReceive(String sessionId, String[] refValue, byte[] data) { add("onReceive", sessionId, refValue, data); }

		@Override public void onReceived(String methodName, String[] refValue, String xml) { add("onReceived", methodName, refValue, xml); }

		/**
		 * This overload carries a code, so the SingleConnection tests find the code at index 4 and
		 * the description at 5. The overload without a code puts its description at index 4.
		 */
		@Override public void onError(String sessionId, String[] refValue, int errCode, String description) {
			add("onError", sessionId, refValue, errCode, description);
		}

		@Override public void onError(String methodName, String[] refValue, String description) {
			add("onError", methodName, refValue, description);
		}
	}
}
