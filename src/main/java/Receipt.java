/*
 * Renders a receipt for a reference number, either as a Swing panel of absolutely placed labels or
 * by drawing straight onto a print Graphics, and sends it to a printer. The constructor and
 * print(Graphics, PageFormat, int) each fetch rows through Interaction.GetReceipt. Each discards
 * three leading rows, taking the purchaser name from the second, and lays out the rest according
 * to the PAGE_TYPE setting. print() sets orientation and paper from settings, hands this object to
 * a PrinterJob and logs printer state to printer_log.txt. The job then calls print(Graphics,
 * PageFormat, int) for page 0, 1 and so on until it returns NO_SUCH_PAGE, which happens once
 * COPIES pages exist.
 */
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.print.PrintService;
import javax.print.attribute.Attribute;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Serves both as the component painted for STANDARD and THERMAL pages and as the Printable given
 * to the job; BOCA, TICKETSTOCK, HENGSTLER and THERMAL pages have their text drawn directly onto
 * the Graphics instead.
 */
public class Receipt extends JPanel implements Printable {
    /**
     * Rows left after the three header rows are removed, each tab-separated; a second field of 0
     * marks a transaction summary row and any other number is an item quantity. Only the
     * constructor reads this field, because print(Graphics, PageFormat, int) fetches its own copy.
     */
    Vector<String> DATA;
    String fullname;
    /**
     * Pages 0 to COPIES-1 exist, so 0 or less prints nothing.
     */
    int COPIES = 0;
    /**
     * Kept so print(Graphics, PageFormat, int) can re-read the receipt and print the number as
     * text.
     */
    Long l_RREF;
	/**
	 * Currency format: 12.5 gives "$12.50" and -3 gives "-$3.00".
	 */
	private DecimalFormat df;

