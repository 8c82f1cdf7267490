/*
 * Keeps hiscore lists locally: as browser cookies when the owner's component is an Applet, and
 * otherwise in a properties file loaded at construction together with default lists for every page
 * and table. writeScore loads each table of a page, inserts the new score at its ranked place,
 * shifts the stored custom items to match and persists the list. readRaw, readName and readItem
 * read from whichever backend applies. Keys encode page and table, so each list and each item has
 * its own entry.
 */
package com.dornetor.theatre3.hiscore.store;

import com.dornetor.theatre3.hiscore.HiscoreMenu;
import com.dornetor.theatre3.hiscore.Paging;
import com.dornetor.theatre3.hiscore.ScoreEntry;
import com.dornetor.theatre3.loading.HolderLoader;
import com.dornetor.theatre3.loading.MediaLoader;
import com.dornetor.theatre3.web.Cookies;

import java.applet.Applet;
import java.io.FileOutputStream;
import java.util.Properties;

public class LocalHighscore extends HighscoreStore
{
    public static String fileName = "hiscores.dat";
    public static String appletKey = "score";
    /**
     * Holds the loaded scores and custom items; in file mode, persist writes scores here and saves
     * the whole set.
     */
    Properties properties = null;
    Properties defaults = null;
    
    public LocalHighscore(HiscoreMenu owner, int scoresPerPage, int pageCount)
    {
        super(owner, scoresPerPage, pageCount);

        // createDefaults reads owner.getPageCount and the table count, so the owner must already
        // be set up when this store is built.
        defaults = createDefaults();
        HolderLoader hl = new HolderLoader((owner.component));
        properties = hl.loadProperties(fileName, defaults);
    }
    
    private Properties createDefaults()
    {
        Properties res = new Properties();
        for(int p = 0; p < owner.getPageCount(); p++)
        {
            for(int t = 0; t < Paging.tableCount(pageCount); t++)
            {
                String default_s = defaultScoreString();
                res.setProperty(scoreKey(t, p), default_s);
            }
        }
        return res;
    }
    
    private String scoreKey(int table, int page)
    {
        // For example, table 1 of page 2 gives score.p2.d1.
        return "score.p" + page + ".d" + table;
    }

    private String customItemKey(int table, int page, int itemIndex)
    {
        return "custitem.p" + page + ".d" + table + ".i" + itemIndex;
    }

    /**
     * The first table of the first page keeps the plain key that earlier cookies use.
     */
    private String cookieKey(int table, int page)
    {
        // So (0,0) gives appletKey alone, and (1,0) gives appletKey followed by .p0.d1.
        return appletKey + (page == 0 && table == 0 ? "" : ".p" + page + ".d" + table);
    }

    private String customListKey(int table, int page)
    {
        return "custlist.p" + page + ".d" + table;
    }

    private void resetScores(int page, int table)
    {
        persist(table, page, defaultScores());
    }

    private String defaultScoreString()
    {
        return encodeScores(defaultScores());
    }
    
