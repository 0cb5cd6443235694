// Part of the stand-in for the shop's web server, written for this project: the catalogue and
// the lookup lists, read from shop-data.xml (next to this file, on the test class path).
package shopstub;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** The shop's fixed data: settings, categories with products and sizes, lookup lists. */
final class ShopData {
	static final String FILE = "shop-data.xml";

	/** An id, a name and the entries under it (provinces, districts, projects, answers). */
	static final class Entry {
		final String id, name;
		final List<Entry> children = new ArrayList<>();
		Entry(String id, String name) { this.id = id; this.name = name; }
	}

	static final class Category {
		String id, parent, depth, name, nameE, img;
		final List<Product> products = new ArrayList<>();
	}

	static final class Product {
		String id, name, showSize, img;
		final List<String> lines = new ArrayList<>();
		final List<Size> sizes = new ArrayList<>();
	}

	static final class Size {
		String id, label;
		BigDecimal price, vat;
		int stock;
		Product product;
	}

	static final class Bank { String name, branch, owner, account; }

	final Map<String, String> settings = new LinkedHashMap<>();
	final List<String> slides = new ArrayList<>();
	final List<Category> categories = new ArrayList<>();
	final Map<String, Product> products = new LinkedHashMap<>();
	final Map<String, Size> sizes = new LinkedHashMap<>();
	final List<Bank> banks = new ArrayList<>();
	final List<Entry> provinces = new ArrayList<>();
	final List<Entry> projects = new ArrayList<>();
	final List<Entry> custKnown = new ArrayList<>();
	String privilegeTitle = "";
	final List<String> privilegeLines = new ArrayList<>();
	/** Paths (like /img/p/101.png) of every image URL the data names. */
	final List<String> imagePaths = new ArrayList<>();

	String setting(String name) {
		String v = settings.get(name);
		return v == null ? "" : v;
	}

	static Entry find(List<Entry> list, String id) {
		for (Entry e : list) if (e.id.equals(id)) return e;
		return null;
	}

	/** Reads the data file from the class path, or else from stubs/server/shopstub/ under the working folder. */
	static ShopData load() {
		try (InputStream in = open()) {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return new ShopData(f.newDocumentBuilder().parse(in).getDocumentElement());
		} catch (Exception e) {
			throw new IllegalStateException("cannot read " + FILE + ": " + e, e);
		}
	}

	private static InputStream open() throws Exception {
		InputStream in = ShopData.class.getResourceAsStream(FILE);
		if (in != null) return in;
		return new FileInputStream(new File("stubs/server/shopstub/" + FILE));
	}

	private ShopData(Element root) {
		Element s = child(root, "settings");
		for (int i = 0; i < s.getAttributes().getLength(); i++) {
			Node a = s.getAttributes().item(i);
			settings.put(a.getNodeName(), a.getNodeValue());
		}
		Element priv = child(root, "privilege");
		privilegeTitle = priv.getAttribute("title");
		for (Element p : children(priv, "p")) privilegeLines.add(p.getTextContent().trim());
		for (Element e : children(child(root, "slides"), "slide")) slides.add(image(e));
		for (Element c : children(child(root, "categories"), "category")) readCategory(c);
		for (Element b : children(child(root, "banks"), "bank")) {
			Bank bank = new Bank();
			bank.name = b.getAttribute("name");
			bank.branch = b.getAttribute("branch");
			bank.owner = b.getAttribute("owner");
			bank.account = b.getAttribute("account");
			banks.add(bank);
		}
		readEntries(child(root, "provinces"), provinces);
		readEntries(child(root, "projects"), projects);
		readEntries(child(root, "custknown"), custKnown);
	}

	private void readCategory(Element c) {
		Category cat = new Category();
		cat.id = c.getAttribute("id");
		cat.parent = c.getAttribute("parent");
		cat.depth = c.getAttribute("depth");
		cat.name = c.getAttribute("name");
		cat.nameE = c.getAttribute("name_e");
		cat.img = image(c);
		for (Element p : children(c, "product")) {
			Product prod = new Product();
			prod.id = p.getAttribute("id");
			prod.name = p.getAttribute("name");
			prod.showSize = p.getAttribute("show_size");
			prod.img = image(p);
			for (Element l : children(p, "line")) prod.lines.add(l.getTextContent().trim());
			for (Element z : children(p, "size")) {
				Size size = new Size();
				size.id = z.getAttribute("id");
				size.label = z.getAttribute("label");
				size.price = new BigDecimal(z.getAttribute("price"));
				size.vat = new BigDecimal(z.getAttribute("vat"));
				size.stock = Integer.parseInt(z.getAttribute("stock"));
				size.product = prod;
				prod.sizes.add(size);
				sizes.put(size.id, size);
			}
			cat.products.add(prod);
			products.put(prod.id, prod);
		}
		categories.add(cat);
	}

	/** Any element with id and name; its element children become its entries, and so on down. */
	private static void readEntries(Element parent, List<Entry> into) {
		for (Element e : children(parent, null)) {
			Entry entry = new Entry(e.getAttribute("id"), e.getAttribute("name"));
			readEntries(e, entry.children);
			into.add(entry);
		}
	}

	private String image(Element e) {
		String url = e.getAttribute("img");
		imagePaths.add(java.net.URI.create(url).getPath());
		return url;
	}

	private static Element child(Element parent, String name) {
		List<Element> l = children(parent, name);
		if (l.isEmpty()) throw new IllegalStateException("missing <" + name + ">");
		return l.get(0);
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (name == null || n.getNodeName().equals(name))) list.add((Element) n);
		}
		return list;
	}
}
