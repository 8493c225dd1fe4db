/*
 * Checks Interaction's key check, login and logout against TicketServer, including the case where
 * the server is stopped and a supervisor login that opens a balance sheet window.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JScrollPane;

import org.junit.After;
import org.junit.Test;

public class InteractionTest extends KioskFixture
{
  @After
  public void Revalidate() throws Exception
  {
    // Puts back the key that TicketServer accepts and validates it again, so a test that ends with
    // an empty TOKEN does not pass that on to the next test.
    KioskFixture.SetConfig("IKEY", "DEMO-KIOSK-KEY-0001");
    assertTrue(Interaction.ValidateToken());
  }

  @Test
  public void KeyCheck() throws Exception
  {
    assertTrue(Interaction.ValidateToken());
    KioskFixture.SetConfig("IKEY", "STOLEN-KEY");
    assertFalse(Interaction.ValidateToken());
    // A refused key leaves TOKEN empty.
    assertEquals("", Interaction.TOKEN);
  }

  @Test
  public void ServerUnreachable() throws Exception
  {
    KioskFixture.SERVER.Stop();
    try
    {
      assertFalse(Interaction.ValidateToken());
      assertEquals("Not connected", Kiosk.CONNECTION_LABEL.getText());
      assertEquals("Error 51: failed credentials, RESTART pgm in order to try again.", Interaction.Login("carol", "tickets1"));
    }
    finally
    {
      // Restarts on the same port, taken from the "host:port" in EREG_HOST, so the config still
      // points at the server.
      KioskFixture.SERVER.Start(Integer.parseInt(Interaction.EREG_HOST.split(":")[1]), new File(BASE, "stubs/localhost.p12"));
    }
  }

  @Test
  public void LoginAndLogout()
  {
    // A wrong password empties TOKEN; a later successful login fills it again.
    assertEquals("Wrong key, login or password", Interaction.Login("carol", "guess"));
    assertEquals("", Interaction.TOKEN);
    assertEquals("Login Success", Interaction.Login("dana", "salt&pepper9"));
    assertEquals("Login Success", Interaction.Login("carol", "tickets1"));
    assertFalse(Interaction.TOKEN.isEmpty());
    assertEquals("Logged out", Interaction.Logout());
    assertEquals("", Interaction.TOKEN);
    // A second logout, made with TOKEN now empty, gives the transmission error.
    assertEquals("Transmission error 1.", Interaction.Logout());
  }

  @Test
  public void SupervisorGetsBalanceSheet()
  {
    assertEquals("Balance Sheet", Interaction.Login("sam", "ledger22"));
    JFrame sheet = null;
    // The balance sheet is taken to be the visible JFrame whose content pane is a JScrollPane; it
    // is disposed so it is not left open for later tests.
    for (Frame frame : Frame.getFrames())
      if (frame.isVisible() && frame instanceof JFrame && ((JFrame) frame).getContentPane() instanceof JScrollPane)
        sheet = (JFrame) frame;
    assertTrue(sheet != null);
    sheet.dispose();
  }
}
