package com.dormevan.songs.lasthits;

import java.util.List;

/**
 * The entries of a downloaded .m3u or .pls playlist, in their order.
 */
final class LoadedPlaylist {

    final List<String> entries;

    LoadedPlaylist(List<String> entries) {
        this.entries = entries;
    }
}
