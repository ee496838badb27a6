package com.renvafen.aualburda;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of the asset whose descriptor is given to execute(), then closes the descriptor.
 * The listener is given a null uri.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackResult doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read; no argument or a null one gives an empty result.
        AssetFileDescriptor afd = ((params != null) && (params.length > 0)) ? params[0] : null;
        if (afd == null) {
            return TrackResult.empty();
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length select the asset's bytes within the file the descriptor points
            // into.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return MetadataTask.readResult(retriever);
        } catch (RuntimeException e) {
            // thrown when the asset cannot be read
            return TrackResult.empty();
        } finally {
            // The retriever and the descriptor are released on every path, including the return
            // from readResult.
            MetadataTask.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
