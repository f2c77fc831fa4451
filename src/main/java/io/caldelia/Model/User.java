/*
 * A track's user; Track reports its username as the artist.
 */
package io.caldelia.Model;

public class User {

    public String username;
}
