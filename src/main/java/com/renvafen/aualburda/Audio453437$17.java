package com.renvafen.aualburda;

/**
 * Fills the edit fields from fetched metadata, then opens the edit dialog (id 2) after the
 * progress dialog (id 3) is dismissed.
 */
final class Audio453437$17 implements TrackInfoListener {
    final Audio453437 outer;
    final AudioItem item;
    Audio453437$17(final Audio453437 parentArg,
            final AudioItem itemArg) {
        super();

        this.outer = parentArg;
        this.item = itemArg;
    }

    @Override
    public final void onMetadata(final TrackMetadata meta) {
        this.outer.removeDialog(3);
        Audio453437.access$5300(this.outer);

        this.outer.editTitle = this.item.title;
        // Null metadata still opens the dialog, with artist, album and genre left empty.
        if(meta != null) {
            this.outer.editArtist = meta.artist;
            this.outer.editAlbum = meta.album;
            this.outer.editGenre = meta.genre;
        } else {
            this.outer.editArtist = "";
            this.outer.editAlbum = "";
            this.outer.editGenre = "";
        }
        this.outer.editComment = "";
        this.outer.editLocation = this.item.location;

        Audio453437.access$5100(this.outer);
        // editPending is set before showDialog, so the dialog sees the pending edit when it is
        // created.
        this.outer.editPending = true;
        Audio453437.access$5500(this.outer);

        this.outer.showDialog(2);
    }
}
