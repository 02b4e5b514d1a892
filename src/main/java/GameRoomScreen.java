/*
 * Loads the game's text and table resources into this object's fields and into static BattleData
 * arrays, then builds a trial form whose message and commands depend on how many of five plays are
 * left. Saved state lives in record store "1": initTrial either reads it or writes defaults, and
 * saveProgress and saveMjStats later overwrite single records. loadResources must run before
 * either save method, since it creates mjStats and the store they write to.
 */
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

public final class GameRoomScreen
{

	public GameRoomScreen()
	{
		hidden = false;
		musicEnabled = false;
		statusText = "";
		trialsUsed = 0;
		roomName = "";
		nameBox = new TextBox("GameRoom Name", "", 20, 0);
		okCommand = new Command("OK", 4, 1);
		backCommand = new Command("Back", 8, 2);
		new Form("Cannot Create", new Item[] {
			new StringItem("Cannot Create Game Room", "")
		});
		settings = new NetClient();
	}

	public final void loadResources()
	{
		try
		{
		Combatant.loadChunks("/ci.dat");
		GameCanvas.setTextOffset(-1);
		Launcher.loadSounds("/sound.dat");
		counters = new int[4];
		String lines[] = TextUtil.splitString(TextUtil.decodeUtf8(GameScreen.
			readResource("/cs.dat")), "\n");
		String fields[][] = new String[lines.length][];
		records = new Combatant[lines.length];
		for(int i = 0; i < records.length; i++)
		{
			fields[i] = TextUtil.splitString(lines[i], "|");
			records[i] = new Combatant();
			records[i].cardId = i * 2;
			records[i].avatarId = i * 2 + 1;
			records[i].name = fields[i][0];
			records[i].statusTop = fields[i][1];
			records[i].statusBottom = fields[i][2];
		}

		// A non-numeric line throws NumberFormatException and stops the rest of loading.
		lines = TextUtil.splitString(TextUtil.decodeUtf8(GameScreen.
			readResource("/score.dat")), "\n");
		BattleData.payouts = new int[lines.length];
		for(int i = 0; i < lines.length; i++)
			BattleData.payouts[i] = Integer.parseInt(lines[i]);

		// Must exist before initTrial, which parses saved stats into it or serializes its zeroed
		// counts.
		mjStats = new MjStats();
		texts = TextUtil.splitString(TextUtil.decodeUtf8(GameScreen.readResource("/text.dat")), "\n");
		lines = TextUtil.splitString(TextUtil.decodeUtf8(GameScreen.readResource("/mj.dat")), "\n");
		BattleData.cardNames = new String[lines.length];
		BattleData.tileScores = new int[lines.length];
		for(int i = 0; i < lines.length; i++)
		{
			String parts[] = TextUtil.splitString(lines[i], ":");
			// Lines without exactly one ":" still keep their slot, with a null name and a score of
			// 0, so indexes stay aligned with line numbers.
			if(parts.length == 2)
			{
				BattleData.cardNames[i] = parts[0];
				BattleData.tileScores[i] = Integer.parseInt(parts[1]);
			}
		}

		// Slots 1 and 2 take texts[2] and texts[1] in swapped order, and slot 6 reads texts[77],
		// so /text.dat needs at least 78 lines or loading stops here.
		items = new String[7];
		items[0] = texts[0];
		items[2] = texts[1];
		items[1] = texts[2];
		items[3] = texts[3];
		items[4] = texts[4];
		items[5] = texts[5];
		items[6] = texts[77];
		soundManager = new Launcher();
		font = GameCanvas.mediumFont;
		String trialLines[] = TextUtil.splitString(TextUtil.decodeUtf8(GameScreen.
			readResource("/trial.dat")), "\n");
		initTrial();
		// remaining trial plays out of 5
		int i = 5 - trialsUsed;
		// More than 5 trials used would give a negative count, so 7 used shows 0.
		if(i < 0)
			i = 0;
		statusText = (new StringBuffer()).append(trialLines[1]).append(i).append(trialLines[2]).toString();
		form = new Form(trialLines[0]);
		form.append(new StringItem("", statusText));
		playCommand = new Command(trialLines[3], 4, 3);
		exitCommand = new Command(trialLines[4], 8, 4);
		continueCommand = new Command(trialLines[5], 8, 5);
		form.addCommand(playCommand);
		// Play is always offered; Continue appears while plays remain, otherwise Exit.
		if(i > 0)
			form.addCommand(continueCommand);
		else
			form.addCommand(exitCommand);
		}
		catch(Exception ex)
		{
			// Any failure above ends loading early, leaving later fields such as form or items
			// null.
			ex.printStackTrace();
		}
		
	}

