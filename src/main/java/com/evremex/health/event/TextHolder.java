/*
 * Mutable text holder; the constructor goes through setText, so both ways of storing text behave
 * alike.
 */
package com.evremex.health.event;

public class TextHolder {

    private String text;

    public TextHolder(String text) {
        this.setText(text);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

}
