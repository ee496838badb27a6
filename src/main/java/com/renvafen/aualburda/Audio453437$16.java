package com.renvafen.aualburda;

/**
 * Forwards a track-load result for one item to its activity and tracks path changes.
 */
final class Audio453437$16 implements TrackLoader.TrackLoadListener {
    final Audio453437 outer;
    final AudioItem item;
    
    Audio453437$16(final Audio453437 parentArg, final AudioItem itemArg) {
        super();

        this.outer = parentArg;
        this.item = itemArg;
    }
    
    @Override
    public final void onTrackLoaded(final TrackResult result) {
        Audio453437.access$3300(this.outer, this.item, result);
    }

    @Override
    public final void onPathChanged(final String pathArg, final int status) {
        // only the statuses -3 and -1 take over the path
        if (status != -3 && status != -1) {
            return;
        }
        this.outer.currentPath = pathArg;
    }
}
