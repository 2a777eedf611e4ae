/*
 * TextHolder subclass adding nothing; the text passes straight to TextHolder's constructor.
 */
package com.evremex.health.event;

public class SimpleTextHolder extends TextHolder {

    public SimpleTextHolder(String text) {
        super(text);
    }

}
