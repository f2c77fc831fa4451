package io.caldelia.Model;

/**
 * The "_links" object of a tracks page: "next": {"href": ...}.
 */
public class Links {

    public Link next;

    public static class Link {
        public String href;
    }
}
