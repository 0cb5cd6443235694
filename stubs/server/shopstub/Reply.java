// Part of the stand-in for the shop's web server, written for this project: builds the XML that
// goes inside soap:Body, and the envelopes around it.
package shopstub;

/** A small XML writer: open(tag), el(tag, value), close(tag); text is escaped. */
final class Reply {
	private final StringBuilder sb = new StringBuilder();

	Reply open(String tag) { sb.append('<').append(tag).append('>'); return this; }

	Reply close(String tag) { sb.append("</").append(tag).append('>'); return this; }

	Reply el(String tag, Object value) {
		return open(tag).text(value == null ? "" : String.valueOf(value)).close(tag);
	}

	private Reply text(String s) { sb.append(escape(s)); return this; }

	@Override public String toString() { return sb.toString(); }

	static String escape(String s) {
		StringBuilder out = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	/** The reply of a form POST: body inside soap:Envelope/soap:Body. */
	static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ body + "</soap:Body></soap:Envelope>";
	}

	private static final String SOAP_OPEN = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
			+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
			+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><SOAP-ENV:Body>";
	private static final String SOAP_CLOSE = "</SOAP-ENV:Body></SOAP-ENV:Envelope>";

	/** The reply of a SOAP request: the form reply, escaped, as the method's string return value. */
	static String soapResponse(String method, String formReply) {
		return SOAP_OPEN + "<ns1:" + method + "Response xmlns:ns1=\"urn:shop\">"
				+ "<return xsi:type=\"xsd:string\">" + escape(formReply) + "</return>"
				+ "</ns1:" + method + "Response>" + SOAP_CLOSE;
	}

	static String soapFault(String message) {
		return SOAP_OPEN + "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode><faultstring>"
				+ escape(message) + "</faultstring></SOAP-ENV:Fault>" + SOAP_CLOSE;
	}
}
