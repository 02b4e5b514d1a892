/**
 * Stores a remote player's name, label and four slots. updateSlot finds each slot whose state
 * equals the code and sets it to "-9" and '8' when flag is set, otherwise to "-1" and '2';
 * slotCodes must be assigned beforehand.
 */
public final class RemotePlayer  
{
  public String name;
  public String label;
  public String[] slotStates ={
    "-1",
    "-1",
    "-1",
    "-1"
  };
  public char[] slotCodes;
  public int selectedIndex = -1;

    public final void updateSlot(String code, boolean flag)
    {
        for(int i = 0; i < slotStates.length; i++)
          if(slotStates[i].equals(code))
            if(flag)
            {
              slotStates[i] = "-9";
              slotCodes[i] = '8';
            } else
            {
              slotStates[i] = "-1";
              slotCodes[i] = '2';
            }

    }

}
