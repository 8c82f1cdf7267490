/*
 * Shared logic for hiscore stores that keep each table and page as one pipe-separated string.
 * Subclasses supply raw reads and writes. loadScores reads through a cache indexed by table then
 * page and parses the string into ScoreEntry objects; encodeScores and defaultScores build strings
 * in the same format. The owner's cellRenderer supplies the ordering, used both to test whether a
 * score places and to generate default scores.
 */
package com.dornetor.theatre3.hiscore.store;

import com.dornetor.theatre3.hiscore.HiscoreMenu;
import com.dornetor.theatre3.hiscore.Paging;
import com.dornetor.theatre3.hiscore.ScoreEntry;

public abstract class HighscoreStore
{
    HiscoreMenu owner;
    int scoresPerPage;
    int pageCount;

    /**
     * Built on first read and dropped by clearCache, after which reads go back to readRaw.
     */
    private String[][] cache = null;
    
    abstract void writeScore(int page, ScoreEntry entry, String customItem);
    abstract String readRaw(int page, int table);
    abstract String readItem(int page, int table, int itemIndex);
    public abstract String readName(int page, int table);
    
    public HighscoreStore(HiscoreMenu owner, int scoresPerPage, int pageCount)
    {
        this.owner = owner;
        this.scoresPerPage = scoresPerPage;
        this.pageCount = pageCount;
    }

    /**
     * Returns true if the score reaches the last, lowest-ranked entry of the last table on any of
     * the given pages; pages whose list fails to parse are skipped.
     */
    public boolean qualifies(int[] pages, float score)
    {
        boolean fail = false;
        for (int i = 0; i < pages.length; i ++)
        {
            ScoreEntry[] allNames = loadScores(pages[i], Paging.lastTable(this.pageCount));
            if(allNames != null && owner.cellRenderer.reached(score, allNames[(allNames.length - 1)].getScore()))
            {
                fail = true;
            }
        }

        return fail;
    }

    public void addScores(int[] pages, float score, String name, String customItem)
    {
        this.owner.startRefresh(false);
        for (int i = 0; i < pages.length; i ++)
        {
            ScoreEntry newScore = new ScoreEntry(name, score);
            writeScore(pages[i], newScore, customItem);
        }
        this.owner.finishRefresh();
    }

    public ScoreEntry[] loadScores(int page, int table)
    {
        this.owner.startRefresh(true);
        String raw = getCached(page, table);

        this.owner.finishRefresh();

        // A string shorter than three characters is treated as no list and yields null.
        if (raw.length() < 3)
        {
            return null;
        }
        try
        {
            // The format is count|name|score|... For example, 2|AAA|90|BBB|80| gives count 2 and
            // then two entries. A count other than scoresPerPage, or a bad number, is printed and
            // yields null.
            var enc = raw.split("[|]");
            int encIdx = 0;

            int scrs = Integer.parseInt(enc[(encIdx ++)]);

            if (scrs != scoresPerPage)
            {
                throw new Exception("Invalid hiscore amount");
            }

            var scores = new ScoreEntry[scrs];
            for (int i = 0; i < scrs; i++)
            {
                String name = enc[(encIdx ++)];
                float score = Float.parseFloat(enc[(encIdx ++)]);

                scores[i] = new ScoreEntry(name.trim(), score);
            }

            return scores;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }
    
    private void fillCache(int page, int table)
    {
        String res = readRaw(page, table);
        // A null read becomes a NullPointerException here; getCached runs outside the try in
        // loadScores, so the exception reaches the caller.
        if(res == null)
            throw new NullPointerException();
        cache[table][page] = res;
    }
    
    private String getCached(int page, int table)
    {
        if(cache == null)
            cache = new String[Paging.tableCount(pageCount)][owner.getPageCount()];
        if(cache[table][page] == null)
            fillCache(page, table);
        return cache[table][page];
    }

    public void clearCache()
    {
        cache = null;
    }

    protected String encodeScores(ScoreEntry[] scores)
    {
        String encoded = "";
        encoded += scoresPerPage + "|";
        // Needs at least scoresPerPage entries; a name containing a pipe would split into extra
        // fields when loaded.
        for (int i = 0; i < scoresPerPage; i++)
        {
            encoded += scores[i].getName() + "|";
            encoded += owner.scoreFormat.format(scores[i].getScore()) + "|";
        }
        return encoded;
    }

    protected ScoreEntry[] defaultScores()
    {
        ScoreEntry[] ret = new ScoreEntry[scoresPerPage];
        float[] scores = owner.cellRenderer.generate(scoresPerPage);

        for(int i = 0; i < scoresPerPage; i ++)
        {
            float score = scores[i];
            ret[i] = new ScoreEntry(HiscoreMenu.vendor, score);
        }

        return ret;
    }
}
