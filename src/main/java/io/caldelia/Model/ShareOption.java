/*
 * Pairs a share action type, one of the three integer constants, with the label shown for it.
 */
package io.caldelia.Model;

public class ShareOption {

    public static final int SHARE_OPTION_RATE = 0;
    public static final int SHARE_OPTION_FB = 1;
    public static final int SHARE_OPTION_TW = 2;

    public int shareOptionType;
    public String label;

    public ShareOption(int shareOptionType, String label) {
        this.shareOptionType = shareOptionType;
        this.label = label;
    }
}
