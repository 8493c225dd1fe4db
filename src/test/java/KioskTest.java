/*
 * Checks what Kiosk.main left behind after KioskFixture started it: config, preferences, table
 * sizes, the connection label and the window. It also checks how Interaction reads and rewrites
 * the config.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;

import org.junit.Test;

public class KioskTest extends KioskFixture
{
  @Test
  public void StartFillsTablesAndConfig()
  {
    // The fixture wrote ID 0, but main's GetIDfromServer replaced it with 1, the first id
    // TicketServer hands out.
    assertEquals("1", Interaction.GetConfig("ID"));
    assertEquals("DEMO-KIOSK-KEY-0001", Kiosk.DATABASE_MARSHALL.GetPreference("IKEY"));
    assertEquals("2026", Kiosk.DATABASE_MARSHALL.GetPreference("YEAR"));
    assertEquals(4, Kiosk.DATABASE_MARSHALL.GetEvents("").size());
    assertEquals(2, Kiosk.DATABASE_MARSHALL.GetTaxes().size());
    assertEquals(3, Kiosk.DATABASE_MARSHALL.GetReasons().size());
    assertEquals(10, Kiosk.DATABASE_MARSHALL.GetCoupons().size());
    assertEquals("Connected", Kiosk.CONNECTION_LABEL.getText());
    boolean shown = false;
    for (Frame frame : Frame.getFrames())
      shown |= frame.isVisible() && frame.getTitle().equals("City Museum");
    assertTrue(shown);
  }

  @Test
  public void ConfigIsReadAndRewritten()
  {
    // Config names are found with the spaces trimmed and the case ignored; a missing name gives
    // null.
    assertEquals("STANDARD", Interaction.GetConfig(" paper_type "));
    assertEquals(null, Interaction.GetConfig("NO_SUCH_KEY"));
    // Rewriting sets only the ID line, so TITLE survives. Asking the server again gives back 1,
    // because TicketServer keeps one id per mac.
    Interaction.ReWriteConfigFile("42");
    assertEquals("42", Interaction.GetConfig("ID"));
    assertEquals("City Museum", Interaction.GetConfig("TITLE"));
    assertEquals("1", Interaction.GetIDfromServer());
    assertEquals("1", Interaction.GetConfig("ID"));
  }

  @Test
  public void ClosedTablesReadBackFromDisk()
  {
    Kiosk.DATABASE_MARSHALL.SetPreference("LAST_RREF", "777");
    // Closing the tables and opening them again with the same key reads them back from disk, so
    // LAST_RREF and the four events survive.
    Kiosk.DATABASE_MARSHALL.Close();
    Kiosk.DATABASE_MARSHALL = new DatabaseMarshall(Interaction.GetConfig("IKEY"));
    assertEquals("777", Kiosk.DATABASE_MARSHALL.GetPreference("LAST_RREF"));
    assertEquals(4, Kiosk.DATABASE_MARSHALL.GetEvents("").size());
  }
}
