/*
 * Holds a player name and a score fixed at construction; getName hands back a new String built
 * from the stored name.
 */
package com.dornetor.theatre3.hiscore;

/**
 * Highscore data container 
 */
public class ScoreEntry {
  /**
   * Backing data
   */
  private String name;
  private float score;

  public ScoreEntry(String name, float score) {
    this.name = name;
    this.score = score;
  }

  public String getName() {
    return new String(name);
  }

  public float getScore() {
    return score;
  }
}