    /**
     * Builds the STANDARD layout once from the receipt for RREF; copies sets how many pages the
     * print job will produce.
     */
    public Receipt(long RREF, int copies) {
    	// A null layout manager, so every label keeps the exact bounds set on it below.
    	super( null );

        COPIES = copies;
        l_RREF=RREF;
		df=new DecimalFormat("$0.00");

		DATA=Interaction.GetReceipt(RREF);
        // The first row is dropped, the next gives the name in its first tab field and is removed
        // together with the row after it; a receipt with fewer than three rows makes one of these
        // calls throw.
        DATA.remove(0);
        String name=DATA.get(0).split("\t")[0];
			DATA.remove(0);
        DATA.remove(0);

			int   detail_rows  = 0;
			int   height       = 15;
		String[] line;

        String paper_type = Interaction.GetConfig("PAPER_TYPE");
        String s_x1 = Interaction.GetConfig("X1");
        // X1..Y2 must be whole numbers, because Integer.parseInt throws NumberFormatException on
        // text such as "10.5". They are read for every paper type but only BOCA uses them here.
        int x1 = Integer.parseInt(s_x1);
        String s_y1 = Interaction.GetConfig("Y1");
        int y1 = Integer.parseInt(s_y1);
        String s_x2 = Interaction.GetConfig("X2");
        int x2 = Integer.parseInt(s_x2);
        String s_y2 = Interaction.GetConfig("Y2");
        int y2 = Integer.parseInt(s_y2);

        // BOCA only gets panel bounds, and setBounds takes width and height, so X2 and Y2 are
        // sizes rather than corners; no labels are added because that paper is drawn in
        // print(Graphics, PageFormat, int).
        if (paper_type.compareTo("BOCA")==0) {
            setBounds(x1,y1,x2,y2);
        }
        // STANDARD builds a header with title, year and reference at the left and purchaser at the
        // right, then item and summary lines, a signature line near the bottom and the year in a
        // narrow box at the right edge.
        if (paper_type.compareTo("STANDARD")==0) {
            
            JLabel title=new JLabel(Interaction.GetConfig("TITLE")+" "+
                                    Interaction.GetConfig("YEAR")+": "+RREF,
                                    SwingConstants.LEFT);
            Font title_font=new Font("SansSerif",Font.BOLD,10);
            title.setFont(title_font);
            title.setBounds(5,0,180,20);
            add(title);

            JLabel purchaser=new JLabel(name,SwingConstants.RIGHT);
            Font purchaser_font=new Font("SansSerif",Font.BOLD,10);
            purchaser.setFont(purchaser_font);
            purchaser.setBounds(180,0,190,20);
            add(purchaser);
            
            JLabel signature=new JLabel("Signature: ____________________________________________",SwingConstants.LEFT);
            Font   signature_font=new Font("SansSerif",Font.BOLD,10);
            signature.setFont(signature_font);
            signature.setBounds(40,115,340,20);
            add(signature);

            JLabel account;
            JLabel date;

            JLabel quant;
            JLabel description;
            JLabel amount;

            // height is the baseline of the next line, starting at 15 and advancing 8 per row plus
            // 10 more after a summary row; detail_rows counts item rows since the previous summary
            // row.
            for(int i=0; i<DATA.size(); i++) {
                line=DATA.get(i).split("\t");
                // A summary row follows its transaction's items, and its date and account are
                // moved up into the left column beside them. With items at heights 15 and 23 and
                // the summary at 31, detail_rows is 2, so the date lands at 31-16=15 and the
                // account at 31-8=23. With no items the account sits 8 below the summary.
                if (Integer.parseInt(line[1])==0) {
                    date=new JLabel(line[0]);
                    date.setBorder(null);
                    Font date_font = new Font(null,Font.PLAIN,8);
                    date.setFont(date_font);
                    date.setBounds(5,height-detail_rows*8,100,12);
                    date.setOpaque(false);
                    add(date);
				
                    account=new JLabel(line[4]+"/"+line[3]);
                    account.setBorder(null);
                    Font account_font = new Font(null,Font.PLAIN,8);
                    account.setFont(account_font);
                    account.setBounds(5,height-(detail_rows-1)*8,100,12);
                    account.setOpaque(false);
                    add(account);
				
                    // A negative total marks a refund, and then the third field is appended in
                    // brackets.
                    description=new JLabel(line[5]+" "+line[7]+
                                           ((Double.parseDouble(line[6])>=0)?"":" ["+line[2]+"]"));
                    description.setBorder(null);
                    Font desc_font = new Font(null,Font.PLAIN,10);
                    description.setFont(desc_font);
                    description.setBounds(120,height,130,10);
                    description.setOpaque(false);
                    add(description);
				
                    JLabel tpaid=new JLabel((Double.parseDouble(line[6])>=0)?"Total Paid":"Refunded",SwingConstants.RIGHT);
                    tpaid.setBorder(null);
                    Font tpaid_font = new Font(null,Font.BOLD,10);
                    tpaid.setFont(tpaid_font);
                    tpaid.setBounds(250,height,70,10);
                    tpaid.setOpaque(false);
                    add(tpaid);

                    amount=new JLabel(df.format(Double.parseDouble(line[6])),SwingConstants.RIGHT);
                    amount.setBorder(null);
                    Font total_font = new Font(null,Font.BOLD,10);
                    amount.setFont(total_font);
                    amount.setBounds(320,height,50,10);
                    amount.setOpaque(false);
                    add(amount);

                    // Gives the summary line extra room before the next transaction's lines;
                    // detail_rows starts over for the next group.
                    height+=10;
                        
                    detail_rows=0;
                } else {
                    // Item row: quantity, description and price in the columns at x 80, 120 and
                    // 250.
                    detail_rows++;
				
                    quant=new JLabel(line[1],SwingConstants.RIGHT);
                    quant.setBorder(null);
                    Font quant_font = new Font(null,Font.PLAIN,10);
                    quant.setFont(quant_font);
                    quant.setBounds(80,height,30,10);
                    quant.setOpaque(false);
                    add(quant);
				
                    description=new JLabel(line[2]);
                    description.setBorder(null);
                    Font desc_font = new Font(null,Font.PLAIN,10);
                    description.setFont(desc_font);
                    description.setBounds(120,height,130,10);
                    description.setOpaque(false);
                    add(description);

                    amount=new JLabel(df.format(Double.parseDouble(line[3])),SwingConstants.RIGHT);
                    amount.setBorder(null);
                    Font amount_font = new Font(null,Font.PLAIN,10);
                    amount.setFont(amount_font);
                    amount.setBounds(250,height,70,10);
                    amount.setOpaque(false);
                    add(amount);

                }
                height+=8;
            }

            JLabel year_v = new JLabel( Kiosk.DATABASE_MARSHALL.GetPreference("YEAR"), SwingConstants.RIGHT );
            year_v.setUI(new VerticalLabelUI(false));
            Font year_v_font = new Font( null, Font.PLAIN, 12 );
            year_v.setFont( year_v_font );
            year_v.setBounds( 370, 10, 15, 50 );
            add(year_v);
				
            setBounds(0,0,394,131);
        }
    }
	
