package com.elvovex.gudang_lagu_dangdut_lawas;

/**
 * Passes a track load result on to the player and keeps the location of selected errors.
 */
final class TrackLoadCallback implements DataLoader.LoadCallback {

	final AudioItem item;
	final Audioplayer_1579955968_0886a982d8 outer;

	TrackLoadCallback(Audioplayer_1579955968_0886a982d8 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoadResult(LoadResult loadResult) {
		// The result is passed back together with the item this callback was created for, not the
		// activity's current one.
		outer.setLoadResult(item, loadResult);
	}

	@Override
	public final void onError(String location, int errorCode) {
		// Only error codes -3 and -1 are stored as the last error; other codes are dropped.
		if (errorCode == DataLoader.ERROR_NOT_AUDIO || errorCode == DataLoader.ERROR_CONNECTION)
			outer.lastError = location;
	}

}
