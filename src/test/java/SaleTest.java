/*
 * Makes sales through Interaction.MakeKioskSale against TicketServer and checks what the server
 * recorded. It covers totals with tax, the cash box chosen by mode and coupon, refused sales,
 * history filters, refunds and receipt lines. Sell and Barcodes are also used by ReceiptTest, and
 * Recorded ties each Transaction to the server's last Sale.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class SaleTest extends KioskFixture
{
  /**
   * The buyer details are fixed; eids and quantities pair up by position.
   */
  static Transaction Sell(String tender, String card, String expiry, String[] eids, Integer[] quantities)
  {
    return Interaction.MakeKioskSale(tender, "Smith", "Ann", card, expiry, "ann+tickets@example.com", "416", "5550100",
                                     new Vector<String>(Arrays.asList(eids)), new Vector<Integer>(Arrays.asList(quantities)));
  }

  static TicketServer.Sale Recorded(Transaction trans)
  {
    // The sale just made must be the last one the server recorded, and its RREF must match both
    // the transaction and the LAST_RREF preference.
    TicketServer.Sale sale = KioskFixture.SERVER.SALES.lastElement();
    assertEquals(sale.RREF, trans.GetRREF());
    assertEquals("" + sale.RREF, Kiosk.DATABASE_MARSHALL.GetPreference("LAST_RREF"));
    return sale;
  }

  @Test
  public void CashAndCardSales()
  {
    TicketServer.Sale cash = Recorded(Sell("CASH", "", "", new String[]{"101", "102"}, new Integer[]{2, 1}));
    // Event 101 at 25.00 with GST and PST (5 + 8) gives round(25 × 113)/100 = 28.25 each, or 56.50
    // for two. Event 102 at 12.50 with GST alone gives round(1312.5)/100 = 13.13, so the total is
    // 69.63.
    assertEquals("69.63", String.format("%.2f", cash.ENTRIES.get(0).TOTAL));
    // In kiosk mode neither a cash box nor a ticket count goes with the sale.
    assertEquals("", cash.ENTRIES.get(0).CASHBOX);
    assertEquals("", cash.TICKET_COUNT);
    assertEquals("ann+tickets@example.com", cash.EMAIL);
    assertEquals(3, cash.TICKETS.size());

    // In box office mode the CASHBOX and TICKET_COUNT preferences are sent with the sale.
    Kiosk.MODE = 1;
    Kiosk.DATABASE_MARSHALL.SetPreference("CASHBOX", "BOX1");
    Kiosk.DATABASE_MARSHALL.SetPreference("TICKET_COUNT", "250");
    TicketServer.Sale card = Recorded(Sell("CREDITCARD", "4111111111111111", "1299", new String[]{"103"}, new Integer[]{1}));
    assertEquals("BOX1", card.ENTRIES.get(0).CASHBOX);
    assertEquals("250", card.TICKET_COUNT);
    assertEquals("4111111111111111", card.CARD);
    // Event 103 stays at 80.00, so it carries no tax.
    assertEquals("80.00", String.format("%.2f", card.ENTRIES.get(0).TOTAL));
  }

  @Test
  public void CouponDecidesCashBox()
  {
    Kiosk.MODE = 1;
    // The MEMBER coupon is sent as the cash box, and the server then charges 10.00 plus both
    // taxes: round(10 × 113)/100 = 11.30.
    Kiosk.COUPON = "MEMBER";
    TicketServer.Sale member = Recorded(Sell("CASH", "", "", new String[]{"101"}, new Integer[]{1}));
    assertEquals("MEMBER", member.ENTRIES.get(0).CASHBOX);
    assertEquals("11.30", String.format("%.2f", member.ENTRIES.get(0).TOTAL));
    // The PASS coupon is sent as cash box COMP, which prices the ticket at 0.
    Kiosk.COUPON = "PASS";
    TicketServer.Sale pass = Recorded(Sell("CASH", "", "", new String[]{"101"}, new Integer[]{1}));
    assertEquals("COMP", pass.ENTRIES.get(0).CASHBOX);
    assertEquals("0.00", String.format("%.2f", pass.ENTRIES.get(0).TOTAL));
  }

  @Test
  public void RefusedSales()
  {
    // Each refused sale returns null and records nothing: an unknown EID, a quantity of 0, a
    // 15-digit card and an expiry (MMYY) of 0120, which is in the past.
    int sales = KioskFixture.SERVER.SALES.size();
    assertEquals(null, Sell("CASH", "", "", new String[]{"101", "999"}, new Integer[]{1, 1}));
    assertEquals(null, Sell("CASH", "", "", new String[]{"101"}, new Integer[]{0}));
    assertEquals(null, Sell("CREDITCARD", "411111111111111", "1299", new String[]{"101"}, new Integer[]{1}));
    assertEquals(null, Sell("CREDITCARD", "4111111111111111", "0120", new String[]{"101"}, new Integer[]{1}));
    assertEquals(sales, KioskFixture.SERVER.SALES.size());
  }

  static String[] Barcodes(long rref)
  {
    // History for one RREF is a first line and then the sale. Field 6 lists the tickets as
    // barcode:EID:state joined by "~", and only the barcodes are kept.
    Vector<String> history = Interaction.GetHistory("", "" + rref, "", "", "", "", "", "");
    assertEquals(2, history.size());
    String[] tickets = history.get(1).split("\t")[6].split("~");
    for (int i = 0; i < tickets.length; i++)
      tickets[i] = tickets[i].split(":")[0];
    return tickets;
  }

  @Test
  public void HistoryFilters()
  {
    // Two of event 104 at 60.00 with 8 percent added: 64.80 each, 129.60 in all. The barcodes are
    // the RREF followed by 001, 002 and so on.
    long rref = Sell("CREDITCARD", "5500000000000004", "1299", new String[]{"104"}, new Integer[]{2}).GetRREF();
    Vector<String> byRref = Interaction.GetHistory("", "" + rref, "", "", "", "", "", "");
    // The first history line is the current token.
    assertEquals(Interaction.TOKEN, byRref.get(0));
    String[] line = byRref.get(1).split("\t");
    assertEquals(rref + " KIOSK Ann Smith CREDITCARD 129.60", String.join(" ", line[0], line[2], line[3], line[4], line[5]));
    assertEquals(rref + "001:104:SOLD~" + rref + "002:104:SOLD", line[6]);
    // Each filter finds the sale on its own: a barcode, first and last name ignoring case, tender,
    // card first and last four digits, and login.
    assertTrue(Interaction.GetHistory("", "", rref + "002", "", "", "", "", "").contains(byRref.get(1)));
    assertTrue(Interaction.GetHistory("", "", "", "ann", "smith", "CREDITCARD", "5500", "0004").contains(byRref.get(1)));
    assertTrue(Interaction.GetHistory("KIOSK", "", "", "", "", "", "", "").contains(byRref.get(1)));
    // A filter that matches nothing leaves only the first line.
    assertEquals(1, Interaction.GetHistory("", "", "", "", "", "", "", "0005").size());
    assertEquals(1, Interaction.GetHistory("nobody", "", "", "", "", "", "", "").size());
  }

  @Test
  public void RefundAndReceipt()
  {
    // Two of event 101 at 28.25 each and one of event 105 at 18.00 × 1.13 = 20.34. Refunding one
    // 101 and the 105 gives 28.25 + 20.34 = 48.59.
    long rref = Sell("CASH", "", "", new String[]{"101", "105"}, new Integer[]{2, 1}).GetRREF();
    String[] barcodes = Barcodes(rref);
    // The reason code is the part before " - " of the second reason, CXL.
    String reason = Kiosk.DATABASE_MARSHALL.GetReasons().get(1).split(" - ")[0];
    Vector<String> refund = new Vector<String>(Arrays.asList(barcodes[0], barcodes[2]));
    assertEquals("Refunded 2 ticket(s): 48.59", Interaction.Refund(refund, reason));
    // Refunding the same barcodes again, or refunding with an unknown reason code, gives an error.
    assertTrue(Interaction.Refund(refund, reason).startsWith("Error"));
    assertTrue(Interaction.Refund(new Vector<String>(Arrays.asList(barcodes[1])), "NOPE").startsWith("Error"));
    assertTrue(Interaction.GetHistory("", "" + rref, "", "", "", "", "", "").get(1).endsWith(
      rref + "001:101:REFUNDED~" + rref + "002:101:SOLD~" + rref + "003:105:REFUNDED"));

    Vector<String> receipt = Interaction.GetReceipt(rref);
    assertEquals(9, receipt.size());
    assertEquals("Ann Smith", receipt.get(1).split("\t")[0]);
    assertEquals("2 Adult Admission 56.50", String.join(" ", Arrays.copyOfRange(receipt.get(3).split("\t"), 1, 4)));
    assertEquals("1 Night Tour 20.34", String.join(" ", Arrays.copyOfRange(receipt.get(4).split("\t"), 1, 4)));
    // 56.50 + 20.34 = 76.84 for the sale's total row.
    assertEquals("0  KIOSK  76.84 CASH", Header(receipt.get(5)));
    assertEquals("1 Adult Admission -28.25", String.join(" ", Arrays.copyOfRange(receipt.get(6).split("\t"), 1, 4)));
    assertEquals("0 CXL KIOSK  -48.59 CASH", Header(receipt.get(8)));
    // An unknown RREF gives only the first line.
    assertEquals(1, Interaction.GetReceipt(1).size());
  }

  /**
   * Drops field 0, the date, and field 5, the full date and time, since both change from run to
   * run.
   */
  private static String Header(String row)
  {
    String[] f = row.split("\t");
    return String.join(" ", f[1], f[2], f[3], f[4], f[6], f[7]);
  }
}
