package com.renvafen.aualburda;

/**
 * Fallback that opens the edit dialog with only the title and location filled in.
 */
final class Audio453437$18 implements Runnable {
    final Audio453437 outer;
    final AudioItem item;
    
    Audio453437$18(final Audio453437 parentArg,
            final AudioItem item) {
        super();

        this.outer = parentArg;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, so the progress dialog never stays under the edit dialog.
        this.outer.removeDialog(3);
        Audio453437.access$5300(this.outer);
        Audio453437.access$5500(this.outer);
        this.outer.editTitle = this.item.title;
        this.outer.editArtist = "";
        this.outer.editAlbum = "";
        this.outer.editGenre = "";
        this.outer.editComment = "";
        this.outer.editLocation = this.item.location;
        Audio453437.access$5100(this.outer);
        this.outer.editPending = true;
        this.outer.showDialog(2);
    }
}