	// record 1 holds the settings, record 2 the mahjong stats
	private void initTrial()
	{
		// Record 1 parses as "level|rank|trialsUsed"; any failure, including the empty array
		// readStringRecords returns when a read fails, deletes the store so the defaults below
		// recreate it.
		if(TextUtil.recordStoreExists("1"))
		{
			try
			{
				String parts[] = TextUtil.readStringRecords("1", new int[] {
					1, 2
				});
				parseSettings(parts[0]);
				System.out.println((new StringBuffer()).append("s[0]: ").append(parts[0]).toString());
				mjStats.parseStats(parts[1]);
				System.out.println((new StringBuffer()).append("s[1]: ").append(parts[1]).toString());
				return;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				TextUtil.deleteRecordStore("1");
			}
		}
		// trialsUsed is left as is, 0 from the constructor on a first run.
		level = 5;
		rank = 1;
		TextUtil.createRecordStore("1");
		// A freshly created store numbers records from 1, so settings land in record 1 and stats
		// in record 2, the ids the save methods update.
		TextUtil.addStringRecords("1", new String[] {
			serializeSettings(), mjStats.toDataString()
		});
	}

	public final void saveMjStats()
	{
		try
		{
			// A failed write leaves the previous stats stored, without any notice to the caller.
			TextUtil.updateStringRecords("1", new String[] {
				mjStats.toDataString()
			}, new int[] {
				2
			});
			return;
		}
		catch(Exception ex)
		{
			return;
		}
	}

	public final void saveProgress()
	{
		try
		{
			TextUtil.updateStringRecords("1", new String[] {
				serializeSettings()
			}, new int[] {
				1
			});
			return;
		}
		catch(Exception ex)
		{
			return;
		}
	}

	private void parseSettings(String s)
	{
		String parts[] = TextUtil.splitString(s, "|");
		level = Integer.parseInt(parts[0]);
		rank = Integer.parseInt(parts[1]);
		trialsUsed = Integer.parseInt(parts[2]);
	}

	private String serializeSettings()
	{
		// Level 5, rank 1 and no trials used give "5|1|0", the format parseSettings reads back.
		return (new StringBuffer()).append(String.valueOf(level)).append("|").append(String.valueOf(rank)).append("|").append(String.valueOf(trialsUsed)).toString();
	}

	public static int randomInRange(int lower, int upper)
	{
		int value = random.nextInt();
		if(value < 0)
			value = -value;
		// The sign flip makes the value non-negative, so the result runs from lower to upper minus
		// one: nextInt -17 with bounds 2 and 7 returns 17 % 5 + 2 = 4. Equal bounds divide by
		// zero.
		return value % (upper - lower) + lower;
	}

	public static void sleep(int i)
	{
		try
		{
			Thread.sleep(i);
			return;
		}
		catch(Exception ex)
		{
			return;
		}
	}

	public static void generateRoomId()
	{
		// The seed falls between 11,000,000 and 11,999,999.
		int i = 10000000;
		i += randomInRange(1000000, 2000000);
		BattleData.seed = i;
	}

	public NetClient settings;
	public Launcher soundManager;
	public boolean hidden;
	public boolean musicEnabled;
	public int pickCount;
	public int fan;
	public Font font;
	public boolean handlingKey;
	public String texts[];
	public GameScreen storage;
	public GameLoop loop;
	public int level;
	public int rank;
	public boolean screenReady;
	public boolean painting;
	public boolean quitting;
	public boolean newMatch;
	public int localSeat;
	public int frameCount;
	public int countdown;
	public BattleData renderer;
	public MjStats mjStats;
	public int previousScreen;
	public int currentScreen;
	public int highestScore;
	public int lowestScore;
	public int counters[];
	public short yakuCodes[];
	public Combatant records[];
	public String labels[];
	public String items[];
	public int posX;
	public int posY;
	public int velX;
	public int hintTicks;
	public int hintSeat;
	public int hintLine;
	public Form form;
	public Command playCommand;
	public Command exitCommand;
	public Command continueCommand;
	public String statusText;
	public int trialsUsed;
	public static Random random = new Random(System.currentTimeMillis());

	public TextBox nameBox;
	public Command okCommand;
	public Command backCommand;
	public String roomName;
}
