package de.zalritro.idgard.utils;

/**
 * Emoji rendering of chat text; the platform fonts draw emoji, so the text is shown as it is.
 */
public class Emoji {

    public static CharSequence replaceInText(String text) {
        return text;
    }
}
