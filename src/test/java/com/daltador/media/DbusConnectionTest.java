package com.daltador.media;

import static com.daltador.media.MediaBus.PATH;
import static com.daltador.media.MediaBus.PLAYER;
import static com.daltador.media.MediaBus.PROPERTIES;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class DbusConnectionTest {

    @Test
    void readsMpvTrackAndPauseOverRealBus() throws Exception {
        try (MediaBus media = new MediaBus()) {
            String name = media.play("Glass River", "The Lanterns", "Night Maps", false);
            try (DbusConnection bus = DbusConnection.openSessionBus(2000)) {
                Map<?, ?> props = (Map<?, ?>) bus.call(name, PATH, PROPERTIES, "GetAll", 2000, PLAYER).get(0);
                Map<?, ?> meta = (Map<?, ?>) props.get("Metadata");
                assertEquals("Glass River", meta.get("xesam:title"));
                assertEquals(List.of("The Lanterns"), meta.get("xesam:artist"));
                assertEquals("Night Maps", meta.get("xesam:album"));
                assertEquals(10_000_000L, meta.get("mpris:length"));
                assertEquals("Playing", props.get("PlaybackStatus"));
                assertTrue((Long) props.get("Position") >= 0);

                media.send(name, "Pause");
                MediaBus.await(() -> {
                    try {
                        Object status = bus.call(name, PATH, PROPERTIES, "Get", 2000, PLAYER, "PlaybackStatus").get(0);
                        return "Paused".equals(status) ? status : null;
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                });

                DbusConnection.DbusError gone = assertThrows(DbusConnection.DbusError.class,
                    () -> bus.call("org.mpris.MediaPlayer2.none", PATH, PROPERTIES, "GetAll", 2000, PLAYER));
                assertEquals("org.freedesktop.DBus.Error.NameHasNoOwner", gone.name);
            }
        }
    }

    @Test
    void noBusIsAnIOException() {
        assertThrows(IOException.class, () -> DbusConnection.openSessionBus(2000));
    }

    @Test
    void busAddressesKeepUnixEntriesInOrderAndUnescape() {
        assertEquals("[abstract:/tmp/a,b, path:/run/bus]", DbusConnection.sessionBusAddresses(
            "tcp:host=localhost,port=1;unix:abstract=/tmp/a%2cb,guid=1;unix:path=/run/bus", null, 0).toString());
    }
}
