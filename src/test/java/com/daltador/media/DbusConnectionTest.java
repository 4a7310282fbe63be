/*
 * Tests DbusConnection on a private session bus started by MediaBus: a call to an unowned name
 * must raise DbusError with the bus's error name, and parsing a session bus address string keeps
 * only unix entries, in order, with escapes decoded.
 */
package com.daltador.media;

import static com.daltador.media.MediaBus.PATH;
import static com.daltador.media.MediaBus.PLAYER;
import static com.daltador.media.MediaBus.PROPERTIES;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** DbusConnection's error reply and address rules; reading a player through it is MprisSessionTest's. */
class DbusConnectionTest {

    @Test
    void callToANameWithNoOwnerIsADbusErrorNamingIt() throws Exception {
        // MediaBus skips the test when the D-Bus tools are missing; both are closed when the block
        // ends.
        try (MediaBus media = new MediaBus(); DbusConnection bus = DbusConnection.openSessionBus(2000)) {
            DbusConnection.DbusError gone = assertThrows(DbusConnection.DbusError.class,
                () -> bus.call("org.mpris.MediaPlayer2.none", PATH, PROPERTIES, "GetAll", 2000, PLAYER));
            assertEquals("org.freedesktop.DBus.Error.NameHasNoOwner", gone.name);
        }
    }

    @Test
    void busAddressesKeepUnixEntriesInOrderAndUnescape() {
        // The tcp entry is dropped, each unix entry yields its abstract or path value, %2c decodes
        // to a comma, and extra keys such as guid are ignored.
        assertEquals("[abstract:/tmp/a,b, path:/run/bus]", DbusConnection.sessionBusAddresses(
            "tcp:host=localhost,port=1;unix:abstract=/tmp/a%2cb,guid=1;unix:path=/run/bus", null, 0).toString());
    }
}
