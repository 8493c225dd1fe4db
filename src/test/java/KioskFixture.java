import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;

/**
 * Starts the ticket server stand-in on a free port once for all tests, and Kiosk against it, in
 * the tests' working folder (target/work) with a copy of config.txt. Each test runs in kiosk mode
 * with no coupon unless it sets them.
 */
public class KioskFixture
{
  static TicketServer SERVER;
  static File BASE = new File(System.getProperty("basedir"));

  @BeforeClass
  public static synchronized void Start() throws Exception
  {
    if (SERVER != null)
      return;
    File[] data = new File("DAT").listFiles();
    for (int i = 0; data != null && i < data.length; i++)
      data[i].delete();
    SERVER = new TicketServer(new File(BASE, "stubs/ticket-data.txt"));
    int port = SERVER.Start(0, new File(BASE, "stubs/localhost.p12"));
    Files.copy(new File(BASE, "config.txt").toPath(), Paths.get("config.txt"), StandardCopyOption.REPLACE_EXISTING);
    Files.createDirectories(Paths.get("G"));
    Files.copy(new File(BASE, "G/logo.png").toPath(), Paths.get("G/logo.png"), StandardCopyOption.REPLACE_EXISTING);
    SetConfig("EREG_HOST", "localhost:" + port);
    SetConfig("ID", "0");
    Kiosk.main(new String[0]);
  }

  @After
  public void KioskMode()
  {
    Kiosk.MODE = 0;
    Kiosk.COUPON = "";
  }

  static void SetConfig(String name, String value) throws Exception
  {
    Path config = Paths.get("config.txt");
    List<String> lines = Files.readAllLines(config);
    for (int i = 0; i < lines.size(); i++)
      if (lines.get(i).matches(name + " *=.*"))
        lines.set(i, name + " = " + value);
    Files.write(config, lines);
  }
}
