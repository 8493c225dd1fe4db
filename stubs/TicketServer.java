/*
 * Stand-in for the remote ticket server that Interaction talks to (shared/server.md): an HTTPS
 * server on localhost answering POST /cgi-bin/kiosk.dll from the data file stubs/ticket-data.txt.
 * Run: java TicketServer [port], from the project root; the port defaults to 8443.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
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
      HashMap<String, String> request = new HashMap<String, String>();
      for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
        if (pair.indexOf('=') > 0)
          request.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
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
    }
    return reply;
  }

  private String NewToken(String login, String cashbox)
  {
    String token = "T" + (++TOKEN_COUNT) + "-" + Long.toHexString(System.nanoTime());
    TOKENS.put(token, new String[]{login, cashbox});
    return token;
  }

  private String BalanceSheet(String cashbox)
  {
    return "";
  }
}
