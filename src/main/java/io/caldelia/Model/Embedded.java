package io.caldelia.Model;

/**
 * The "_embedded" object of a track: its user and its stats.
 */
public class Embedded {

    public User user;
    public Stats stats;
}