    private void persist(int table, int page, ScoreEntry[] scores)
    {
        String s_scores = encodeScores(scores);

        // In cookie mode only cookies are written; the properties entry for this list stays as it
        // was.
        if(owner.component instanceof Applet)
        {
            // save to cookie
            try
            {
                Cookies.setCookie((Applet)((owner.component)), cookieKey(table, page), s_scores);
                // Custom items that writeScore placed in properties are copied to cookies for each
                // rank that has one.
                for(int k = 0; k < scoresPerPage; k++)
                {
                    String item = properties.getProperty(customItemKey(table, page, k));
                    if(item != null)
                        Cookies.setCookie((Applet)((owner.component)), customItemKey(table, page, k), item);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            // save to properties
            try
            {
                FileOutputStream fos = new FileOutputStream(MediaLoader.getMediaFilename(fileName, owner.component));
                properties.setProperty(scoreKey(table, page), s_scores);
                // store rewrites the whole file, so custom items set earlier by writeScore are
                // saved along with the scores.
                properties.store(fos, "scores");
                fos.flush();
                fos.close();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    void writeScore(int page, ScoreEntry score, String customItem)
    {
        // Each table of the page is updated on its own, and a table whose list fails to load is
        // skipped.
        for (int t = 0; t < Paging.tableCount(pageCount); t ++)
        {   
            ScoreEntry[] entries = loadScores(page, t);
            if(entries == null)
                continue;
            boolean added = false;
            int idx = 0;
            int j = 0;
            ScoreEntry[] newScores = new ScoreEntry[scoresPerPage];
            String[] newCustomItems = new String[scoresPerPage];
            // Trace with higher-is-better ordering, list 90,80,70 and score 85. Rank 0 keeps 90.
            // Rank 1 takes 85 and sets idx to 1. Rank 2 takes 80 through the lagging index j, and
            // 70 drops off the end. A tie counts as reached, so the new score goes above an equal
            // one.
            for(int i = 0; i < scoresPerPage; i++)
            {
                if(added)
                {
                    newScores[i] = entries[j];
                    j++;
                }
                else if(owner.cellRenderer.reached(score.getScore(), entries[j].getScore()))
                {
                    newScores[j] = score;
                    added = true;
                    idx = j;
                }
                else
                {
                    newScores[i] = entries[j];
                    j++;
                }
            }

            if(added)
            {
				// Custom items move down one rank, from the bottom up to just below idx, so each
				// stays with its score. With idx 1 and three ranks, item 1 moves to rank 2 and the
				// old item 2 is overwritten.
				for(int k = (scoresPerPage-1); k > idx; k--)
				{
				    String tmp = readItem(page, t, k-1);
				    if(tmp != null)
				    {
				        properties.remove(customItemKey(t, page, k-1));
				        properties.setProperty(customItemKey(t, page, k), tmp);
				    }
				}
	
	            properties.setProperty(customItemKey(t, page, idx), customItem == null ? "" : customItem);
	            persist(t, page, newScores);
            }
        }
    }

    String readRaw(int page, int table)
    {
        String result = "";

        if(owner.component instanceof Applet)
        {
            // read from cookie
            try
            {
                result = Cookies.getCookieValue((Applet)((owner.component)), cookieKey(table, page));
                // An empty cookie means no list exists yet, so defaults are written to the cookie
                // and returned.
                if(result.equals(""))
                {
                    resetScores(page, table);
                    return defaultScoreString();
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            // read from properties
            try
            {
                result = properties.getProperty(scoreKey(table, page));
            }
            catch(Exception e)
            {
                e.printStackTrace(System.out);
            }
        }
        
        // A failed read leaves result as last assigned; fillCache rejects it only if it is null.
        return result;
    }

    /**
     * Reads the custom list name for a table and page; a missing value gives an empty string.
     */
    public String readName(int page, int table)
    {
        String result = "";

        if(owner.component instanceof Applet)
        {
            // read from cookie
            try
            {
                result = Cookies.getCookieValue((Applet)(owner.component), customListKey(table, page));
                if(result == null)
                    result = "";
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            // read from properties
            try
            {
                result = properties.getProperty(customListKey(table, page));
                if(result == null)
                    result = "";
            }
            catch(Exception e)
            {
                e.printStackTrace(System.out);
            }
        }

        return result;
    }

    /**
     * Returns an empty string, never null, for a missing item, so writeScore moves every item,
     * empty ones included.
     */
    String readItem(int page, int table, int itemIndex)
    {
        String result = "";

        if(owner.component instanceof Applet)
        {
            // read from cookie
            try
            {
                result = Cookies.getCookieValue((Applet)(owner.component), customItemKey(table, page, itemIndex));
                if(result == null)
                    result = "";
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            // read from properties
            try
            {
                result = properties.getProperty(customItemKey(table, page, itemIndex));
                if(result == null)
                    result = "";
            }
            catch(Exception e)
            {
                e.printStackTrace(System.out);
            }
        }

        return result;
    }
}
