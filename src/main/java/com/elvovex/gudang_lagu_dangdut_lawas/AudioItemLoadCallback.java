package com.elvovex.gudang_lagu_dangdut_lawas;

/**
 * Forwards the result of loading an item to the player.
 */
final class AudioItemLoadCallback implements DataLoader.LoadCallback {
    final Audioplayer_1579959034_3879bb0634 player;
    final AudioItem item;

    AudioItemLoadCallback(Audioplayer_1579959034_3879bb0634 audioplayer, AudioItem audioItem) {
        player = audioplayer;
        item = audioItem;
    }

    @Override
    public final void onLoadResult(LoadResult loadResult) {
        player.setLoadResult(item, loadResult);
    }

    @Override
    public final void onError(String location, int errorCode) {
        // Only these two codes keep the location.
        if (errorCode == DataLoader.ERROR_NOT_AUDIO || errorCode == DataLoader.ERROR_CONNECTION) {
            player.lastError = location;
        }

    }
}
