/*
 * Keeps the kiosk's local tables of preferences, reason codes, events, taxes and coupons in
 * native-backed files and refreshes most of them from the remote server when it is built. The
 * constructor creates the storage directories, then, for each table, calls register, define and
 * open in that order and stores the returned handle under the table's name. Every later accessor
 * looks its handle up by that name. Reasons, events and taxes are cleared and refilled on each
 * construction, and coupons are rebuilt from the events' promo column. Close closes and
 * unregisters every stored handle.
 */
import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;

public class DatabaseMarshall
{
  /**
   * Indexed by month number minus one, so a parsed month of 3 gives "Mar".
   */
  private String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
  /**
   * Table name to handle returned by register; only the constructor adds entries, so any other
   * name passed to the accessors or ClearTable has no handle.
   */
  private HashMap<String, Integer> REGISTRATION_NUMBERS;
  /**
   * Passed to every open, including the reopen in ClearTable, so all tables use one key.
   */
  public String KEY;
  private static File DATA_DIRECTORY = new File("DAT");
  private static File TICKETS_DIRECTORY = new File("TICKETS");

  public DatabaseMarshall(String key)
  {
    // Ensure this application's storage directories exist
    if (!DATA_DIRECTORY.isDirectory())
      DATA_DIRECTORY.mkdirs();
    if (!TICKETS_DIRECTORY.isDirectory())
      TICKETS_DIRECTORY.mkdirs();

    // Save the provided key
    KEY = key;

    // Instantiate the registration numbers hashmap
    REGISTRATION_NUMBERS = new HashMap<String, Integer>();

    String filename;

    // Register, define, and open the preferences table
    filename = DATA_DIRECTORY + "/PREFS";
    // A handle must be registered, defined and opened before any read or write against it.
    REGISTRATION_NUMBERS.put("PREFS", register(filename));
    // Only the first column is flagged as indexed, and it holds the name used by getRecord, getPos
    // and find.
    define(REGISTRATION_NUMBERS.get("PREFS"), new boolean[]{true, false},
	   new String[]{"KEY", "VAL"});
    open(REGISTRATION_NUMBERS.get("PREFS"), KEY, true);

    // Manually insert default preferences and preferences from remote server
    SetDefaultPreference("IKEY", "");
    SetPreference("IKEY", Interaction.GetConfig("IKEY"));
    SetDefaultPreference("YEAR", "");
    SetPreference("YEAR", Interaction.GetConfig("YEAR"));
    SetDefaultPreference("MONTH", "");
    SetPreference("MONTH", Interaction.GetConfig("MONTH"));
    // These three keys only get defaults, so any values already stored survive a restart instead
    // of being reset.
    SetDefaultPreference("TICKET_COUNT", "");
    SetDefaultPreference("CASHBOX", "");
    SetDefaultPreference("LAST_RREF", "");

    // Register, define, and open the reasons table
    filename = DATA_DIRECTORY + "/REASONS";
    REGISTRATION_NUMBERS.put("REASONS", register(filename));
    define(REGISTRATION_NUMBERS.get("REASONS"), new boolean[]{true, false},
	   new String[]{"CODE", "DESC"});
    open(REGISTRATION_NUMBERS.get("REASONS"), KEY, true);

    // Fetch the reasons from the remote server
    Vector<String> reasons = Interaction.GetReasonCodes();

    // Dump the table
    ClearTable("REASONS");

    // Insert the fetched records
    int reasons_reg = REGISTRATION_NUMBERS.get("REASONS");
    // A null result from the server leaves the freshly cleared table empty; each line is split on
    // tabs into CODE and DESC.
    for (int i = 0; reasons != null && i < reasons.size(); i++)
      write(reasons_reg, reasons.get(i).split("\t"));

    // Register, define, and open the events table
    filename = DATA_DIRECTORY + "/EVENTS";
    REGISTRATION_NUMBERS.put("EVENTS", register(filename));
    define(REGISTRATION_NUMBERS.get("EVENTS"),
	   // indexed, "EID", "NAME", "PRICE", "PROMO_CODE", "EMAXENROL", "EORDER",
	   new boolean[]{true, false, false, true, false, false,
			 // "ETAXID1", "ETAXID2", "ETAXID3", "ETAXID4", "ETAXID5",
			 false, false, false, false, false,
			 // "ESTARTTIME", "EENDTIME", "ECODE", "EENABLED", "ELOCATION"
			 false, false, false, false, false},
	   new String[]{"EID", "NAME", "PRICE", "PROMO_CODE", "EMAXENROL", "EORDER",
			"ETAXID1", "ETAXID2", "ETAXID3", "ETAXID4", "ETAXID5",
			"ESTARTTIME", "EENDTIME", "ECODE", "EENABLED", "ELOCATION"});
    open(REGISTRATION_NUMBERS.get("EVENTS"), KEY, true);

    // Fetch the events from the remote server
    String[][] events = Interaction.GetEvents();

    // Dump the table
    ClearTable("EVENTS");

    // Insert the fetched records
    int events_reg = REGISTRATION_NUMBERS.get("EVENTS");
    // Rows are written as received, so each should carry the 16 fields defined above in the same
    // order.
    for (int i = 0; events != null && i < events.length; i++)
      write(events_reg, events[i]);

    // Register, define, and open the taxes table
    filename = DATA_DIRECTORY + "/TAXES";
    REGISTRATION_NUMBERS.put("TAXES", register(filename));
    define(REGISTRATION_NUMBERS.get("TAXES"),
	   // indexed, "TAX_ID", "DISPLAY_NAME", "RATE"
	   new boolean[]{true, false, false},
	   new String[]{"TAX_ID", "DISPLAY_NAME", "RATE"});
    open(REGISTRATION_NUMBERS.get("TAXES"), KEY, true);

    // Fetch the taxes from the remote server
    String[][] taxes = Interaction.GetTaxes();

    // Dump the table
    ClearTable("TAXES");

    // Insert the fetched records
    int taxes_reg = REGISTRATION_NUMBERS.get("TAXES");
    for (int i = 0; taxes != null && i < taxes.length; i++)
      write(taxes_reg, taxes[i]);

    // Register, define, and open the coupons table
    filename = DATA_DIRECTORY + "/COUPONS";
    REGISTRATION_NUMBERS.put("COUPONS", register(filename));
    define(REGISTRATION_NUMBERS.get("COUPONS"),
	   // indexed, "COUPON"
	   new boolean[]{true},
	   new String[]{"COUPON"});
    open(REGISTRATION_NUMBERS.get("COUPONS"), KEY, true);

    // Coupons are fully derived from events, so the table is emptied and rebuilt on each
    // construction.
    ClearTable("COUPONS");

    // Store every event's promo codes, with DEFAULT stored as the empty code
    int coupons_reg = REGISTRATION_NUMBERS.get("COUPONS");
    for (int i = 0; events != null && i < events.length; i++)
    {
      // Column 3 holds "~"-separated promo codes; for example "DEFAULT~VIP" writes one record with
      // "" and one with "VIP". Codes shared by several events are written once per event.
      String[] coupons = events[i][3].split("~");
      for (int j = 0; j < coupons.length; j++)
        write(coupons_reg, new String[]{coupons[j].toUpperCase().equals("DEFAULT")
				    ? "" : coupons[j]});
    }
  }

