/*
 * Combines several named hiscore stores. Reads of scores, raw strings, list names and items go to
 * the store chosen by setActiveReader, while qualifies, writeScore and clearCache go to every
 * registered store. With no stores, reads return null, writes do nothing and qualifies is false.
 */
package com.dornetor.theatre3.hiscore.store;

import com.dornetor.theatre3.hiscore.HiscoreMenu;
import com.dornetor.theatre3.hiscore.ScoreEntry;

import java.util.Enumeration;
import java.util.Hashtable;

public class MultiHighscore extends HighscoreStore
{
    /**
     * Maps names to stores; Hashtable key order is unspecified, so the stores are visited in no
     * fixed order.
     */
    private Hashtable readers = new Hashtable();
    /**
     * setActiveReader must name a registered store before any read, because looking up an unknown
     * key gives null and the call on it throws.
     */
    private String currentKey = "";

    public MultiHighscore(HiscoreMenu owner, int scoresPerPage, int pageCount)
    {
        super(owner, scoresPerPage, pageCount);
    }

    /**
     * Skips the base cache: each call goes straight to the active store, which keeps its own
     * cache.
     */
    public ScoreEntry[] loadScores(int page, int table)
    {
        if(readers.isEmpty())
            return null;
        return ((HighscoreStore)readers.get(currentKey)).loadScores(page, table);
    }
    
    /**
     * True if the score places in any store, so one store where it ranks is enough.
     */
    public boolean qualifies(int[] pages, float score)
    {
        boolean fail = false;
        
        if (readers.isEmpty())
            return false;
            
        Enumeration e = readers.keys();
        while(e.hasMoreElements())
        {
            HighscoreStore hr = (HighscoreStore)readers.get(e.nextElement());
            if(hr.qualifies(pages, score))
                fail = true;
        }
        
        return fail;
    }
    
    public void setActiveReader(String name)
    {
        if(!readers.containsKey(name))
            throw new IllegalArgumentException("No such HighscoreReader: " + name);
        this.currentKey = name;
    }
    
    public void addReader(HighscoreStore hr, String name)
    {
        // A name that is already registered keeps its first store, and the new one is ignored
        // without notice.
        if(readers.containsKey(name))
            return;
        this.readers.put(name, hr);
    }

    String readRaw(int page, int table)
    {
        if(readers.isEmpty())
            return null;
        
        return ((HighscoreStore)readers.get(currentKey)).readRaw(page, table);
    }

    void writeScore(int page, ScoreEntry score, String customItem)
    {
        if(readers.isEmpty())
            return;
        
        Enumeration e = readers.keys();
        while(e.hasMoreElements())
        {
            HighscoreStore hr = (HighscoreStore)readers.get(e.nextElement());
            hr.writeScore(page, score, customItem);
        }
    }

    public String readName(int page, int table)
    {
        if(readers.isEmpty())
            return null;
        
        return ((HighscoreStore)readers.get(currentKey)).readName(page, table);
    }

    public void clearCache()
    {
        if(readers.isEmpty())
            return;
        
        Enumeration e = readers.keys();
        while(e.hasMoreElements())
        {
            HighscoreStore hr = (HighscoreStore)readers.get(e.nextElement());
            hr.clearCache();
        }
    }

    public String readItem(int page, int table, int itemIndex)
    {
        if(readers.isEmpty())
            return null;
        
        return ((HighscoreStore)readers.get(currentKey)).readItem(page, table, itemIndex);
    }
}
