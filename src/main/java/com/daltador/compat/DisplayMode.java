/*
 * Three render modes; only SEE_THROUGH answers true from seeThrough.
 */
package com.daltador.compat;

public enum DisplayMode {
    NORMAL,
    SEE_THROUGH,
    POLYGON_OFFSET;

    public boolean seeThrough() {
        return this == SEE_THROUGH;
    }
}
