/*
 * Checks the local tables that Kiosk.main filled from TicketServer when KioskFixture started it.
 * The tests cover event lists by mode and coupon, single event fields, taxes, coupons and reasons,
 * preferences and the ticket countdown. Every test reads the shared Kiosk.DATABASE_MARSHALL, and
 * after each one the fixture puts MODE back to 0 and COUPON back to "".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class DatabaseMarshallTest extends KioskFixture
{

  /**
   * Joins fields 0 and 2 of each event, the EID and the price, as "EID=price" with single spaces;
   * an empty list gives "".
   */
  private static String Events(String coupon)
  {
    String ret = "";
    for (String[] event : Kiosk.DATABASE_MARSHALL.GetEvents(coupon))
      ret += event[0] + "=" + event[2] + " ";
    return ret.trim();
  }

  @Test
  public void EventsByModeAndCoupon()
  {
    // 102's codes are empty and DEFAULT: listed once
    assertEquals("101=25.00 102=12.50 104=60.00 105=18.00", Events(""));
    // In kiosk mode (MODE 0) the coupon changes nothing: "GALA" gives the same list as no coupon.
    assertEquals("101=25.00 102=12.50 104=60.00 105=18.00", Events("GALA"));
    // In box office mode a coupon is matched ignoring case and shows only its own events, some at
    // another price; an unknown coupon gives an empty list.
    Kiosk.MODE = 1;
    assertEquals("101=25.00 102=12.50 104=60.00 105=18.00", Events(""));
    assertEquals("103=80.00", Events("gala"));
    assertEquals("104=60.00", Events("Family"));
    assertEquals("101=10.00", Events("member"));
    // COMP and PASS both give event 101 at 0.00.
    assertEquals("101=0.00", Events("COMP"));
    assertEquals("101=0.00", Events("PASS"));
    assertEquals("", Events("NOSUCH"));
  }

  @Test
  public void EventFields()
  {
    DatabaseMarshall db = Kiosk.DATABASE_MARSHALL;
    assertEquals("Adult Admission", db.GetBoxName("101"));
    // An unknown EID gives null, as it does for the end date below.
    assertEquals(null, db.GetBoxName("999"));
    assertEquals("80.00", db.GetPrice("103"));
    // The second argument picks a tax slot: event 101 has GST in slot 0 and PST in slot 1, while
    // event 104 has an empty slot 0.
    assertEquals("GST", db.GetTax("101", 0));
    assertEquals("PST", db.GetTax("101", 1));
    assertEquals("", db.GetTax("104", 0));
    assertEquals("CHD", db.GetCode("102"));
    assertEquals("Sculpture Court", db.GetLocation("103"));
    // The expected start dates run month, day and year, then two spaces and a 12-hour time, with
    // minutes only when they are not zero: noon is "12 pm" and midnight is "12 am".
    assertEquals("Dec 20, 2026  12 pm", db.GetStartDate("101"));
    assertEquals("Dec 21, 2026  12 am", db.GetStartDate("102"));
    assertEquals("Dec 31, 2026  7:45 pm", db.GetStartDate("103"));
    assertEquals("Jan 05, 2027  9:05 am", db.GetStartDate("104"));
    assertEquals("Jan 01, 2027", db.GetEndDate("103"));
    assertEquals(null, db.GetEndDate("999"));
  }

  @Test
  public void TaxesCouponsReasons()
  {
    DatabaseMarshall db = Kiosk.DATABASE_MARSHALL;
    Vector<String[]> taxes = db.GetTaxes();
    assertEquals("[GST, GST, 5]", Arrays.toString(taxes.get(0)));
    assertEquals("[PST, PST, 8]", Arrays.toString(taxes.get(1)));
    // Ten coupons are expected: five empty entries, then the names in upper case and alphabetical
    // order.
    assertEquals("[, , , , , COMP, FAMILY, GALA, MEMBER, PASS]", db.GetCoupons().toString());
    // Each reason is expected as "CODE - text".
    assertEquals("[DUP - Duplicate sale, CXL - Event cancelled, CST - Customer request]", db.GetReasons().toString());
  }

  @Test
  public void Preferences()
  {
    DatabaseMarshall db = Kiosk.DATABASE_MARSHALL;
    // A default only sets a name that has no value yet, so the second call leaves "front";
    // SetPreference then overwrites it.
    db.SetDefaultPreference("PRINTER", "front");
    db.SetDefaultPreference("PRINTER", "back");
    assertEquals("front", db.GetPreference("PRINTER"));
    db.SetPreference("PRINTER", "back");
    assertEquals("back", db.GetPreference("PRINTER"));
    db.SetPreference("NEVER_DEFINED", "x");
    // A name that never got a default still reads "" after SetPreference.
    assertEquals("", db.GetPreference("NEVER_DEFINED"));
  }

  @Test
  public void DecrementTicketCount()
  {
    DatabaseMarshall db = Kiosk.DATABASE_MARSHALL;
    db.SetPreference("TICKET_COUNT", "150");
    // 150 - 3 = 147 is stored, returns false and is shown on Kiosk's ticket label.
    assertFalse(db.DecrementTicketCount(3));
    assertEquals("147", db.GetPreference("TICKET_COUNT"));
    assertEquals("Tickets: 147", Kiosk.TICKET_COUNT_LABEL.getText());
    db.SetPreference("TICKET_COUNT", "99");
    // Going from 99 to 98 returns true, unlike 150 to 147.
    assertTrue(db.DecrementTicketCount(1));
    assertEquals("98", db.GetPreference("TICKET_COUNT"));
    db.SetPreference("TICKET_COUNT", "many");
    // A count that is not a number stays as it is, and false is returned.
    assertFalse(db.DecrementTicketCount(1));
    assertEquals("many", db.GetPreference("TICKET_COUNT"));
  }
}
