import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * The start: checks the kiosk's key with the ticket server, fills the local tables and shows the
 * main window with the connection state and the ticket count.
 */
public class Kiosk
{
  public static DatabaseMarshall DATABASE_MARSHALL;
  /**
   * 0 is the kiosk, 1 the box office, from the config's MODE line.
   */
  static int MODE = 0;
  /**
   * The coupon the customer entered, "" until set.
   */
  static String COUPON = "";
  static JLabel CONNECTION_LABEL = new JLabel("Not connected");
  static JLabel TICKET_COUNT_LABEL = new JLabel("Tickets: ");

  static
  {
    System.loadLibrary("datastore");
  }

  public static void main(String[] args)
  {
    MODE = Integer.parseInt(Interaction.GetConfig("MODE"));
    Interaction.GetIDfromServer();
    if (!Interaction.ValidateToken())
    {
      System.out.println("The ticket server refused the kiosk key (IKEY) or could not be reached.");
      System.exit(1);
    }
    DATABASE_MARSHALL = new DatabaseMarshall(Interaction.GetConfig("IKEY"));
    SetTicketCount(DATABASE_MARSHALL.GetPreference("TICKET_COUNT"));

    JFrame window = new JFrame(Interaction.GetConfig("TITLE"));
    window.setLayout(new GridLayout(2, 1));
    window.add(CONNECTION_LABEL);
    window.add(TICKET_COUNT_LABEL);
    window.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    window.addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        DATABASE_MARSHALL.Close();
        System.exit(0);
      }
    });
    window.setSize(400, 120);
    window.setVisible(true);
  }

  public static void ShowConnect(boolean connected)
  {
    CONNECTION_LABEL.setText(connected ? "Connected" : "Not connected");
  }

  public static int GetMode()
  {
    return MODE;
  }

  public static String GetCoupon()
  {
    return COUPON;
  }

  public static void SetTicketCount(String count)
  {
    TICKET_COUNT_LABEL.setText("Tickets: " + count);
  }
}
