/*
 * Keeps hiscores on a server, reached through HttpRequest with the configured URL and game key.
 * Reads send a short query naming page and table and decode the reply with StringCodec. Writes
 * encode the name and score, sign them with an MD5 checksum and post them. Failed requests are
 * caught: reads give null or default scores, and writes only print a message.
 */
package com.dornetor.theatre3.hiscore.store;

import com.dornetor.theatre3.hiscore.HiscoreMenu;
import com.dornetor.theatre3.hiscore.ScoreEntry;
import com.dornetor.theatre3.math.MD5Digest;
import com.dornetor.theatre3.web.HttpRequest;
import com.dornetor.theatre3.util.StringCodec;

public class OnlineHighscore extends HighscoreStore
{
    String serverUrl = "";
    String gameKey = "";
    int pageHint = 0;
    
    public OnlineHighscore(HiscoreMenu owner, int scoresPerPage, String serverUrl, String gameKey, int pageCount)
    {
        super(owner, scoresPerPage, pageCount);
        this.serverUrl = serverUrl;
        this.gameKey = gameKey;
    }
    
    public String post(String postData) throws Exception
    {
        return HttpRequest.request(serverUrl, gameKey, postData);
    }

    void writeScore(int page, ScoreEntry score, String customItem)
    {
        this.submitScore(page, score, customItem);
    }

    /**
     * The argument order swaps here, since downloadScores takes the table first.
     */
    String readRaw(int page, int table)
    {
        return downloadScores(table, page);
    }

    String readItem(int page, int table, int itemIndex)
    {
        try
        {
            String req = "&a=ic&p=" + page + "&d=" + table + "&i=" + itemIndex;
            return StringCodec.decode(post(req));
        }
        catch (Exception e)
        {
            // Any failure, including a decode error, gives null rather than the empty string the
            // local store returns.
            return null;
        }
    }

    public String readName(int page, int table)
    {
        try
        {
            String req = "&a=lc&p=" + page + "&d=" + table;
            return StringCodec.decode(post(req));
        }
        catch (Exception e)
        {
            return null;
        }
    }
    
    private void submitScore(int page, ScoreEntry score, final String customItem)
    {
        System.out.println("Sending scores...");
        final MD5Digest digest = new MD5Digest();

        String score_encrypted = StringCodec.encode(this.owner.scoreFormat.format(score.getScore()));
        String name_encrypted  = StringCodec.encode(score.getName());
        // The name is encoded twice for the request but only once in the checksum input.
        final String name_super_encrypted = StringCodec.encode(name_encrypted);

        // checksum
        String checksum = "";
        checksum += "%ENCRYPTEDNAME%=";
        checksum += name_encrypted;
        checksum += "+%ENCRYPTEDSCORE%=";
        checksum += score_encrypted;
        checksum += "+%ENCRYPTEDPAGE%=";
        checksum += page;
        // For page 3 the digest input reads
        // %ENCRYPTEDNAME%=<name>+%ENCRYPTEDSCORE%=<score>+%ENCRYPTEDPAGE%=3, turned into bytes
        // with the platform's default charset.
        digest.update(checksum.getBytes());

        checksum = StringCodec.toHex(digest.digest());

        String post_params = "a=s&n=" + name_super_encrypted + "&s=" + score_encrypted +
            "&p=" + page + "&c=" + checksum;

        // The custom item is sent only when one is given, and is encoded twice like the name.
        if(customItem != null)
        {
            String item_encrypted = StringCodec.encode(customItem);
            String item_super_encrypted = StringCodec.encode(item_encrypted);
            post_params += "&u=" + item_super_encrypted;
        }

        System.out.println("Params: " + post_params);

        String result = "";
        try
        {
            result = post(post_params);
        }
        catch(Exception e)
        {
            result = "";
        }

        // Any reply containing ok counts as success; either way the outcome is only printed, so
        // callers cannot tell whether the score was stored.
        if(result.indexOf("ok") != -1)
        {
            System.out.println("Score sent ok!");
        }
        else
        {
            System.out.println("Server responded with \"" + result.trim() + "\", score not sent.");
        }
    }

    private String downloadScores(int table, int page)
    {
        String results = "";

        try
        {
            String params = "&a=r&d=" + table + "&p=" + page;
            results = post(params);
            System.out.println("Scores loaded ok (p=" + page + ")");
        }
        catch(Exception e)
        {
            System.out.println("Could not download scores");
            // Default scores come back already in plain list form, without the decode that is
            // applied to a server reply.
            return encodeScores(defaultScores());
        }

        return StringCodec.decode(results);
    }
}
