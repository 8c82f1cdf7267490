/*
 * Drives simulated SMS senders. On each tick it may, by chance, do one of three things: reserve an
 * idle generic bot and an idle named bot and post a spawn message, post a shoot message from a
 * busy generic bot, or post a canned comment from a random generic bot. Bot state lives in two
 * static tables that map each bot name to one of two shared Boolean instances, which are told
 * apart by identity. loadSettings must run before tick, as the constructor ensures, and tick does
 * nothing while botActive is false. Messages leave through postMessage as asynchronous GET
 * requests to the first configured server.
 */
package com.dornetor.vistap.sms;

import com.dornetor.theatre3.loading.ConfigLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * This class manages and controls bot players.
 */
public class BotHandler
{
    /**
     * Set by loadSettings; when it is false the bot tables are never built and tick returns at
     * once.
     */
    public static boolean botActive = false;

    public static int maxBots = 0;
    public static String botNames[] = null;

    public static float spawnRate = 0;
    public static float shootRate = 0;
    public static float commentRate = 0;
    public static String[] demoComments = null;

    private BotMessageBuilder sender = null;
    private ConfigLoader settings = null;

    /**
     * Count of spawned bots; the code here only ever increments it, and spawning stops once it
     * reaches maxBots.
     */
    public static int activeBots = 0;
    /**
     * Keys are the configured bot names; each value is either idleStatus or busyStatus.
     */
    private static Hashtable namedBots = null;
    /**
     * Keys are bot_0, bot_1 and so on, one per configured name, and are used as the sender number
     * of posted messages.
     */
    private static Hashtable genericBots = null;

    // Distinct instances, statuses are compared by identity
    private final static Boolean idleStatus = new Boolean(false);
    private final static Boolean busyStatus = new Boolean(false);

    private static Random random = null;


    /**
     * Constructor
     *     Named bot and generic bot lists are kept separate
     */
    public BotHandler(ConfigLoader theSettings)
    {
        settings = theSettings;
        random = new Random();
        sender = new BotMessageBuilder();
        loadSettings();
    }

    /**
     * Registers every configured name as idle, plus one generic bot per index; names {anna, ben}
     * give namedBots {anna, ben} and genericBots {bot_0, bot_1}. A duplicate name collapses to one
     * named entry but still adds a generic one.
     */
    private static void registerBotNames()
    {
        for (int i = 0; i < botNames.length; i++)
        {
            namedBots.put(botNames[i], idleStatus);
            genericBots.put("bot_" + i, idleStatus);
        }
    }

    public void loadSettings()
    {
        botActive = settings.getBoolean("BOT_HANDLER_ACTIVE", false);

        if (!botActive)
            return;

        maxBots = settings.getInt("BOT_MAX_AMOUNT", 4);
        botNames = settings.getStringArray("BOT_NAMES", "test");

        // Each call builds fresh tables, so reloading sets every bot back to idle; activeBots is
        // not reset here.
        namedBots = new Hashtable(botNames.length);
        genericBots = new Hashtable(botNames.length);

        registerBotNames();

        // Rates are per-tick probabilities compared against Math.random(); a rate of 0.005 fires
        // on average once every 200 ticks.
        spawnRate = settings.getFloat("BOT_SPAWN_RATE", 0.005f);
        shootRate = settings.getFloat("BOT_SHOOT_RATE", 0.005f);

        commentRate = settings.getFloat("SEND_DEMO_COMMENT_RATE", 0.0f);
        demoComments = settings.getIndexedStrings("DEMO_COMMENT", "Moi Kaikki!");
    }


    /**
     * Updates bot state machine.
     */
    public void tick()
    {
        if (!botActive)
            return;

        // Spawn bot
        if (activeBots < maxBots && Math.random() < spawnRate && hasStatus(namedBots, idleStatus))
        {
            // Reserve bot
            String idleBot = reserveGenericBot();
            String namedBot = reserveNamedBot();

            // A reservation returns null when no bot of that kind is idle, and the spawn is then
            // skipped for this tick.
            if (idleBot == null || namedBot == null)
            {
                return;
            }

            String message = sender.spawnMessage(idleBot, namedBot);

            // When no spawn message is built, both bots are put back to idle so they can be
            // reserved again later.
            if (message == null)
            {
                genericBots.put(idleBot, idleStatus);
                namedBots.put(namedBot, idleStatus);
                return;
            }

            // The generic bot's name serves as the sender number of the spawn message.
            activeBots++;
            postMessage(idleBot, message);
        }

        // Shoot bot
        else if (Math.random() < shootRate && activeBots > 0 && namedBots.containsValue(busyStatus))
        {
            // This branch is reached only when the spawn test failed, so a tick spawns, shoots or
            // comments at most once.
            String busyBot = pickBusyGenericBot();
            String message = sender.shootMessage(busyBot);

            if (message == null)
            {
                return;
            }

            postMessage(busyBot, message);
        }

        // Make a comment
        else if (commentRate > Math.random())
        {
            // Any generic bot may comment, whether idle or busy; the name is rebuilt from a random
            // index rather than read from the table.
            String botName = randomGenericBotName();
            String comment = randomComment();
            postMessage(botName, comment);
        }
    }


