/*
 * Prints receipts through PngPrinter for one card sale made before the tests, and judges each
 * printed page by its count of dark pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class ReceiptTest extends KioskFixture
{
  static long RREF;

  @BeforeClass
  public static void Sell()
  {
    // Two of event 101 and one of event 103 on a card; every test here prints this RREF.
    RREF = SaleTest.Sell("CREDITCARD", "4111111111111111", "1299", new String[]{"101", "103"}, new Integer[]{2, 1}).GetRREF();
  }

  @After
  public void StandardPaper() throws Exception
  {
    // DrawnPaperTypes changes PAPER_TYPE, so it is put back after each test.
    KioskFixture.SetConfig("PAPER_TYPE", "STANDARD");
  }

  /**
   * Prints the receipt and returns the pages written, counting the dark pixels of each.
   */
  static int[] Print(long rref, int copies) throws Exception
  {
    // The pages are the files that were not in PngPrinter.FOLDER before printing; before is null
    // while the folder does not exist yet.
    File[] before = PngPrinter.FOLDER.listFiles();
    new Receipt(rref, copies).print();
    Vector<File> pages = new Vector<File>(Arrays.asList(PngPrinter.FOLDER.listFiles()));
    pages.removeAll(Arrays.asList(before == null ? new File[0] : before));
    int[] ink = new int[pages.size()];
    for (int p = 0; p < ink.length; p++)
    {
      BufferedImage image = ImageIO.read(pages.get(p));
      // A pixel counts as ink when its low (blue) byte is under 128, which on black drawn over
      // white picks out the drawn pixels.
      for (int x = 0; x < image.getWidth(); x++)
        for (int y = 0; y < image.getHeight(); y++)
          ink[p] += (image.getRGB(x, y) & 0xff) < 128 ? 1 : 0;
    }
    return ink;
  }

  @Test
  public void StandardReceipt() throws Exception
  {
    int[] ink = Print(RREF, 2);
    assertEquals(2, ink.length);
    // Two copies give two pages with the same ink count.
    assertTrue(ink[0] > 1000 && ink[0] == ink[1]);
    // printer_log.txt is expected to list the printer's attributes as name=[...]=value.
    String log = new String(Files.readAllBytes(Paths.get("printer_log.txt")));
    assertTrue(log.contains("name=[printer-name]=PNG printer stand-in"));
    assertTrue(log.contains("name=[printer-is-accepting-jobs]=1"));
    assertTrue(log.contains("name=[queued-job-count]=0"));
  }

  @Test
  public void DrawnPaperTypes() throws Exception
  {
    // Each of these paper types gives one page for one copy.
    for (String paper : new String[]{"BOCA", "TICKETSTOCK", "THERMAL"})
    {
      KioskFixture.SetConfig("PAPER_TYPE", paper);
      int[] ink = Print(RREF, 1);
      assertEquals(paper, 1, ink.length);
      assertTrue(paper, ink[0] > 1000);
    }
  }

  @Test
  public void ReceiptWithRefund() throws Exception
  {
    String[] barcodes = SaleTest.Barcodes(RREF);
    // After the first ticket is refunded, the receipt still prints on one page.
    assertTrue(Interaction.Refund(new Vector<String>(Arrays.asList(barcodes[0])), "DUP").startsWith("Refunded"));
    int[] ink = Print(RREF, 1);
    assertEquals(1, ink.length);
  }
}
