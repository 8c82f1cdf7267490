package com.dornetor.vistap.rank;

/**
 * Race that a RaceTracker follows.
 */
public class RaceEvent {
}