  public void Close()
  {
    // Passing a zero-length array lets toArray allocate one of the right size.
    Integer[] ids = new Integer[0];
    ids = REGISTRATION_NUMBERS.values().toArray(ids);
    for (int i = 0; i < ids.length; i++)
    {
      // Each handle is closed before it is unregistered.
      close(ids[i]);
      unregister(ids[i]);
    }
  }

  public void SetPreference(String name, String val)
  {
    int reg = REGISTRATION_NUMBERS.get("PREFS");
    // The record's position is found by its name, then both fields are replaced with the name and
    // the new value.
    int pos = getPos(reg, name);
    updateRecord(reg, pos, new String[]{name, val});
  }

  public String GetPreference(String name)
  {
    int reg = REGISTRATION_NUMBERS.get("PREFS");
    String[] record = getRecord(reg, name);
    // A missing preference reads as an empty string rather than null.
    return record == null ? "" : record[1];
  }

  /**
   * Returns false without changing anything when the stored count does not parse, for example
   * while it still holds its empty default. Otherwise it stores count minus amount, pushes the new
   * value to the kiosk, and returns whether the count before decrementing was below 100. A count
   * of 100 and amount of 1 stores 99 but returns false.
   */
  public boolean DecrementTicketCount(int amount)
  {
    int num;
    try
    {
      num = Integer.parseInt(GetPreference("TICKET_COUNT"));
    }
    catch(Exception ex)
    {
      return false;
    }
    SetPreference("TICKET_COUNT", Integer.toString(num - amount));
    Kiosk.SetTicketCount(GetPreference("TICKET_COUNT"));
    return num < 100;
  }

  public void SetDefaultPreference(String name, String val)
  {
    int reg = REGISTRATION_NUMBERS.get("PREFS");
    String[] record;
    boolean[] like;
    // Searches by exact name, with the value field left empty as in the list methods'
    // match-everything search; a record is written only when no match is found.
    record = new String[]{name, ""};
    like = new boolean[]{false, false};
    int[] results = find(reg, like, record);
    record = new String[]{name, val};
    if (results.length <= 0)
    {
      write(reg, record);
    }
  }

