/*
 * Client side of a kiosk ticketing app that talks to one HTTPS endpoint, plus helpers for a local
 * key=value config.txt. Each call sends a form-style POST whose "state" parameter picks the server
 * operation, and reads the reply as lines. A session token in TOKEN is set by ValidateToken or
 * Login. Most later calls send it and replace it with the first reply line, so each request
 * depends on the reply before it, and Logout clears it. Every request reports success or failure
 * through Kiosk.ShowConnect.
 */
import java.awt.Color;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.Vector;

import javax.net.ssl.SSLHandshakeException;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class Interaction 
{
	/**
	 * Read once, when the class initialises; if config.txt is missing or has no EREG_HOST key,
	 * GetConfig returns null and the built-in default host is used.
	 */
	static final String EREG_HOST = java.util.Objects.requireNonNullElse(GetConfig("EREG_HOST"), "tickets.example");
	static final String SERVER_DIR = "cgi-bin";
	static final String APP_NAME = "kiosk.dll";

	/**
	 * Returns all reply lines joined with no separator. On NoRouteToHostException it returns null.
	 * On other failures it returns whatever was read before the error, or "" if nothing was read.
	 */
	private static String Post(String message)
	{
		String resp = "";
		
		try
		{
			URL EregURL = new URL("https://" + EREG_HOST + "/" + SERVER_DIR + "/" + APP_NAME);
		
			//Set up a connection 
			URLConnection URLConn = EregURL.openConnection();
			// Only the connect phase is bounded here; reading the reply waits as long as the
			// connection's default read timeout allows.
			URLConn.setConnectTimeout(1500);				//1.5 seconds
			URLConn.setDoInput(true);
			// Enabling output makes the HTTP connection send the body written below as a POST.
			URLConn.setDoOutput(true);
			
			//Create a handler for the URLConnection's output stream.
            OutputStreamWriter out = new OutputStreamWriter(URLConn.getOutputStream());
            
            //send ...
            out.write(message, 0, message.length());
            out.flush();
            // The request body must be complete and the writer closed before getInputStream, which
            // sends the request and waits for the reply.
            out.close();
        
        	//Create a handle to read the URLConnection's input stream.
            BufferedReader in = new BufferedReader(new InputStreamReader(URLConn.getInputStream()));
    
            //Get the data returned ...
            String temp_buff = in.readLine(); while(temp_buff != null) { resp = resp + temp_buff; temp_buff = in.readLine(); }
            in.close();
            
            //A connection was made!
            Kiosk.ShowConnect(true);
		}
		catch(java.net.NoRouteToHostException nrtheex)
		{
			Kiosk.ShowConnect(false);
			System.out.println("No Route to Toronto Host");
			resp = null;
		}
		catch(java.net.UnknownHostException uheex)
		{
			Kiosk.ShowConnect(false);
			uheex.printStackTrace();
		}
		catch(java.net.SocketTimeoutException sex)
		{
			Kiosk.ShowConnect(false);
			sex.printStackTrace();
		}
		catch(javax.net.ssl.SSLHandshakeException ssles)
		{
			Kiosk.ShowConnect(false);
			ssles.printStackTrace();
		}
		catch(Exception ex)
		{
			Kiosk.ShowConnect(false);
			ex.printStackTrace();
		}
		
		return resp;
	}

	/**
	 * Sends message to the given URL and returns one element per reply line, with line terminators
	 * removed. Callers treat an empty vector as failure and check its size to tell reply shapes
	 * apart.
	 */
	private static Vector<String> VectorPost(String machine, String message)
	{
		Vector<String> data = new Vector<String>(0);
		
		try
		{
			URL EregURL = new URL(machine);
		
			//Set up a connection 
			URLConnection URLConn = EregURL.openConnection();
			URLConn.setConnectTimeout(1500);				//1.5 seconds
			URLConn.setDoInput(true);
			URLConn.setDoOutput(true);
			
			//Create a handler for the URLConnection's output stream.
            OutputStreamWriter out = new OutputStreamWriter(URLConn.getOutputStream());
        
            //send ...
            out.write(message, 0, message.length());
            out.flush();
            out.close();
        
            //Create a handle to read the URLConnection's input stream.
            BufferedReader in = new BufferedReader(new InputStreamReader(URLConn.getInputStream()));
    
            //Get the data returned ...
            String temp_buff = in.readLine(); 
            while(temp_buff != null) 
            { 
            	data.add(temp_buff);
              	temp_buff = in.readLine(); 
            }
            in.close();

            //A connection was made!
            Kiosk.ShowConnect(true);
		}
		catch(java.net.NoRouteToHostException nrtheex)
		{
			Kiosk.ShowConnect(false);
			System.out.println("No Route to Host");
			// Resetting to an empty vector drops any lines read before the error, so a partial
			// reply never reaches the callers.
			data = new Vector<String>(0);
		}
		catch(java.net.UnknownHostException uheex)
		{
			Kiosk.ShowConnect(false);
			uheex.printStackTrace();
			data = new Vector<String>(0);
		}
		catch(java.net.SocketTimeoutException sex)
		{
			Kiosk.ShowConnect(false);
			sex.printStackTrace();
			data = new Vector<String>(0);
		}
		catch(javax.net.ssl.SSLHandshakeException ssles)
		{
			Kiosk.ShowConnect(false);
			ssles.printStackTrace();
			data = new Vector<String>(0);
		}
		catch(Exception ex)
		{
			Kiosk.ShowConnect(false);
			ex.printStackTrace();
			data = new Vector<String>(0);
		}

		return data;
	}
	
	/**
	 * Session token; empty means no session. Calls that send it also overwrite it from their
	 * reply, so each one uses the value left by the previous reply.
	 */
	static String TOKEN = "";
	
	/**
	 * 
	 * @return true if token is validated, else return false.
	 */
	public static boolean ValidateToken()
	{
		// The version is sent without its leading "v", so "v2.76" becomes "2.76". A reply of
		// exactly two lines counts as valid, and only its first line, the token, is kept.
		Vector<String> resp = VectorPost("https://" + EREG_HOST + "/" + SERVER_DIR + "/" + APP_NAME, "state=VALIDATEKEY&KEY=" + GetConfig("IKEY") + "&version=" + "v2.76".substring(1));
		
		if(resp.size() == 2)
		{ 
			TOKEN = resp.get(0); 
			return true; 
		}
		else
		{
			TOKEN = "";
			return false; 
		}
		
	}
	
	public static String Login(String login, String password)
	{
		// The login and password are URL-encoded, while the cashbox and ticket-count preferences
		// are appended as stored.
		Vector<String> resp = VectorPost("https://" + EREG_HOST + "/" + SERVER_DIR + "/" + APP_NAME, "state=AUTHENTICATE&key=" + GetConfig("IKEY") + "&boxlogin=" + URLEncoder.encode(login, StandardCharsets.UTF_8) + "&boxpasswd=" + URLEncoder.encode(password, StandardCharsets.UTF_8) + "&version=" + "v2.76".substring(1) + "&cashbox=" + Kiosk.DATABASE_MARSHALL.GetPreference("CASHBOX") + "&ticketcount=" + Kiosk.DATABASE_MARSHALL.GetPreference("TICKET_COUNT"));
	
		String [] line = null;
		
		// A two-line reply is the token and then a tab-separated status line; "ok" means success,
		// and any other first field returns field 1 as the message. A status line with fewer than
		// two fields falls through to the error at the end.
		if(resp.size() == 2)
		{
			TOKEN = resp.get(0);
			line = resp.get(1).split("\t");
			if(line.length >= 2)
			{
				if(line[0].equals("ok")) 
					return "Login Success"; 
				else 
					return line[1];
			}
		}
		else if(resp.size() > 0)
		{
			//otherwise the server may have sent a balance sheet
			line = resp.get(0).split("\t");
				
			// A balance sheet comes as one line of at least 27 fields: field 1 is the title, field
			// 2 the date, and fields 3 to 26 form six rows of four. TOKEN is left unchanged on
			// this path.
			if(line.length >= 27)	//field count
			{
				Font font = new Font("Courier", Font.BOLD, 12);
			    JTextArea textArea = new JTextArea(20, 65);
			    textArea.setFont(font);
			    textArea.setForeground(Color.blue);
			    textArea.setText(line [1]); 			textArea.append("\n");
			    textArea.append("Date: ");	    		textArea.append(line [2]);
			    textArea.append("\n\n");

			    // k walks the fields in order; after the six fixed rows it is 27.
			    int k = 3;
			    for(int i = 0 ; i < 6 ; i++)
			    {
			    	textArea.append(line [k++]); 		textArea.append(":\t");
			    	textArea.append(line [k++]); 		textArea.append("\t - \t");
			    	textArea.append(line [k++]); 		textArea.append("\t = \t");
			    	textArea.append(line [k++]); 		textArea.append("\n");
			    	// Draws a rule between the fifth and the sixth row (i == 4).
			    	if(i == (6 - 2))					textArea.append("------------------------------------------------------------\n");
			    }
			    
			    textArea.append("\n\n");

			    // Field 27, if present, is the number of extra ticket-type rows; "done" or a
			    // missing field means none. Any other non-numeric text makes parseInt throw
			    // NumberFormatException, which is not caught here.
			    String s_num_tickettypes = (k < line.length ? line [k++] : "");
			    int n_num_tickettypes = 0;
			    
			    if(s_num_tickettypes.length() > 0)
			    {
			    	if(s_num_tickettypes.compareTo("done") == 0)
					    n_num_tickettypes = 0;
				    else
				    	n_num_tickettypes = Integer.parseInt(s_num_tickettypes);
			    }
			    	
			    // Each extra row uses four more fields, so a count of 2 reads fields 28 to 35.
			    for(int i = 0 ; i < n_num_tickettypes ; i++)
			    {
			    	textArea.append(line [k++]); 		textArea.append(":\t");
			    	textArea.append(line [k++]); 		textArea.append("\t - \t");
			    	textArea.append(line [k++]); 		textArea.append("\t = \t");
			    	textArea.append(line [k++]); 		textArea.append("\n");
			    	// Draws the rule before the last extra row; with a count of 1, i never equals
			    	// -1, so no rule is drawn.
			    	if(i == n_num_tickettypes - 2)			textArea.append("------------------------------------------------------------\n");
			    }
			    
		        textArea.setEditable(false);

			    JScrollPane scrollPane = new JScrollPane(textArea);
			    
			    // The window is disposed when closed and stays on top. Login returns at once
			    // without waiting for it.
			    JFrame balance_window  = new JFrame();
			    balance_window.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			    balance_window.setContentPane(scrollPane);
			    balance_window.pack();
			    balance_window.setAlwaysOnTop(true);
			    balance_window.show();

			    return "Balance Sheet";
			}
		}
		// Reached on an empty reply, an unexpected line count, a short status line or a balance
		// line with fewer than 27 fields.
		TOKEN = "";
		return "Error 51: failed credentials, RESTART pgm in order to try again.";
	}

	public static String Logout()
	{
		// Success is a reply of exactly one line, which is returned as the server's message; the
		// token is cleared in both branches.
		Vector<String> resp = VectorPost("https://" + EREG_HOST + "/" + SERVER_DIR + "/" + APP_NAME, "state=LOGOUT&token=" + TOKEN);
		
		if(resp.size() == 1)
		{
			  TOKEN = "";
			  return resp.get(0);
		}
		else
		{
			  TOKEN = "";
			  return "Transmission error 1.";
		}
	}
	
	
	/**
	 * The first line of the reply is the new token, every further line
	 * is one event with its fields separated by tabs.
	 */
	public static String [][] GetEvents()
	{
		Vector<String> data = VectorPost("https://" + EREG_HOST + "/" + SERVER_DIR + "/" + APP_NAME, "state=GETEVENTS&token=" + TOKEN);
		if(data.size() > 0)
		{
			TOKEN = data.get(0);
			// Each preallocated row is replaced by the array from split, so row lengths follow
			// each line's field count, not the table width. A reply holding only the token gives a
			// zero-length array, while an empty reply gives null.
			String [][] events = new String[data.size() - 1][DatabaseMarshall.EVENTS_TABLE_WIDTH];
			for(int i = 1; i < data.size() ; i++) events [i - 1] = data.get(i).split("\t");
			return events;
		}
		return null;
	}

	public static String[][] GetTaxes()
	{
		// Same reply layout and handling as GetEvents, one tax per line after the token.
		Vector<String> data = VectorPost("https://" + EREG_HOST + "/" + SERVER_DIR + "/" + APP_NAME, "state=GETTAXES&token=" + TOKEN);
		if(data.size() > 0)
		{
			  TOKEN = data.get(0);
			  String [][] taxes = new String [data.size() - 1][DatabaseMarshall.TAX_TABLE_WIDTH];
			  for(int i = 1; i < data.size(); i++) { taxes [i - 1] = data.get(i).split("\t"); }
			  return taxes;
		}
		else
			return null;
	}
	
	
	public static boolean CheckIn()
	{
		//Not implemented.
		return false;
	}
	
	/**
	 * 
	 * Get a reprint of the receipt based on the RREF number
	 * 
	 * @param RREF
	 * @return the server reply, starting with the new token, or null if it was empty.
	 * 
	 */
	public static Vector<String> GetReceipt(long RREF)
	{
		// The returned vector still holds the new token at index 0, ahead of the receipt lines.
		Vector<String> data = VectorPost("https://" + EREG_HOST + "/" + SERVER_DIR + "/" + APP_NAME, "state=RECEIPT&token=" + TOKEN + "&RREF=" + RREF);
		if(data.size() > 0)
		{
			  TOKEN = data.get(0);
			  return data;
		}
		else
			return null;
	}
	

	
/**
 * Makes up to two requests. The first is a "state=TEST" probe with no token, and the sale is
 * posted only if the probe returned at least one line. Returns null if the probe fails, the sale
 * reply is empty or it has no second line.
 */
public static Transaction MakeKioskSale(String tender, String surname, String given, String cardnum, String expiry, String email, String phone_area, String phone_num, Vector<String> eids, Vector<Integer> quantities)
	{
		int isTorontoServerAlive = 0;
		
		//  First check that the server responds.
		String post = "state=TEST";
		Vector<String> datac = VectorPost("https://" + EREG_HOST + "/" + SERVER_DIR + "/" + APP_NAME, post);
		if(datac.size() > 0) {
			isTorontoServerAlive = 1;
			System.out.println("Toronto is alive and listening ... ");
			// An empty given name is logged as a cash sale.
			if (given.trim().length() <= 0) 
				System.out.println("processing a ... Cash Person");
			else
				System.out.println("processing credit card for ... " + given.trim() + " "+ surname.trim());				
		}
		else
			System.out.println("Toronto server isn't responding ... " + given.trim() + " "+ surname.trim());

	
		//Now process the sale for Toronto.
		//Mode 0 is the kiosk, mode 1 the box office.
		String cashBoxName;
		// The coupon decides the cashbox: MEMBER sends MEMBER, and COMP and PASS both send COMP.
		// Otherwise mode 0 sends an empty cashbox and any other mode sends the CASHBOX preference.
		if(Kiosk.GetCoupon().equals("MEMBER"))
			cashBoxName = "MEMBER";
		else if(Kiosk.GetCoupon().equals("COMP"))
			cashBoxName = "COMP";
		else if(Kiosk.GetCoupon().equals("PASS"))
			cashBoxName = "COMP";
		else
			cashBoxName = (Kiosk.GetMode() == 0 ? "" : Kiosk.DATABASE_MARSHALL.GetPreference("CASHBOX"));
		// The ticket count follows the same mode 0 rule. The mode parameter is BOXOFFICE only for
		// mode 1 and KIOSK for every other mode.
		post = "state=MAKE_A_SALE&token=" + TOKEN + "&ID=" + GetConfig("ID") + "&tender=" + tender + "&cashbox=" + cashBoxName + "&ticketcount=" +  (Kiosk.GetMode() == 0 ? "" : Kiosk.DATABASE_MARSHALL.GetPreference("TICKET_COUNT")) + "&cardholderfirstname=" + URLEncoder.encode(given.trim(), StandardCharsets.UTF_8) + "&cardholderlastname=" + URLEncoder.encode(surname.trim(), StandardCharsets.UTF_8) + "&cardnumber=" + URLEncoder.encode(cardnum, StandardCharsets.UTF_8) + "&expirydate=" + URLEncoder.encode(expiry, StandardCharsets.UTF_8) + "&email=" + URLEncoder.encode(email, StandardCharsets.UTF_8) + "&phone_area=" + URLEncoder.encode(phone_area, StandardCharsets.UTF_8) + "&phone_num=" + URLEncoder.encode(phone_num, StandardCharsets.UTF_8) + "&mode=" + (Kiosk.GetMode() == 1 ? "BOXOFFICE" : "KIOSK");		
		
		
		// eids and quantities pair by index, so quantities needs at least as many elements as
		// eids. For example, eids ["12","40"] with quantities [2,1] append "&EID[12]=2&EID[40]=1".
		for(int i = 0 ; i < eids.size() ; i++) { post = post + "&EID[" + eids.get(i) + "]=" + quantities.get(i).intValue(); }
		
        if(isTorontoServerAlive == 1) {
			Vector<String> data = VectorPost("https://" + EREG_HOST + "/" + SERVER_DIR + "/" + APP_NAME, post);
			if(data.size() > 0)
			{
				  // The token is updated even when the reply has no second line and null is
				  // returned.
				  TOKEN = data.get(0);
				  if(data.size() >= 2)
				  {
					  //create a new transaction
					  Transaction trans = new Transaction(data.get(1), (tender == "CREDITCARD" ? given.trim() + " " + surname.trim() : "CASH"), (tender == "CREDITCARD" ? cardnum.substring(0,4) : ""), (tender == "CREDITCARD" ? cardnum.substring(12) : "" ));
					  
					  // The receipt reference is kept as a decimal string so a later reprint can
					  // find it.
					  Kiosk.DATABASE_MARSHALL.SetPreference("LAST_RREF", Long.toString(trans.GetRREF()));
					  return trans;
				  }
				  else
					  return null;
			}
        }
        return null;
	}

	public static Vector<String> GetHistory(String login, String rref, String barcode, String given, String surname, String tender, String first_4, String last_4)
	{
		// Only the login and the purchaser names are URL-encoded; the other filters are appended
		// as passed. The reply is returned with the token still at index 0.
		Vector<String> data = VectorPost("https://" + EREG_HOST + "/" + SERVER_DIR + "/" + APP_NAME, "state=HISTORY&token=" + TOKEN + "&login=" + URLEncoder.encode(login, StandardCharsets.UTF_8) + "&RREF=" + rref + "&barcode=" + barcode + "&purchaser_firstname=" + URLEncoder.encode(given, StandardCharsets.UTF_8) + "&purchaser_lastname=" + URLEncoder.encode(surname, StandardCharsets.UTF_8) + "&tender=" + tender + "&cardnumber_firstfour=" + first_4 + "&cardnumber_lastfour=" + last_4);
		if(data.size() > 0)
		{
			  TOKEN = data.get(0);
			  return data;
		}
		else
			return null;
	}
	
	public static Vector<String> GetReasonCodes()
	{
		Vector<String> data = VectorPost("https://" + EREG_HOST + "/" + SERVER_DIR + "/" + APP_NAME, "state=GET_REASONCODES&token=" + TOKEN);
		if(data.size() > 0)
		{
			  // Drops the token and the line after it, returning the remaining lines; a reply of
			  // one or two lines yields an empty vector.
			  TOKEN = data.get(0);
			  
			  //clean up data vector
			  data.remove(0);
			  if(data.size() > 0) data.remove(0);

			  return data;
		}
		else
			return null;	}

	public static String Refund(Vector<String> codes, String reason)
	{
		String code_str = "";
		// Joins the barcodes with "~", so ["A","B","C"] becomes "A~B~C", and an empty vector gives
		// "".
		for(int i = 0 ; i < codes.size() ; i++) { if(i != 0) code_str = code_str + "~"; code_str = code_str + codes.get(i); }
		
		Vector<String> data = VectorPost("https://" + EREG_HOST + "/" + SERVER_DIR + "/" + APP_NAME, "state=REFUND&token=" + TOKEN + "&barcodes=" + code_str + "&reasoncode=" + reason + "&cashbox=" + Kiosk.DATABASE_MARSHALL.GetPreference("CASHBOX"));
		if(data.size() > 0)
		{
			  TOKEN = data.get(0);
			  if(data.size() > 1)
			  {
				  // The second reply line is the refund result; a reply with only the token
				  // returns null.
				  return data.get(1);
			  }
			  else
				  return null;
		}
		else
			return null;
	}


	/**
	 * Looks up a key in config.txt, ignoring case and surrounding spaces. The first matching line
	 * wins, and its value is everything after the first '=', trimmed, so " ikey = abc=1 " looked
	 * up as "IKEY" gives "abc=1". Lines with no '=', or with '=' first, are skipped. A missing
	 * file, a read error or no match returns null.
	 */
	public static String GetConfig(String name)
    {
		name = name.trim().toUpperCase();
	    FileInputStream fileIn = null;
	    File config = new File("config.txt");
	    
	    try
	    {
	    	fileIn = new FileInputStream(config);

	    	Scanner scanner = new Scanner(fileIn);
	    	while(scanner.hasNext())
	    	{
	    		String line = scanner.nextLine();    		
		    	if(line.indexOf('=') > 0)
		    	{
		    		String cur_name = line.substring(0, line.indexOf('=')).trim().toUpperCase();
		    		
		    		if(name.equals(cur_name))
			    	{
		    			String value = line.substring(line.indexOf('=') + 1).trim();
		    			fileIn.close();
		    			return value;
			    	}		    		
		    	}
	    	}
		    fileIn.close();
		    
	    }catch(FileNotFoundException fnfe) {}
	      catch(IOException ioe) {}

	    return null;
    }
 
	
	/**
	 * Formats the hardware address of the interface bound to the local host address. Any lookup
	 * failure gives the literal "MAC unavailable", which GetIDfromServer then sends to the server
	 * as is.
	 */
	public static String GetClientMACAddr()
	 {
	  try
	  {
	       InetAddress ip = InetAddress.getLocalHost();
	      
	       NetworkInterface network = NetworkInterface.getByInetAddress(ip);
	      
	       byte[] mac = (network == null ? null : network.getHardwareAddress());
	       if (mac == null) return "MAC unavailable";
	      
	       StringBuilder sb = new StringBuilder();
	       for (int i = 0; i < mac.length; i++) {
	       // Formatter treats a negative byte as unsigned for %X, so 0xAB prints as "AB"; the
	       // bytes are joined by "-", as in "00-1A-2B-...".
	       sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));     
	       }
	      return sb.toString();
	  }
	  catch (UnknownHostException uhex) { uhex.printStackTrace(); }
	  catch (SocketException sex) { sex.printStackTrace(); }
	  
	  return "MAC unavailable";
    }
	
	/**
	 * Writer used only by ReWriteConfigFile, created and closed within each call.
	 */
	private static PrintWriter fileOut;

	
	/**
	 * Rewrites config.txt with every line whose key is ID, in any case, replaced by "ID = theID";
	 * if there is no such line, none is added. If the file cannot be opened or read, it returns
	 * before writing, leaving the file as it was.
	 */
	public static void ReWriteConfigFile(String theID)
	{
		//read the lines of config.txt and replace the ID line with this one: ID = {theID}
		String name = "ID";
		
		ArrayList<String> filelines = new ArrayList<String>();
		
		File config = new File("config.txt");
	    FileInputStream fileIn = null;

	    try
	    {
	    	fileIn = new FileInputStream(config);

	    	Scanner scanner = new Scanner(fileIn);
	    	while(scanner.hasNext())
	    	{
	    		String line = scanner.nextLine();    		
		    	if(line.indexOf('=') > 0)
		    	{
		    		String cur_name = line.substring(0, line.indexOf('=')).trim().toUpperCase();
		    		
		    		if(name.equals(cur_name))
			    	{
		    			line = "ID = "+theID;
			    	}		    		
		    	}
		    // Every line, matching or not, is kept in its original order so the rewrite changes
		    // only the ID lines.
		    filelines.add(line);
	    	}
	    	
		    fileIn.close();

	    }catch(FileNotFoundException fnfe) { return; }
	      catch(IOException ioe) { return; }
	    
		try {
			// FileWriter truncates config.txt before the saved lines are written back.
			fileOut = new PrintWriter(new BufferedWriter(new FileWriter("config.txt")));
			for(int i=0; i<filelines.size(); i++)
			{
				String line = filelines.get(i);
				fileOut.println(line);
			}
			fileOut.close();
		} catch (IOException e) {	}

		
	}
	
	public static String GetIDfromServer()
    {
		Vector<String> resp = VectorPost("https://" + EREG_HOST + "/" + SERVER_DIR + "/" + APP_NAME, "state=GETID&mac=" + GetClientMACAddr());
		// A reply of a single non-blank line is taken as the new ID; it is saved to config.txt and
		// returned untrimmed. Otherwise the ID already in config.txt is returned, which is null if
		// there is none.
		if(resp.size() == 1 && resp.get(0).trim().length() > 0)
		{
			//reWrite config file with new ID
			ReWriteConfigFile(resp.get(0));
			System.out.println("v2.76");
			System.out.print("v2.76");
			System.out.print(" GetIDfromServer: rewriting config.txt, "+ " ID = ");
			System.out.println(resp.get(0));
			return resp.get(0);
		}else{
			System.out.print("v2.76");
			System.out.print(" GetConfig: local get, " + " ID = ");
			System.out.println(GetConfig("ID"));
			return GetConfig("ID");
		}
    }

	/**
	 * Turns a 24-hour "HH:MM" string into 12-hour text. Any other length is returned unchanged,
	 * and non-digits in the hour or minute throw NumberFormatException. Examples: "17:05" gives
	 * "5:05 pm", "12:00" gives "12 pm", "00:30" gives "12:30 am" and "09:00" gives "9 am".
	 */
	static public String convertTime(String t){
		String hour;
		String mins;
		String ampm = "am";
		if(t.length() != 5) {       
		   return t;
		}
		hour = t.substring(0,2);       
		mins = t.substring(3,5);
		int h = Integer.parseInt(hour);
		if(h >= 12) {
			if(h > 12) h -= 12;
			ampm = "pm";
		}
		//midnight hour is shown as 12 am
		if(h == 0) h = 12;
		hour = String.valueOf(h);
		int m = Integer.parseInt(mins);
		if(m == 0) {
			return hour + " " + ampm;
		}
		// The minutes keep the input's two digits, while the hour loses any leading zero through
		// the int conversion.
		return hour + ":" + mins + " " + ampm;
	}
}
