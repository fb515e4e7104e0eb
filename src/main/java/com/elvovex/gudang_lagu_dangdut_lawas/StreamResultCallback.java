package com.elvovex.gudang_lagu_dangdut_lawas;

/**
 * This callback passes load results to the outer activity and records the location of a stream
 * that failed.
 */
final class StreamResultCallback implements DataLoader.LoadCallback {
	final Audioplayer_1579959000_79f74426c4 outer;
	final AudioItem item;

	StreamResultCallback(Audioplayer_1579959000_79f74426c4 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoadResult(LoadResult result) {
        // The result is paired with the item this callback was created for, not with whatever item
        // the activity holds when it arrives.
        outer.setLoadResult(item, result);
    }

    @Override
    public final void onError(String location, int errorCode) {
        // Only error codes -3 and -1 record the location; other codes are ignored.
        if (errorCode == DataLoader.ERROR_NOT_AUDIO || errorCode == DataLoader.ERROR_CONNECTION)
        	outer.lastError = location;
    }
}
