/*
 * Links one AudioItem's load to the player that requested it: a result goes to the player's
 * setLoadResult, while for the not-audio and connection errors the failed location becomes the
 * player's lastError.
 */
package com.elvovex.gudang_lagu_dangdut_lawas;

final class ItemLoadCallback implements DataLoader.LoadCallback {
	final Audioplayer_1579958956_0cea68a19d outer;

	final AudioItem item;

	ItemLoadCallback(Audioplayer_1579958956_0cea68a19d audioplayer, AudioItem audioItem) {
		outer = audioplayer;
		item = audioItem;
	}

	@Override
	public final void onLoadResult(LoadResult loadResult) {
		outer.setLoadResult(item, loadResult);
	}

	@Override
	public final void onError(String location, int errorCode) {
		// Only error codes -3 and -1 keep their location; other errors are dropped silently.
		if (errorCode == DataLoader.ERROR_NOT_AUDIO || errorCode == DataLoader.ERROR_CONNECTION) {
			outer.lastError = location;
		}
	}
}
