/*
 * Stand-in for the remote ticket server that Interaction talks to (shared/server.md): an HTTPS
 * server on localhost answering POST /cgi-bin/kiosk.dll from the data file stubs/ticket-data.txt
 * and from the sales and refunds it records in memory while it runs.
 * Run: java TicketServer [port], from the project root; the port defaults to 8443.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class TicketServer implements HttpHandler
{
  private HttpsServer SERVER;
  private Vector<String> KEYS = new Vector<String>();
  // login -> password, full name, role
  private HashMap<String, String[]> USERS = new HashMap<String, String[]>();
  private LinkedHashMap<String, String[]> EVENTS = new LinkedHashMap<String, String[]>();
  private LinkedHashMap<String, String[]> TAXES = new LinkedHashMap<String, String[]>();
  private LinkedHashMap<String, String> REASONS = new LinkedHashMap<String, String>();
  private HashMap<String, String> IDS = new HashMap<String, String>();
  // token -> login, cash box
  private HashMap<String, String[]> TOKENS = new HashMap<String, String[]>();
  private int TOKEN_COUNT = 0;
  Vector<Sale> SALES = new Vector<Sale>();
  private long NEXT_RREF = 100001;

  /**
   * One transaction on an RREF: the sale first, then each refund.
   */
  static class Entry
  {
    String DATE = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
    String REASON = "";
    String LOGIN;
    // the cash box sent with the request, and the one of the login that made it
    String CASHBOX;
    String BOX;
    double TOTAL = 0;
    // EID -> quantity, amount
    LinkedHashMap<String, double[]> ITEMS = new LinkedHashMap<String, double[]>();
  }

  static class Sale
  {
    long RREF;
    String FIRST, LAST, PURCHASER, EMAIL, PHONE, TENDER, CARD, TICKET_COUNT;
    // barcode, EID, amount, SOLD or REFUNDED
    Vector<String[]> TICKETS = new Vector<String[]>();
    Vector<Entry> ENTRIES = new Vector<Entry>();
  }

  public TicketServer(File data) throws Exception
  {
    for (String line : Files.readAllLines(data.toPath()))
    {
      String[] f = line.split("\t", -1);
      if (f[0].equals("KEY"))
        KEYS.add(f[1]);
      else if (f[0].equals("USER"))
        USERS.put(f[1], new String[]{f[2], f[3], f[4]});
      else if (f[0].equals("TAX"))
        TAXES.put(f[1], new String[]{f[1], f[2], f[3]});
      else if (f[0].equals("REASON"))
        REASONS.put(f[1], f[2]);
      else if (f[0].equals("EVENT"))
        EVENTS.put(f[1], java.util.Arrays.copyOfRange(f, 1, 17));
    }
  }

  public static void main(String[] args) throws Exception
  {
    int port = new TicketServer(new File("stubs/ticket-data.txt"))
      .Start(args.length > 0 ? Integer.parseInt(args[0]) : 8443, new File("stubs/localhost.p12"));
    System.out.println("Ticket server stand-in on https://localhost:" + port + "/cgi-bin/kiosk.dll");
  }

  /**
   * Serves on localhost at the port (0 for a free one) with the key in the PKCS12 store, and
   * returns the port.
   */
  public int Start(int port, File keyStore) throws Exception
  {
    char[] password = "changeit".toCharArray();
    KeyStore store = KeyStore.getInstance("PKCS12");
    store.load(new FileInputStream(keyStore), password);
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, password);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keys.getKeyManagers(), null, null);
    SERVER = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
    SERVER.setHttpsConfigurator(new HttpsConfigurator(context));
    SERVER.createContext("/cgi-bin/kiosk.dll", this);
    SERVER.start();
    return SERVER.getAddress().getPort();
  }

  public void Stop()
  {
    SERVER.stop(0);
  }

  public void handle(HttpExchange exchange)
  {
    try
    {
      HashMap<String, String> request = new LinkedHashMap<String, String>();
      for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
        if (pair.indexOf('=') > 0)
          request.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
      byte[] reply = String.join("\n", Answer(request)).getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
      OutputStream out = exchange.getResponseBody();
      out.write(reply);
      out.close();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    exchange.close();
  }

  private Vector<String> Answer(HashMap<String, String> request)
  {
    Vector<String> reply = new Vector<String>();
    String state = request.getOrDefault("state", "");
    String token = request.getOrDefault("token", "");
    if (state.equals("TEST"))
      reply.add("ok");
    else if (state.equals("GETID"))
    {
      String mac = request.getOrDefault("mac", "");
      if (!IDS.containsKey(mac))
        IDS.put(mac, String.valueOf(IDS.size() + 1));
      reply.add(IDS.get(mac));
    }
    else if (state.equals("VALIDATEKEY"))
    {
      if (KEYS.contains(request.get("KEY")))
      {
        reply.add(NewToken("KIOSK", ""));
        reply.add("ok");
      }
      else
        reply.add("error\tUnknown kiosk key");
    }
    else if (state.equals("AUTHENTICATE"))
    {
      String[] user = USERS.get(request.getOrDefault("boxlogin", ""));
      if (!KEYS.contains(request.get("key")) || user == null || !user[0].equals(request.get("boxpasswd")))
      {
        reply.add("");
        reply.add("error\tWrong key, login or password");
      }
      else if (user[2].equals("SUPERVISOR"))
        reply.add(BalanceSheet(request.getOrDefault("cashbox", "")));
      else
      {
        reply.add(NewToken(request.get("boxlogin"), request.getOrDefault("cashbox", "")));
        reply.add("ok\t" + user[1]);
      }
    }
    else if (TOKENS.containsKey(token))
    {
      reply.add(token);
      if (state.equals("LOGOUT"))
      {
        TOKENS.remove(token);
        reply.set(0, "Logged out");
      }
      else if (state.equals("GETEVENTS"))
        for (String[] event : EVENTS.values())
          reply.add(String.join("\t", event));
      else if (state.equals("GETTAXES"))
        for (String[] tax : TAXES.values())
          reply.add(String.join("\t", tax));
      else if (state.equals("GET_REASONCODES"))
      {
        reply.add(String.valueOf(REASONS.size()));
        for (String code : REASONS.keySet())
          reply.add(code + "\t" + REASONS.get(code));
      }
      else if (state.equals("MAKE_A_SALE"))
        Sell(request, TOKENS.get(token), reply);
      else if (state.equals("RECEIPT"))
        Receipt(request.getOrDefault("RREF", ""), reply);
      else if (state.equals("HISTORY"))
        History(request, reply);
      else if (state.equals("REFUND"))
        reply.add(Refund(request, TOKENS.get(token)));
    }
    return reply;
  }

  private String NewToken(String login, String cashbox)
  {
    String token = "T" + (++TOKEN_COUNT) + "-" + Long.toHexString(System.nanoTime());
    TOKENS.put(token, new String[]{login, cashbox});
    return token;
  }

  private static String Money(double amount)
  {
    return String.format("%.2f", amount);
  }

  private void Sell(HashMap<String, String> request, String[] holder, Vector<String> reply)
  {
    String tender = request.getOrDefault("tender", "");
    String card = request.getOrDefault("cardnumber", "");
    String expiry = request.getOrDefault("expirydate", "");
    if (tender.equals("CREDITCARD") && (!card.matches("[0-9]{16}")
        || !expiry.matches("(0[1-9]|1[0-2])[0-9]{2}")
        || YearMonth.of(2000 + Integer.parseInt(expiry.substring(2)), Integer.parseInt(expiry.substring(0, 2)))
           .isBefore(YearMonth.now())))
      return;
    Sale sale = new Sale();
    Entry entry = new Entry();
    sale.RREF = NEXT_RREF;
    entry.LOGIN = holder[0];
    entry.BOX = holder[1];
    entry.CASHBOX = request.getOrDefault("cashbox", "");
    for (String name : request.keySet())
    {
      if (!name.startsWith("EID[") || !name.endsWith("]"))
        continue;
      String eid = name.substring(4, name.length() - 1);
      String[] event = EVENTS.get(eid);
      if (event == null || !request.get(name).matches("[0-9]+") || Integer.parseInt(request.get(name)) < 1)
        return;
      int quantity = Integer.parseInt(request.get(name));
      // MEMBER and COMP cash boxes set the price; each tax adds its rate
      double price = entry.CASHBOX.equals("MEMBER") ? 10 : entry.CASHBOX.equals("COMP") ? 0 : Double.parseDouble(event[2]);
      double rate = 100;
      for (int i = 6; i <= 10; i++)
        if (event[i].length() > 0)
          rate += Double.parseDouble(TAXES.get(event[i])[2]);
      double each = Math.round(price * rate) / 100.0;
      for (int i = 0; i < quantity; i++)
        sale.TICKETS.add(new String[]{sale.RREF + String.format("%03d", sale.TICKETS.size() + 1), eid, Money(each), "SOLD"});
      entry.ITEMS.put(eid, new double[]{quantity, quantity * each});
      entry.TOTAL += quantity * each;
    }
    if (entry.ITEMS.isEmpty())
      return;
    sale.FIRST = request.getOrDefault("cardholderfirstname", "");
    sale.LAST = request.getOrDefault("cardholderlastname", "");
    String name = (sale.FIRST + " " + sale.LAST).trim();
    sale.PURCHASER = name.isEmpty() ? "CASH" : name;
    sale.EMAIL = request.getOrDefault("email", "");
    sale.PHONE = request.getOrDefault("phone_area", "") + " " + request.getOrDefault("phone_num", "");
    sale.TENDER = tender;
    sale.CARD = tender.equals("CREDITCARD") ? card : "";
    sale.TICKET_COUNT = request.getOrDefault("ticketcount", "");
    sale.ENTRIES.add(entry);
    SALES.add(sale);
    NEXT_RREF++;
    reply.add(sale.RREF + "\t" + Money(entry.TOTAL));
  }

  private Sale FindSale(String rref)
  {
    for (Sale sale : SALES)
      if (String.valueOf(sale.RREF).equals(rref.trim()))
        return sale;
    return null;
  }

  private void Receipt(String rref, Vector<String> reply)
  {
    Sale sale = FindSale(rref);
    if (sale == null)
      return;
    reply.add(sale.PURCHASER + "\t" + sale.EMAIL + "\t" + sale.PHONE);
    reply.add("DATE\tQTY\tDESCRIPTION\tAMOUNT");
    String tender = sale.CARD.isEmpty() ? sale.TENDER
      : sale.TENDER + " " + sale.CARD.substring(0, 4) + "..." + sale.CARD.substring(12);
    for (Entry entry : sale.ENTRIES)
    {
      String date = entry.DATE.substring(0, 10);
      for (String eid : entry.ITEMS.keySet())
        reply.add(date + "\t" + (int) entry.ITEMS.get(eid)[0] + "\t" + EVENTS.get(eid)[1] + "\t"
                  + Money(entry.ITEMS.get(eid)[1]));
      reply.add(date + "\t0\t" + entry.REASON + "\t" + entry.LOGIN + "\t" + entry.CASHBOX + "\t" + entry.DATE
                + "\t" + Money(entry.TOTAL) + "\t" + tender);
    }
  }

  private static boolean Matches(HashMap<String, String> request, String name, String value)
  {
    String wanted = request.getOrDefault(name, "");
    return wanted.isEmpty() || wanted.equalsIgnoreCase(value);
  }

  private void History(HashMap<String, String> request, Vector<String> reply)
  {
    for (Sale sale : SALES)
    {
      String tickets = "";
      boolean barcode = request.getOrDefault("barcode", "").isEmpty();
      for (String[] ticket : sale.TICKETS)
      {
        tickets += (tickets.isEmpty() ? "" : "~") + ticket[0] + ":" + ticket[1] + ":" + ticket[3];
        barcode |= ticket[0].equals(request.get("barcode"));
      }
      String card = sale.CARD.isEmpty() ? "    " : sale.CARD;
      if (barcode && Matches(request, "login", sale.ENTRIES.get(0).LOGIN) && Matches(request, "RREF", "" + sale.RREF)
          && Matches(request, "purchaser_firstname", sale.FIRST) && Matches(request, "purchaser_lastname", sale.LAST)
          && Matches(request, "tender", sale.TENDER) && Matches(request, "cardnumber_firstfour", card.substring(0, 4))
          && Matches(request, "cardnumber_lastfour", card.substring(card.length() - 4)))
        reply.add(sale.RREF + "\t" + sale.ENTRIES.get(0).DATE + "\t" + sale.ENTRIES.get(0).LOGIN + "\t"
                  + sale.PURCHASER + "\t" + sale.TENDER + "\t" + Money(sale.ENTRIES.get(0).TOTAL) + "\t" + tickets);
    }
  }

  /**
   * Refunds every barcode, as one further transaction on each sale they belong to, or none.
   */
  private String Refund(HashMap<String, String> request, String[] holder)
  {
    String reason = request.getOrDefault("reasoncode", "");
    if (!REASONS.containsKey(reason))
      return "Error: unknown reason code " + reason;
    LinkedHashMap<String[], Sale> refunds = new LinkedHashMap<String[], Sale>();
    for (String barcode : request.getOrDefault("barcodes", "").split("~"))
    {
      boolean found = false;
      for (Sale sale : SALES)
        for (String[] ticket : sale.TICKETS)
          if (ticket[0].equals(barcode) && ticket[3].equals("SOLD") && !refunds.containsKey(ticket))
          {
            refunds.put(ticket, sale);
            found = true;
          }
      if (!found)
        return "Error: barcode " + barcode + " is unknown or already refunded";
    }
    LinkedHashMap<Sale, Entry> entries = new LinkedHashMap<Sale, Entry>();
    double total = 0;
    for (String[] ticket : refunds.keySet())
    {
      Sale sale = refunds.get(ticket);
      if (!entries.containsKey(sale))
      {
        Entry entry = new Entry();
        entry.REASON = reason;
        entry.LOGIN = holder[0];
        entry.BOX = holder[1];
        entry.CASHBOX = request.getOrDefault("cashbox", "");
        sale.ENTRIES.add(entry);
        entries.put(sale, entry);
      }
      Entry entry = entries.get(sale);
      double amount = Double.parseDouble(ticket[2]);
      double[] item = entry.ITEMS.computeIfAbsent(ticket[1], eid -> new double[2]);
      item[0]++;
      item[1] -= amount;
      entry.TOTAL -= amount;
      total += amount;
      ticket[3] = "REFUNDED";
    }
    return "Refunded " + refunds.size() + " ticket(s): " + Money(total);
  }

  /**
   * The balance sheet of the sales and refunds made by logins of that cash box.
   */
  private String BalanceSheet(String cashbox)
  {
    String[] labels = {"CASH", "CREDITCARD", "MEMBER", "COMP", "OTHER", "TOTAL"};
    double[][] money = new double[6][2];
    LinkedHashMap<String, int[]> tickets = new LinkedHashMap<String, int[]>();
    int[] total = new int[2];
    for (Sale sale : SALES)
      for (Entry entry : sale.ENTRIES)
      {
        if (!entry.BOX.equals(cashbox))
          continue;
        int row = entry.CASHBOX.equals("MEMBER") ? 2 : entry.CASHBOX.equals("COMP") ? 3
          : sale.TENDER.equals("CASH") ? 0 : sale.TENDER.equals("CREDITCARD") ? 1 : 4;
        int refund = entry.REASON.isEmpty() ? 0 : 1;
        money[row][refund] += Math.abs(entry.TOTAL);
        money[5][refund] += Math.abs(entry.TOTAL);
        for (String eid : entry.ITEMS.keySet())
        {
          tickets.computeIfAbsent(EVENTS.get(eid)[1], name -> new int[2])[refund] += (int) entry.ITEMS.get(eid)[0];
          total[refund] += (int) entry.ITEMS.get(eid)[0];
        }
      }
    tickets.put("TOTAL", total);
    String line = "BALANCE\tBalance sheet of cash box " + cashbox + "\t" + LocalDateTime.now().toLocalDate();
    for (int i = 0; i < 6; i++)
      line += "\t" + labels[i] + "\t" + Money(money[i][0]) + "\t" + Money(money[i][1]) + "\t" + Money(money[i][0] - money[i][1]);
    line += "\t" + tickets.size();
    for (String name : tickets.keySet())
      line += "\t" + name + "\t" + tickets.get(name)[0] + "\t" + tickets.get(name)[1] + "\t" + (tickets.get(name)[0] - tickets.get(name)[1]);
    return line;
  }
}