    @Override
    public int print(Graphics g, PageFormat pf, int page) throws PrinterException {
        // Page indices beyond COPIES-1 end the job, so COPIES of 2 yields pages 0 and 1. The
        // printing system may ask for the same page more than once, and each call redraws it from
        // scratch.
        if (page>COPIES-1) {return Printable.NO_SUCH_PAGE;}
		
        String paper_type = Interaction.GetConfig("PAPER_TYPE");
        // STANDARD paints the prebuilt panel shifted to the imageable origin and returns without
        // re-reading the receipt.
        if (paper_type.compareTo("STANDARD")==0) {
            Graphics2D g2d = (Graphics2D)g;
            g2d.translate(pf.getImageableX(), pf.getImageableY());
            printAll(g);
	    
            return Printable.PAGE_EXISTS;
        }
        // THERMAL paints the panel without that shift and then carries on, because the
        // HENGSTLER/THERMAL branch below also draws the receipt text.
        if (paper_type.compareTo("THERMAL")==0) {
            printAll(g);
        }
			
        // s_RREF is the reference shown in the drawn header; the HENGSTLER/THERMAL branch shortens
        // it to 10 characters.
        long RREF=l_RREF.longValue();
        String s_RREF=l_RREF.toString();
			
        df=new DecimalFormat("$0.00");

        // Rows are fetched again on every call and stripped of the same three header rows as in
        // the constructor; this local DATA hides the field.
        Vector<String> DATA=Interaction.GetReceipt(RREF);
        DATA.remove(0);
        String name=DATA.get(0).split("\t")[0];
        DATA.remove(0);
        DATA.remove(0);
			
			
        int   detail_rows  = 0;
        int   height       = 0;
		
        String[] line=new String[0];

        // The imageable area is split into quarter columns and eighth rows. With imageable X 10,
        // width 200, Y 20 and height 400: A=210, B=160, C=110, D=60, E=10, and R0..R8 run from 20
        // to 420 in steps of 50.
        if (paper_type.compareTo("BOCA")==0) {
            Double d_x1 = new Double(pf.getImageableX());
            Integer i_x1=d_x1.intValue();
            Double d_y1 = new Double(pf.getImageableY());
            Integer i_y1=d_y1.intValue();
            Double d_x2 = new Double(pf.getImageableWidth());
            Integer i_x2=d_x2.intValue();
            Double d_y2 = new Double(pf.getImageableHeight());
            Integer i_y2=d_y2.intValue();

            int A=i_x1+i_x2;
            int B=i_x1+3*(i_x2/4);
            int C=i_x1+2*(i_x2/4);
            int D=i_x1+1*(i_x2/4);
            int E=i_x1;
            int R0=i_y1;
            int R1=i_y1+1*(i_y2/8);
            int R2=i_y1+2*(i_y2/8);
            int R3=i_y1+3*(i_y2/8);
            int R4=i_y1+4*(i_y2/8);
            int R5=i_y1+5*(i_y2/8);
            int R6=i_y1+6*(i_y2/8);
            int R7=i_y1+7*(i_y2/8);
            int R8=i_y1+i_y2;

            // Writes the grid to standard output on every BOCA page.
            System.out.println("A: "+A);
            System.out.println("B: "+B);
            System.out.println("C: "+C);
            System.out.println("D: "+D);
            System.out.println("E: "+E);
            System.out.println("R0: "+R0);
            System.out.println("R1: "+R1);
            System.out.println("R2: "+R2);
            System.out.println("R3: "+R3);
            System.out.println("R4: "+R4);
            System.out.println("R5: "+R5);
            System.out.println("R6: "+R6);
            System.out.println("R7: "+R7);
            System.out.println("R8: "+R8);

            Graphics2D g2 = (Graphics2D) g;
			
            String title_str = Interaction.GetConfig("TITLE");
            int    title_row = R0 + 5;
            int    title_col = D - 20;
            int    rref_row  = R3 + 10;
            int    rref_col  = D - 20;
            int    name_row  = R6;
            int    name_col  = D - 20;
            String tax_line  = Interaction.GetConfig("TAX_ID_LINE");
            int    tax_row   = R0 + 5;
            int    tax_col   = D;
            String extra_line_top = Interaction.GetConfig("RECEIPT_PAGE_EXTRA_MESSAGE_TOP_LINE");
            int    extop_row = R0 + 5;
            int    extop_col = C;
            String extra_line_middle = Interaction.GetConfig("RECEIPT_PAGE_EXTRA_MESSAGE_MIDDLE_LINE");
            int    exmid_row = R0 + 5;
            int    exmid_col = C + 10;
            String extra_line_bottom = Interaction.GetConfig("RECEIPT_PAGE_EXTRA_MESSAGE_BOTTOM_LINE");
            int    exbot_row = R0 + 5;
            int    exbot_col = C + 20;
            String footer_line_top = Interaction.GetConfig("RECEIPT_PAGE_FOOTER_MESSAGE_TOP_LINE");
            int    footop_row = R0 + 5;
            int    footop_col = B + 10;
            String footer_line_bottom = Interaction.GetConfig("RECEIPT_PAGE_FOOTER_MESSAGE_BOTTOM_LINE");
            int    foobot_row = R0 + 5;
            int    foobot_col = B + 20;
			
            // Moves the origin to x A+E and turns the axes a quarter turn, so a point (x, y)
            // passed to drawString lands at device (A+E-y, x). Text therefore reads top to bottom,
            // R values place it along the paper, and with the grid above a y of D (60) lands at
            // device x 160.
            g2.translate(A+E,0);
            g2.rotate(Math.PI/2);
            g2.setFont(new Font("Serif", Font.BOLD, 14));
            // The three header strings share the fixed baseline 250 and are spread along the paper
            // by their R-based x values.
            g2.drawString(title_str,title_row,250);
            g2.drawString(s_RREF,rref_row+10,250);
            g2.drawString(name,name_row-120,250);

			height=0;
			detail_rows=0;
            String loginname="";

            g2.setFont(new Font("Serif", Font.PLAIN, 10));

            // Lines sit at y D+height+71, except the summary date at the fixed y 260.
            for(int i=0; i<DATA.size(); i++) {
                line=DATA.get(i).split("\t");
                if (Integer.parseInt(line[1])==0) {
                    g2.drawString(line[0],R0+5,260);  // date
                    // Padding with 17 spaces keeps substring(0,12) within bounds: "bob" becomes
                    // "bob" followed by nine spaces, and a longer name is cut to 12 characters.
                    loginname=line[3]+"                 ";
                    // A negative total appends the third field after a space.
                    g2.drawString(line[4]+"/"+loginname.substring(0,12)+((Double.parseDouble(line[6])>=0)?"":" "+line[2]),R0+5,D+(height)+71);
                    g2.drawString(line[5],R2+20,D+(height)+71);       // purchase date
                    g2.drawString(line[7],R2+60,D+(height)+71);       // total credits

                    g2.setFont(new Font("Serif", Font.BOLD, 10));
                    g2.drawString((Double.parseDouble(line[6])>=0)?"Total Paid":"Refunded",R6-125,D+(height)+71);
                    g2.drawString("$"+line[6],R7-155,D+(height)+71);     // total paid
                    g2.setFont(new Font("Serif", Font.PLAIN, 10));

                    // A summary row takes 25 units in all, 15 here plus 10 below, while an item
                    // row takes 10.
                    height+=15;

                    detail_rows=0;
                } else {
                    detail_rows++;

                    g2.drawString(line[1],R2-10,D+(height)+71);                             // quantity
                    g2.drawString(line[2],R2+20,D+(height)+71);                             // desc
                    g2.drawString(df.format(Double.parseDouble(line[3])),R6-74,D+(height)+71); // amount
				}
                height+=10;
            } 
				
            // Signature line at the fixed y 375, starting at the title's x.
            g2.drawString("SIGNATURE:    ___________________________________________",title_row,375);
        }

        // Uses the same grid as BOCA but frames the imageable area and places the header at its
        // computed row and column values.
        if (paper_type.compareTo("TICKETSTOCK")==0) {
            Double d_x1 = new Double(pf.getImageableX());
            Integer i_x1=d_x1.intValue();
            Double d_y1 = new Double(pf.getImageableY());
            Integer i_y1=d_y1.intValue();
            Double d_x2 = new Double(pf.getImageableWidth());
            Integer i_x2=d_x2.intValue();
            Double d_y2 = new Double(pf.getImageableHeight());
            Integer i_y2=d_y2.intValue();

            int A=i_x1+i_x2;
            int B=i_x1+3*(i_x2/4);
            int C=i_x1+2*(i_x2/4);
            int D=i_x1+1*(i_x2/4);
            int E=i_x1;
            int R0=i_y1;
            int R1=i_y1+1*(i_y2/8);
            int R2=i_y1+2*(i_y2/8);
            int R3=i_y1+3*(i_y2/8);
            int R4=i_y1+4*(i_y2/8);
            int R5=i_y1+5*(i_y2/8);
            int R6=i_y1+6*(i_y2/8);
            int R7=i_y1+7*(i_y2/8);
            int R8=i_y1+i_y2;

            Graphics2D g2 = (Graphics2D) g;
			
            String title_str = Interaction.GetConfig("TITLE");
            int    title_row = R0 + 5;
            int    title_col = D - 20;
            int    rref_row  = R3 + 10;
            int    rref_col  = D - 20;
            int    name_row  = R6;
            int    name_col  = D - 20;
            String tax_line  = Interaction.GetConfig("TAX_ID_LINE");
            int    tax_row   = R0 + 5;
            int    tax_col   = D;
            String extra_line_top = Interaction.GetConfig("RECEIPT_PAGE_EXTRA_MESSAGE_TOP_LINE");
            int    extop_row = R0 + 5;
            int    extop_col = C;
            String extra_line_middle = Interaction.GetConfig("RECEIPT_PAGE_EXTRA_MESSAGE_MIDDLE_LINE");
            int    exmid_row = R0 + 5;
            int    exmid_col = C + 10;
            String extra_line_bottom = Interaction.GetConfig("RECEIPT_PAGE_EXTRA_MESSAGE_BOTTOM_LINE");
            int    exbot_row = R0 + 5;
            int    exbot_col = C + 20;
            String footer_line_top = Interaction.GetConfig("RECEIPT_PAGE_FOOTER_MESSAGE_TOP_LINE");
            int    footop_row = R0 + 5;
            int    footop_col = B + 10;
            String footer_line_bottom = Interaction.GetConfig("RECEIPT_PAGE_FOOTER_MESSAGE_BOTTOM_LINE");
            int    foobot_row = R0 + 5;
            int    foobot_col = B + 20;

            // Drawn before the translate and rotate, so the frame is in page coordinates and
            // traces the imageable area itself.
            Rectangle2D outline = 
				new Rectangle2D.Double(d_x1.doubleValue(),
									   d_y1.doubleValue(),
									   d_x2.doubleValue(),
									   d_y2.doubleValue());
            
            g2.draw(outline);
			
            g2.translate(A+E,0);
            g2.rotate(Math.PI/2);
            g2.setFont(new Font("Serif", Font.BOLD, 14));
            // title_col, rref_col and name_col are all D-20, so the three header strings share one
            // line at different points along the paper.
            g2.drawString(title_str,title_row,title_col);
            g2.drawString(s_RREF,rref_row,rref_col);
            g2.drawString(name,name_row,name_col);
            	
			height=0;
			detail_rows=0;

            g2.setFont(new Font("Serif", Font.PLAIN, 10));

            for(int i=0; i<DATA.size(); i++) {
                line=DATA.get(i).split("\t");
                if (Integer.parseInt(line[1])==0) {
                    // Date and login lines move back beside the items they summarize, 9 units per
                    // item. With items at heights 0 and 10 and the summary at height 20, the date
                    // goes to D+2 and the login line to D+11.
                    g2.drawString(line[0],R0+5,D+(height-detail_rows*9));  // DATE
                    String loginname=line[3]+"                 ";
                    g2.drawString(line[4]+"/"+loginname.substring(0,12)+((Double.parseDouble(line[6])>=0)?"":" "+line[2]),R0+5,D+height-(detail_rows-1)*9); // loginname
                    g2.drawString(line[5],R3,D+height); // TRANSDATE
                    g2.drawString(line[7],R4-5,D+height); // total credits

                    g2.setFont(new Font("Serif", Font.BOLD, 10));
                    g2.drawString((Double.parseDouble(line[6])>=0)?"Total Paid":"Refunded",R6,D+height); // total paid
                    g2.drawString("$"+line[6],R7,D+height); // line[6] = total amount paid
                    g2.setFont(new Font("Serif", Font.PLAIN, 10));

                    height+=15;

                    detail_rows=0;
                } else {
                    detail_rows++;
                    g2.drawString(line[1],R2+28,D+height);                             // quantity
                    g2.drawString(line[2],R3,D+height);                             // desc
                    g2.drawString(df.format(Double.parseDouble(line[3])),R6,D+height); // amount
				}
                height+=10;
            } 
            // A y of A-10 maps to device x E+10, just inside the left edge of the imageable area,
            // starting one eighth along the paper.
            g2.drawString("SIGNATURE:    ___________________________________________",R1,A-10);
        } 

        // HENGSTLER and THERMAL share this layout. It adds a tax line per transaction and, for
        // short receipts, message lines and a logo.
        if (paper_type.compareTo("HENGSTLER")==0 || paper_type.compareTo("THERMAL")==0) {
            Double d_x1 = new Double(pf.getImageableX());
            Integer i_x1=d_x1.intValue();
            Double d_y1 = new Double(pf.getImageableY());
            Integer i_y1=d_y1.intValue();
            Double d_x2 = new Double(pf.getImageableWidth());
            Integer i_x2=d_x2.intValue();
            Double d_y2 = new Double(pf.getImageableHeight());
            Integer i_y2=d_y2.intValue();

            int A=i_x1+i_x2;
            int B=i_x1+3*(i_x2/4);
            int C=i_x1+2*(i_x2/4);
            int D=i_x1+1*(i_x2/4);
            int E=i_x1;
            int R0=i_y1;
            int R1=i_y1+1*(i_y2/8);
            int R2=i_y1+2*(i_y2/8);
            int R3=i_y1+3*(i_y2/8);
            int R4=i_y1+4*(i_y2/8);
            int R5=i_y1+5*(i_y2/8);
            int R6=i_y1+6*(i_y2/8);
            int R7=i_y1+7*(i_y2/8);
            int R8=i_y1+i_y2;

            Graphics2D g2 = (Graphics2D) g;
			
            String title_str = Interaction.GetConfig("TITLE");
            // Title is capped at 20 characters and the reference at 10 through resizeString.
            title_str = resizeString(title_str,20);
            int    title_row = R0 + 5;
            int    title_col = D - 20;
            int    rref_row  = R3 + 10;
            int    rref_col  = D - 20;
            s_RREF = resizeString(s_RREF,10);
            int    name_row  = R5;
            int    name_col  = D - 20;
            String tax_line  = Interaction.GetConfig("TAX_ID_LINE");
            int    tax_row   = R0 + 5;
            int    tax_col   = D;
            String extra_line_top = Interaction.GetConfig("RECEIPT_PAGE_EXTRA_MESSAGE_TOP_LINE");
            int    extop_row = R0 + 5;
            int    extop_col = C;
            String extra_line_middle = Interaction.GetConfig("RECEIPT_PAGE_EXTRA_MESSAGE_MIDDLE_LINE");
            int    exmid_row = R0 + 5;
            int    exmid_col = C + 10;
            String extra_line_bottom = Interaction.GetConfig("RECEIPT_PAGE_EXTRA_MESSAGE_BOTTOM_LINE");
            int    exbot_row = R0 + 5;
            int    exbot_col = C + 20;
            String footer_line_top = Interaction.GetConfig("RECEIPT_PAGE_FOOTER_MESSAGE_TOP_LINE");
            int    footop_row = R0 + 5;
            int    footop_col = B + 10;
            String footer_line_bottom = Interaction.GetConfig("RECEIPT_PAGE_FOOTER_MESSAGE_BOTTOM_LINE");
            int    foobot_row = R0 + 5;
            int    foobot_col = B + 20;

            Rectangle2D outline = 
				new Rectangle2D.Double(d_x1.doubleValue(),
									   d_y1.doubleValue(),
									   d_x2.doubleValue(),
									   d_y2.doubleValue());
            
            g2.draw(outline);
			
            g2.translate(A+E,0);
            g2.rotate(Math.PI/2);
            g2.setFont(new Font("Serif", Font.BOLD, 14));
            g2.drawString(title_str,title_row,title_col);
            g2.drawString(s_RREF,rref_row,rref_col);
            g2.drawString(name,name_row,name_col);

			height=0;
			detail_rows=0;

            g2.setFont(new Font("Serif", Font.PLAIN, 10));

            for(int i=0; i<DATA.size(); i++) {
                line=DATA.get(i).split("\t");
                if (Integer.parseInt(line[1])==0) {
                    g2.drawString(line[0],R0+5,D+(height-detail_rows*9));  // DATE
                    String loginname=line[3]+"                 ";
                    g2.drawString(line[4]+"/"+loginname.substring(0,12)+((Double.parseDouble(line[6])>=0)?"":" "+line[2]),R0+5,D+height-(detail_rows-1)*9); // loginname
                    g2.drawString(line[5],R3,D+height); // TRANSDATE

                    g2.setFont(new Font("Serif", Font.BOLD, 10));
                    g2.drawString((Double.parseDouble(line[6])>=0)?"Total Paid":"Refunded",R5,D+height); // total paid
                    g2.drawString("$"+line[6],R6,D+height); // line[6] = total transaction amount
                    g2.setFont(new Font("Serif", Font.PLAIN, 10));
                    // The tax line goes one 9-unit step above the date: with two items the date is
                    // at D+height-18 and the tax line at D+height-27.
                    g2.drawString(tax_line,tax_row,tax_col+height-(detail_rows+1)*9);

                    height+=15;

                    detail_rows=0;
                } else {
                    detail_rows++;
                    g2.drawString(line[1],R2+28,D+height);                             // quantity
                    g2.drawString(line[2],R3,D+height);                             // desc
                    g2.drawString(df.format(Double.parseDouble(line[3])),R5,D+height); // amount
				}
                height+=10;
            } 
            g2.setFont(new Font("Serif", Font.ITALIC, 9));
            // The thresholds count rows left after the header rows were removed. Up to 3 adds the
            // three message lines, up to 6 the two footer lines and up to 9 the logo, so 2 rows
            // get all of them and 8 rows only the logo.
            if (DATA.size()<=3) {
                // Message lines share x R0+5 and sit 10 units apart from y C; the footer lines do
                // the same from y B+10.
                g2.drawString(extra_line_top,extop_row,extop_col);
                g2.drawString(extra_line_middle,exmid_row,exmid_col);
                g2.drawString(extra_line_bottom,exbot_row,exbot_col);
            }
            if (DATA.size()<=6) {
                g2.drawString(footer_line_top,footop_row,footop_col);
                g2.drawString(footer_line_bottom,foobot_row,foobot_col);
            }
            if (DATA.size()<=9) {
                BufferedImage img = null;
                try {
                    // The logo is read from the G directory on every page; a failed read is
                    // ignored and img stays null.
                    img = ImageIO.read(new File("G/"+Interaction.GetConfig("RECEIPT_PAGE_LOGO_FILENAME")));
                }catch (IOException e) {}
                g2.drawImage(img,R5,B-30,null);
            }
        }
		
        // A paper type matched by no branch, such as DISPLAY_RECTANGLE, still reports a page, but
        // nothing is drawn on it.
        return Printable.PAGE_EXISTS;
    }

