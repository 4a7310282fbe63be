// Stand-in for the Flashback replay mod's replay metadata: the identifier a recording and its replay share.
package com.moulberry.flashback;

import java.util.UUID;

public final class ReplayMetadata {
    private final UUID replayIdentifier;

    public ReplayMetadata(UUID replayIdentifier) {
        this.replayIdentifier = replayIdentifier;
    }
}
