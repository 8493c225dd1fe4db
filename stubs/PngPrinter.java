/*
 * Stand-in for a printer: the default print service, found through PrintServiceLookup
 * (META-INF/services/javax.print.PrintServiceLookup). Each printed page is drawn on a white image
 * of the page's size, at twice 72 dpi, and written as a PNG file in the folder PRINTED/.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.MultiDocPrintService;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintJobAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;
import javax.print.attribute.standard.PrinterName;
import javax.print.attribute.standard.QueuedJobCount;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

public class PngPrinter extends PrintServiceLookup implements PrintService
{
  static File FOLDER = new File("PRINTED");
  private static final int SCALE = 2;
  private static final DocFlavor[] FLAVORS = {DocFlavor.SERVICE_FORMATTED.PAGEABLE, DocFlavor.SERVICE_FORMATTED.PRINTABLE};

  public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes)
  {
    return flavor == null || isDocFlavorSupported(flavor) ? new PrintService[]{this} : new PrintService[0];
  }

  public PrintService[] getPrintServices()
  {
    return new PrintService[]{this};
  }

  public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes)
  {
    return new MultiDocPrintService[0];
  }

  public PrintService getDefaultPrintService()
  {
    return this;
  }

  public String getName()
  {
    return "PNG printer stand-in";
  }

  public PrintServiceAttributeSet getAttributes()
  {
    PrintServiceAttributeSet attributes = new HashPrintServiceAttributeSet();
    attributes.add(new PrinterName(getName(), null));
    attributes.add(PrinterIsAcceptingJobs.ACCEPTING_JOBS);
    attributes.add(new QueuedJobCount(0));
    return attributes;
  }

  public <T extends PrintServiceAttribute> T getAttribute(Class<T> category)
  {
    return category.cast(getAttributes().get(category));
  }

  public DocFlavor[] getSupportedDocFlavors()
  {
    return FLAVORS.clone();
  }

  public boolean isDocFlavorSupported(DocFlavor flavor)
  {
    return Arrays.asList(FLAVORS).contains(flavor);
  }

  public Class<?>[] getSupportedAttributeCategories()
  {
    return new Class<?>[0];
  }

  /**
   * No attribute category is supported here, whereas a platform print service lists the categories
   * it takes, such as Copies.
   */
  public boolean isAttributeCategorySupported(Class<? extends Attribute> category)
  {
    return false;
  }

  public Object getDefaultAttributeValue(Class<? extends Attribute> category)
  {
    return null;
  }

  public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor, AttributeSet attributes)
  {
    return null;
  }

  public boolean isAttributeValueSupported(Attribute attribute, DocFlavor flavor, AttributeSet attributes)
  {
    return false;
  }

  public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes)
  {
    return null;
  }

  public ServiceUIFactory getServiceUIFactory()
  {
    return null;
  }

  public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener)
  {
  }

  public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener)
  {
  }

  public DocPrintJob createPrintJob()
  {
    final PrintService service = this;
    return new DocPrintJob()
    {
      public PrintService getPrintService()
      {
        return service;
      }

      public PrintJobAttributeSet getAttributes()
      {
        return new HashPrintJobAttributeSet();
      }

      // Job listeners are never stored or called, so nobody hears of job events, unlike a platform
      // print job.
      public void addPrintJobListener(PrintJobListener listener)
      {
      }

      public void removePrintJobListener(PrintJobListener listener)
      {
      }

      public void addPrintJobAttributeListener(PrintJobAttributeListener listener, PrintJobAttributeSet attributes)
      {
      }

      public void removePrintJobAttributeListener(PrintJobAttributeListener listener)
      {
      }

      // The request attributes are ignored, so a Copies or media attribute changes nothing, unlike
      // a platform printer.
      public void print(Doc doc, PrintRequestAttributeSet attributes) throws PrintException
      {
        Print(doc);
      }
    };
  }

  /**
   * Draws the pages of a Pageable, or of a Printable on the default page format, until the last
   * page or NO_SUCH_PAGE.
   */
  private static void Print(Doc doc) throws PrintException
  {
    try
    {
      Object data = doc.getPrintData();
      Pageable pages = data instanceof Pageable ? (Pageable) data : null;
      FOLDER.mkdirs();
      String job = "receipt-" + System.currentTimeMillis();
      for (int i = 0; pages == null || pages.getNumberOfPages() == Pageable.UNKNOWN_NUMBER_OF_PAGES
                      || i < pages.getNumberOfPages(); i++)
      {
        PageFormat format = pages == null ? new PageFormat() : pages.getPageFormat(i);
        Printable painter = pages == null ? (Printable) data : pages.getPrintable(i);
        BufferedImage image = new BufferedImage((int) format.getWidth() * SCALE, (int) format.getHeight() * SCALE,
                                                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        g.scale(SCALE, SCALE);
        int result = painter.print(g, format, i);
        g.dispose();
        if (result == Printable.NO_SUCH_PAGE)
          break;
        ImageIO.write(image, "png", new File(FOLDER, job + "-page-" + (i + 1) + ".png"));
      }
    }
    catch(Exception e)
    {
      throw new PrintException(e);
    }
  }
}