    /**
     * Sets up the page from settings and runs the job, appending printer state before and after to
     * printer_log.txt.
     */
    public void print() {
        PrinterJob job=PrinterJob.getPrinterJob();
			
        PageFormat format=new PageFormat();
			
        String paper_type = Interaction.GetConfig("PAPER_TYPE");

        // Only STANDARD is landscape; the other listed types are portrait, which is also what a
        // new PageFormat starts with.
        if (paper_type.compareTo("THERMAL")==0) {
            format.setOrientation(PageFormat.PORTRAIT);
        }
        if (paper_type.compareTo("DISPLAY_RECTANGLE")==0) {
            format.setOrientation(PageFormat.PORTRAIT);
        }
        if (paper_type.compareTo("HENGSTLER")==0) {
            format.setOrientation(PageFormat.PORTRAIT);
        }
        if (paper_type.compareTo("STANDARD")==0) {
            format.setOrientation(PageFormat.LANDSCAPE);
        }
        if (paper_type.compareTo("TICKETSTOCK")==0) {
            format.setOrientation(PageFormat.PORTRAIT);
        }

        Paper paper=new Paper();
        // PX, PY and X1..Y2 must be whole numbers, or Integer.parseInt throws NumberFormatException
        // before anything prints.
        String s_px = Interaction.GetConfig("PX");
        int px = Integer.parseInt(s_px);
        String s_py = Interaction.GetConfig("PY");
        int py = Integer.parseInt(s_py);
        String s_x1 = Interaction.GetConfig("X1");
        int x1 = Integer.parseInt(s_x1);
        String s_y1 = Interaction.GetConfig("Y1");
        int y1 = Integer.parseInt(s_y1);
        String s_x2 = Interaction.GetConfig("X2");
        int x2 = Integer.parseInt(s_x2);
        String s_y2 = Interaction.GetConfig("Y2");
        int y2 = Integer.parseInt(s_y2);

        // Paper.setImageableArea takes x, y, width and height, so X2 and Y2 give the size of the
        // printable area. A PX of 0 keeps the default size of a new Paper, and DISPLAY_RECTANGLE
        // never changes the size.
        if (paper_type.compareTo("THERMAL")==0) {
            if (px != 0) { paper.setSize(px,py); }

            paper.setImageableArea(x1,y1,x2,y2);
        } else if (paper_type.compareTo("DISPLAY_RECTANGLE")==0) {
            paper.setImageableArea(x1,y1,x2,y2);
        } else if (paper_type.compareTo("HENGSTLER")==0) {
            if (px != 0) { paper.setSize(px,py); }
            paper.setImageableArea(x1,y1,x2,y2);
        } else if (paper_type.compareTo("TICKETSTOCK")==0) {
            if (px != 0) { paper.setSize(px,py); }
            paper.setImageableArea(x1,y1,x2,y2);
        } else if (paper_type.compareTo("STANDARD")==0) {
            // A 131 by 394 area in portrait paper terms; with the landscape orientation set above,
            // the page format reports it as 394 wide by 131 tall, the size the STANDARD panel is
            // built at.
            paper.setImageableArea(5,5,131,394);
        }

        format.setPaper(paper);
        // The job will call print(Graphics, PageFormat, int) on this object with this format.
        job.setPrintable(this,format);

        // The log is opened for appending and closed by the try-with-resources. Any exception
        // inside, including one from opening the file, is caught at the end, printed and not
        // rethrown.
        try (PrintStream s=new PrintStream(new FileOutputStream("printer_log.txt",true))) {
            s.println("--------------------------");
            s.println("is cancelled="+job.isCancelled());
            PrintService serv = job.getPrintService();
            Attribute[] attributes = serv.getAttributes().toArray();

            // Only the printer name, whether it accepts jobs and its queued job count are written
            // out; any other attribute gets just its name prefix, with no line break.
            for (int i=0; i<attributes.length; i++) {

                s.print("name=["+attributes[i].getName()+"]=");

                if (attributes[i] instanceof javax.print.attribute.standard.PrinterName) {
                    s.println(((javax.print.attribute.standard.PrinterName)attributes[i]).getValue());
                }
                if (attributes[i] instanceof javax.print.attribute.standard.PrinterIsAcceptingJobs) {
                    s.println(((javax.print.attribute.standard.PrinterIsAcceptingJobs)attributes[i]).getValue());
                }
                if (attributes[i] instanceof javax.print.attribute.standard.QueuedJobCount) {
                    s.println(((javax.print.attribute.standard.QueuedJobCount)attributes[i]).getValue());
                }

            }

            String s_printdebug = Interaction.GetConfig("PRINTDEBUG");
            // A PRINTDEBUG of 1 opens the page setup dialog before printing. Any other whole
            // number skips the dialog, while non-numeric text throws here and lands in the outer
            // handler, so nothing prints.
            int printdebug = Integer.parseInt(s_printdebug);

            try {
                if (printdebug==1) { format=job.pageDialog(format); }

                // Runs the job, which requests pages from print(Graphics, PageFormat, int); a
                // PrinterException is printed and logging goes on.
                job.print();
            } catch (PrinterException e) {
                e.printStackTrace();
            }

            // Logs the same state after printing, to compare with the entries written before.
            s.println("is cancelled="+job.isCancelled());

            serv = job.getPrintService();
            attributes = serv.getAttributes().toArray();

            for (int i=0; i<attributes.length; i++) {

                s.print("name=["+attributes[i].getName()+"]=");

                if (attributes[i] instanceof javax.print.attribute.standard.PrinterName) {
                    s.println(((javax.print.attribute.standard.PrinterName)attributes[i]).getValue());
                }
                if (attributes[i] instanceof javax.print.attribute.standard.PrinterIsAcceptingJobs) {
                    s.println(((javax.print.attribute.standard.PrinterIsAcceptingJobs)attributes[i]).getValue());
                }
                if (attributes[i] instanceof javax.print.attribute.standard.QueuedJobCount) {
                    s.println(((javax.print.attribute.standard.QueuedJobCount)attributes[i]).getValue());
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
			
    }

    /**
     * Shortens a string longer than maxlength to its first maxlength-3 characters plus "...",
     * giving exactly maxlength characters: "ABCDEFGHIJKL" with maxlength 10 gives "ABCDEFG...". A
     * string at or under the limit comes back unchanged. With maxlength below 3, a longer string
     * makes substring throw, because end is negative.
     */
    public static String resizeString( String lable, int maxlength ) {
        int start = 0;
        int end = maxlength-3;
        String dots = "...";

        if ( lable.length() > maxlength ) {
            String newLable = lable.substring( start, end );
            newLable += dots;

        	return newLable;
        }
        return lable;
    }
}
