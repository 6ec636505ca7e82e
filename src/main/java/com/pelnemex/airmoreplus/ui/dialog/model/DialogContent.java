package com.pelnemex.airmoreplus.ui.dialog.model;

/**
 * Texts of a NormalDialog2: title, message and the two button labels; singleButton shows only the
 * left one.
 */
public class DialogContent {
    public String title;
    public String content;
    public String leftText;
    public String rightText;
    public boolean singleButton;

    /**
     * rightText is stored even when singleButton is set; leaving the right button out is up to the
     * dialog.
     */
    public DialogContent(String title, String content, String leftText, String rightText, boolean singleButton) {
        this.title = title;
        this.content = content;
        this.leftText = leftText;
        this.rightText = rightText;
        this.singleButton = singleButton;
    }
}
