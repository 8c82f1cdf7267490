package com.dornetor.vistap.rank;

/**
 * Sound of a rider.
 */
public class RiderSound {
}
