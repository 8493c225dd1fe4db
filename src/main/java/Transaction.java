/**
 * One sale made through Interaction.MakeKioskSale: the server's sale line (RREF first), the
 * purchaser and the card's first four and last four digits.
 */
public class Transaction
{
  private String LINE;
  private String PURCHASER;
  private String FIRST_FOUR;
  private String LAST_FOUR;

  public Transaction(String line, String purchaser, String first_four, String last_four)
  {
    LINE = line;
    PURCHASER = purchaser;
    FIRST_FOUR = first_four;
    LAST_FOUR = last_four;
  }

  public long GetRREF()
  {
    return Long.parseLong(LINE.split("\t")[0].trim());
  }
}
