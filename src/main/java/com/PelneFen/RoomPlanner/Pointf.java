/*
 * A mutable pair of public float coordinates, where the no-argument constructor gives the origin
 * (0, 0).
 */
package com.PelneFen.RoomPlanner;

public class Pointf {
    public float x;
    public float y;
    public Pointf() {
        x = y = 0.0f;
    }
    public Pointf(float inX, float inY) {x = inX; y = inY;}
}