    /**
     * Compares by identity, not equals, so idleStatus and busyStatus are told apart even though
     * both hold false.
     */
    private static boolean hasStatus(Hashtable table, Boolean status)
    {
        Enumeration values = table.elements();
        while (values.hasMoreElements())
        {
            if (values.nextElement() == status)
                return true;
        }
        return false;
    }


    private String randomGenericBotName()
    {
        // Relies on the generic keys running from bot_0 up to bot_(n-1), as registerBotNames
        // creates them; nextInt needs at least one entry.
        int randomIndex = random.nextInt(genericBots.size());
        return "bot_" + randomIndex;
    }


    /**
     * Posts a message using the poller framework.
     */
    public void postMessage(String theSendNumber, String theMessage)
    {
        try
        {
            // Encodes the text for a URL query, turning Moi Kaikki! into Moi+Kaikki%21; if the
            // charset were unsupported, the text would be sent as given.
            theMessage = URLEncoder.encode(theMessage,"ISO-8859-1");
        }
        catch (UnsupportedEncodingException e)
        {
        }

        // The sender number is appended unencoded, as in ?number=bot_0&message=Moi+Kaikki%21, and
        // the request runs on its own thread, so this call returns at once.
        String commandString = "?number=" + theSendNumber + "&message=" + theMessage;
        HttpRequestThread.sendGetWithPrefix(PollingMaster.serverUrls[0],commandString);
    }


    public String randomComment()
    {
        // The index is floor(random × length) and always falls within range; with three comments,
        // a draw of 0.7 picks index 2. The array must not be empty.
        return demoComments[(int) (Math.random() * demoComments.length)];
    }

    private String pickBusyGenericBot()
    {
        Enumeration names = genericBots.keys();
        Vector busyBotNames = new Vector();

        while (names.hasMoreElements())
        {
            String key = (String) names.nextElement();
            Boolean value = (Boolean) genericBots.get(key);
            if (value == busyStatus)
            {
                busyBotNames.addElement(key);
            }
        }

        // nextInt needs a positive bound, so this expects at least one generic bot to be marked
        // busy.
        int randomIndex = random.nextInt(busyBotNames.size());
        return (String)busyBotNames.elementAt(randomIndex);
    }

    /**
     * Collects the idle named bots, picks one at random and marks it busy; returns null when none
     * are idle. Synchronized on this handler.
     */
    private synchronized String reserveNamedBot()
    {
        Vector idleBotNames = new Vector();
        Enumeration names = namedBots.keys();

        while (names.hasMoreElements())
        {
            String key = (String) names.nextElement();
            Boolean value = (Boolean) namedBots.get(key);
            if (value == idleStatus)
            {
                idleBotNames.addElement(key);
            }
        }

        if (idleBotNames.size() > 0)
        {
            int randomIndex = random.nextInt(idleBotNames.size());
            String victimName = (String)idleBotNames.elementAt(randomIndex);

            namedBots.remove(victimName);
            Object removing = namedBots.put(victimName, busyStatus);

            return victimName;
        }

        return null;
    }

    /**
     * Uses the same random selection as reserveNamedBot, but over the generic table and without
     * synchronization.
     */
    private String reserveGenericBot()
    {
        Vector idleBotNames = new Vector();
        Enumeration names = genericBots.keys();

        while (names.hasMoreElements())
        {
            String key = (String) names.nextElement();
            Boolean value = (Boolean) genericBots.get(key);
            if (value == idleStatus)
            {
                idleBotNames.addElement(key);
            }
        }

        if (idleBotNames.size() > 0)
        {
            int randomIndex = random.nextInt(idleBotNames.size());
            String victimName = (String)idleBotNames.elementAt(randomIndex);

            genericBots.remove(victimName);
            genericBots.put(victimName, busyStatus);

            return victimName;
        }

        return null;
    }
}