  public void ClearTable(String table_name)
  {
    // The handle is closed, its data and index files are replaced with empty ones, then reopened
    // under the same handle and key, so callers keep using the same registration number.
    int reg = REGISTRATION_NUMBERS.get(table_name);
    close(reg);
    File fdat = new File(DATA_DIRECTORY + "/" + table_name + ".dat");
    File fidx = new File(DATA_DIRECTORY + "/" + table_name + ".idx");
    try
    {
      // Delete results are ignored, and createNewFile does nothing when a file still exists.
      fdat.delete();
      fidx.delete();
      fdat.createNewFile();
      fidx.createNewFile();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    open(reg, KEY, true);
  }

  public String GetBoxName(String eid)
  {
    int reg = REGISTRATION_NUMBERS.get("EVENTS");
    String[] rec = getRecord(reg, eid);
    return rec == null ? null : rec[1];
  }

  public String GetPrice(String eid)
  {
    int reg = REGISTRATION_NUMBERS.get("EVENTS");
    String[] rec = getRecord(reg, eid);
    return rec == null ? null : rec[2];
  }

  /**
   * Matches the sixteen columns defined for the events table in the constructor.
   */
  public static final int EVENTS_TABLE_WIDTH = 16;

  public String GetTax(String eid, int id)
  {
    int reg = REGISTRATION_NUMBERS.get("EVENTS");
    String[] rec = getRecord(reg, eid);
    // Tax columns start at index 6, so id 0 reads ETAXID1 and id 4 reads ETAXID5; other ids fall
    // outside those columns.
    return rec == null ? null : rec[6 + id];
  }

  public String GetCode(String eid)
  {
    int reg = REGISTRATION_NUMBERS.get("EVENTS");
    String[] rec = getRecord(reg, eid);
    // Index 13 is ECODE, just as 15 below is ELOCATION.
    return rec == null ? null : rec[13];
  }

  public String GetLocation(String eid)
  {
    int reg = REGISTRATION_NUMBERS.get("EVENTS");
    String[] rec = getRecord(reg, eid);
    return rec == null ? null : rec[15];
  }

  public String GetStartDate(String eid)
  {
    int reg = REGISTRATION_NUMBERS.get("EVENTS");
    String[] rec = getRecord(reg, eid);
    if (rec != null)
    {
      // The timestamp is read by position: year at 0 to 4, month at 5 to 7, day at 8 to 10 and
      // time at 11 to 16. Only the month parse is guarded, so the other substrings need at least
      // 16 characters.
      String d = rec[11];
      int m = 0;
      try
      {
        m = Integer.parseInt(d.substring(5, 7)) - 1;
      }
      catch(Exception e)
      {
        System.err.println("Start date is broken.");
        // An unparseable month shows as "Jan" instead of failing.
        m = 0;
      }
      return MONTHS[m] + " " + d.substring(8, 10) + ", " + d.substring(0, 4) + "  "
             + Interaction.convertTime(d.substring(11, 16));
    }
    return null;
  }

  public String GetEndDate(String eid)
  {
    int reg = REGISTRATION_NUMBERS.get("EVENTS");
    String[] rec = getRecord(reg, eid);
    if (rec != null)
    {
      String d = rec[12];
      int m = 0;
      try
      {
        m = Integer.parseInt(d.substring(5, 7)) - 1;
      }
      catch(Exception e)
      {
        System.err.println("End date is broken.");
        m = 0;
      }
      // Unlike the start date, the end date carries no time.
      return MONTHS[m] + " " + d.substring(8, 10) + ", " + d.substring(0, 4);
    }
    return null;
  }

  /**
   * Reads every event, then filters by promo codes. In mode 1, MEMBER, COMP and PASS first
   * override the price column, an empty coupon selects events with an empty or DEFAULT code, and
   * any other coupon needs a case-insensitive exact code match. Other modes return only default
   * events whatever the coupon.
   */
  public Vector<String[]> GetEvents(String coupon)
  {
    coupon = coupon.toUpperCase();
    Vector<String[]> ret = new Vector<String[]>();
    int reg = REGISTRATION_NUMBERS.get("EVENTS");
    // A search row of empty strings with no like flags is how every list method fetches all
    // records.
    String[] record, search = new String[EVENTS_TABLE_WIDTH];
    boolean[] like = new boolean[EVENTS_TABLE_WIDTH];
    for (int i = 0; i < EVENTS_TABLE_WIDTH; i++)
    {
      search[i] = "";
      like[i] = false;
    }
    int[] pos = find(reg, like, search);
    for (int i = 0; i < pos.length; i++)
    {
      record = getRecord(reg, pos[i]);
      if (Kiosk.GetMode() == 1)
      {
	if (coupon.equals("MEMBER"))
	  record[2] = "10.00";
	else if (coupon.equals("COMP"))
	  record[2] = "0.00";
	else if (coupon.equals("PASS"))
	  record[2] = "0.00";
	// An empty column splits to one empty code, so it counts as default; "~VIP" splits to "" and
	// "VIP" and matches both cases.
	String[] codes = record[3].split("~");
	if (coupon.length() == 0)
	{
	  for (int j = 0; j < codes.length; j++)
	  {
	    if (codes[j].length() <= 0 || codes[j].toUpperCase().equals("DEFAULT"))
	    {
	      ret.add(record);
	      // Break stops an event from being added twice when several of its codes match.
	      break;
	    }
	  }
	} else {
	  for (int j = 0; j < codes.length; j++)
	  {
	    if (codes[j].toUpperCase().equals(coupon))
	    {
	      ret.add(record);
	      break;
	    }
	  }
	}
      } else {
	// Other modes ignore the coupon.
	String[] codes = record[3].split("~");
	for (int j = 0; j < codes.length; j++)
	{
	  if (codes[j].length() <= 0 || codes[j].toUpperCase().equals("DEFAULT"))
	  {
	    ret.add(record);
	    break;
	  }
	}
      }
    }
    return ret;
  }

  public static final int TAX_TABLE_WIDTH = 3;
  public static final int PREFS_TABLE_WIDTH = 2;

  public Vector<String[]> GetTaxes()
  {
    Vector<String[]> ret = new Vector<String[]>();
    int reg = REGISTRATION_NUMBERS.get("TAXES");
    String[] record, search = new String[TAX_TABLE_WIDTH];
    boolean[] like = new boolean[TAX_TABLE_WIDTH];
    for (int i = 0; i < TAX_TABLE_WIDTH; i++)
    {
      search[i] = "";
      like[i] = false;
    }
    int[] pos = find(reg, like, search);
    for (int i = 0; i < pos.length; i++)
    {
      record = getRecord(reg, pos[i]);
      ret.add(record);
    }
    return ret;
  }

  public static final int COUPON_TABLE_WIDTH = 1;

  public Vector<String> GetCoupons()
  {
    Vector<String> ret = new Vector<String>();
    int reg = REGISTRATION_NUMBERS.get("COUPONS");
    String[] record, search = new String[COUPON_TABLE_WIDTH];
    boolean[] like = new boolean[COUPON_TABLE_WIDTH];
    for (int i = 0; i < COUPON_TABLE_WIDTH; i++)
    {
      search[i] = "";
      like[i] = false;
    }
    int[] pos = find(reg, like, search);
    for (int i = 0; i < pos.length; i++)
    {
      record = getRecord(reg, pos[i]);
      ret.add(record[0]);
    }
    // Sorted alphabetically, so the empty code stored for DEFAULT comes first.
    Collections.sort(ret);
    return ret;
  }

  public static final int REASONS_TABLE_WIDTH = 2;

  public Vector<String> GetReasons()
  {
    Vector<String> ret = new Vector<String>();
    int reg = REGISTRATION_NUMBERS.get("REASONS");
    String[] search = new String[REASONS_TABLE_WIDTH];
    boolean[] like = new boolean[REASONS_TABLE_WIDTH];
    for (int i = 0; i < REASONS_TABLE_WIDTH; i++)
    {
      search[i] = "";
      like[i] = false;
    }
    int[] pos = find(reg, like, search);
    for (int i = 0; i < pos.length; i++)
    {
      String[] rec = getRecord(reg, pos[i]);
      // Each entry reads as the code, " - ", and the description.
      ret.add(rec[0] + " - " + rec[1]);
    }
    return ret;
  }

  //---------------------------------------------------------------------------
  // Data Storage (file functions) Marshalling
  //---------------------------------------------------------------------------
  private native static int register (String filename);

  private native static boolean unregister (int reg);

  private native static boolean define (int reg, boolean[] indexed,
					String[] fieldName);

  private native static boolean open (int reg, String key, boolean create);

  private native static boolean close (int reg);

  private native static int write (int reg, String[] record);

  private native static String[] getRecord (int reg, int pos);

  private native static String[] getRecord (int reg, String key);

  private native static int getPos (int reg, String key);

  /**
   * The like and search arrays run parallel to the table's columns and must match its width; the
   * result holds record positions for getRecord.
   */
  private native static int[] find (int reg, boolean[] like, String[] search);

  private native static boolean deleteRecord (int reg, int pos);

  private native static boolean updateRecord (int reg, int pos, String[] record);

  private native static int numRecs (int reg);

  /**
   * Creates the data, index and string files when absent and returns true; createNewFile leaves
   * existing files untouched, and any I/O failure is printed and gives false.
   */
  private static boolean exists(String name)
  {
    File dataFile = new File(name + ".dat");
    File indexFile = new File(name + ".idx");
    File stringFile = new File(name + ".str");
    try
    {
      dataFile.createNewFile();
      indexFile.createNewFile();
      stringFile.createNewFile();
      return true;
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return false;
  }
}
