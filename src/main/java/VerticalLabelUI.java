import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicLabelUI;

/**
 * Paints a label's text turned a quarter turn: clockwise reads top to bottom, otherwise bottom to
 * top. The preferred size is turned too.
 */
public class VerticalLabelUI extends BasicLabelUI
{
  private boolean CLOCKWISE;

  public VerticalLabelUI(boolean clockwise)
  {
    CLOCKWISE = clockwise;
  }

  public Dimension getPreferredSize(JComponent c)
  {
    Dimension d = super.getPreferredSize(c);
    return new Dimension(d.height, d.width);
  }

  public void paint(Graphics g, JComponent c)
  {
    JLabel label = (JLabel) c;
    FontMetrics metrics = g.getFontMetrics(label.getFont());
    // The text is laid out in the turned box: the component's height is the line's length.
    Rectangle view = new Rectangle(0, 0, c.getHeight(), c.getWidth());
    Rectangle icon = new Rectangle();
    Rectangle text = new Rectangle();
    String clipped = layoutCL(label, metrics, label.getText(), null, view, icon, text);
    Graphics2D g2 = (Graphics2D) g.create();
    if (CLOCKWISE)
    {
      g2.rotate(Math.PI / 2);
      g2.translate(0, -c.getWidth());
    } else {
      g2.rotate(-Math.PI / 2);
      g2.translate(-c.getHeight(), 0);
    }
    g2.setFont(label.getFont());
    if (label.isEnabled())
      paintEnabledText(label, g2, clipped, text.x, text.y + metrics.getAscent());
    else
      paintDisabledText(label, g2, clipped, text.x, text.y + metrics.getAscent());
    g2.dispose();
  }
}
