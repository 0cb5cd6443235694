/*
 * Checks the cart rules that Agent keeps in static fields: how added orders merge into lines, the
 * order string and the totals with VAT. Each test fills the cart through addOrder and removeOrder
 * and reads the results back.
 */
package com.pririnia.ad.singhaonline;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cart rules in Agent that the cart, payment and order-editing screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class AgentCartTest {

	@Before
	public void emptyCart() {
		// Both fields are static, so without clearing them one test's cart would carry over into
		// the next.
		Agent.orderTable.removeAllElements();
		Agent.orderIndex.clear();
	}

	/** packets as the screens build them: {id_product, price, id_attribute, size, stock, vat} */
	private static OrderData order(String name, int qty, int sizeIndex, String[]... packets) {
		Vector<String[]> v = new Vector<String[]>();
		for (String[] p : packets) v.addElement(p);
		// The last argument is true only when more than one packet is given.
		return new OrderData(name, "http://www.shop.example/img/" + name + ".png", v, qty, sizeIndex, v.size() > 1);
	}

	private static final String[] SMALL = {"101", "500.00", "11", "Small", "40", "35.00"};
	private static final String[] LARGE = {"101", "100.00", "12", "Large", "40", "7.00"};
	private static final String[] OTHER = {"102", "45.50", "21", "-", "9", "3.19"};

	@Test
	public void sameOrderJoinsItsLineAndOtherSizesGetTheirOwn() {
		Agent.addOrder(order("tea", 2, 0, SMALL, LARGE));
		Agent.addOrder(order("tea", 3, 0, SMALL, LARGE));
		// sizeIndex picks the packet: index 1 selects LARGE with attribute 12, so this order opens
		// a second line. The first two orders join into one line with 2 + 3 = 5.
		Agent.addOrder(order("tea", 1, 1, SMALL, LARGE));

		assertEquals(2, Agent.orderTable.size());
		assertEquals(5, Agent.orderTable.elementAt(0).ordernum);
		assertEquals(1, Agent.orderTable.elementAt(1).ordernum);
		assertEquals("1:101:11:5;2:101:12:1;", Agent.getOrderString());
	}

	@Test
	public void orderStringListsLinesAndKeepsTheTotalsWithVat() {
		Agent.addOrder(order("tea", 2, 0, SMALL));
		Agent.addOrder(order("cake", 3, 0, OTHER));

		assertEquals("1:101:11:2;2:102:21:3;", Agent.getOrderString());
		// Worked numbers: tea 2 × 500.00 plus cake 3 × 45.50 gives 1,136.50. VAT is 2 × 35.00 + 3
		// × 3.19 = 79.57, and the total is 1,216.07.
		assertEquals("1,136.50", Agent.curSumNoTax);
		assertEquals("79.57", Agent.curTotalTax);
		assertEquals("1,216.07", Agent.curTotal);
		assertEquals("1,216.07", Agent.getTotalPrice(true));
		// Passing false drops the thousands separator.
		assertEquals("1216.07", Agent.getTotalPrice(false));
	}

	@Test
	public void removedLineIsGoneAndItsPacketStartsAFreshLine() {
		Agent.addOrder(order("tea", 2, 0, SMALL));
		Agent.addOrder(order("cake", 1, 0, OTHER));
		Agent.removeOrder(0);

		assertEquals("1:102:21:1;", Agent.getOrderString());
		// Only the cake remains: 45.50 + 3.19 = 48.69, and line numbering restarts at 1.
		assertEquals("48.69", Agent.getTotalPrice(false));

		Agent.addOrder(order("tea", 4, 0, SMALL));
		// The tea order opens a new line after the remaining one and is numbered 2.
		assertEquals("1:102:21:1;2:101:11:4;", Agent.getOrderString());
	}
}
