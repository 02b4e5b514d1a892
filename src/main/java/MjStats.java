/**
 * Keeps 37 counters and converts them to and from a "|"-joined string for storage; parseStats
 * accepts exactly 37 integer fields and throws otherwise.
 */
public final class MjStats
{
	public MjStats()
	{
		separator = "|";
		counts = new int[37];
		for(int i = 0; i < 37; i++)
			counts[i] = 0;
	}

	public final void parseStats(String s)
		throws Exception
	{
		String parts[] = TextUtil.splitString(s, separator);
		if(parts.length != 37)
			throw new Exception("MJ Record Import Data Error!!");
		for(int i = 0; i < parts.length; i++)
			counts[i] = Integer.parseInt(parts[i]);

	}

	public final String toDataString()
	{
		String s = "";
		for(int i = 0; i < counts.length; i++)
			s = (new StringBuffer()).append(s).append(Integer.toString(counts[i])).append(separator).toString();

		// Drops the separator added after the last count, so counts 1, 0, 2 and so on give
		// "1|0|2|..." without a trailing "|".
		s = s.substring(0, s.length() - separator.length());
		return s;
	}

	public int[] counts;
	public String separator;
}
