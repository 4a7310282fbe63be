package com.daltador.media;

/**
 * A message a media source wants shown once in chat: a language key and its arguments.
 */
public final class MediaNotice {

    private static final Object[] NONE = new Object[0];

    private final String key;
    private final Object[] args;

    public MediaNotice(String key, Object... args) {
        this.key = key;
        this.args = args != null ? args.clone() : NONE;
    }

    public String getKey() {
        return key;
    }

    /** Never null; a copy, so the notice stays unchanged. */
    public Object[] getArgs() {
        return args.clone();
    }
}
