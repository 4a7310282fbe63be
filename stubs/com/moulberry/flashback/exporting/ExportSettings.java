// Stand-in for the Flashback replay mod's export settings: the range of replay ticks to export.
package com.moulberry.flashback.exporting;

public record ExportSettings(int startTick, int endTick) {
}
