package com.elvovex.gudang_lagu_dangdut_lawas;

/**
 * This callback passes load results to the outer activity and records the name of a file that
 * failed.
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
        outer.setLoadResult(item, result);
    }

    @Override
    public final void onError(String filename, int status) {
        // Only statuses -3 and -1 record the file name; other status values are ignored.
        if (status == DataLoader.ERROR_NOT_AUDIO || status == DataLoader.ERROR_CONNECTION)
        	outer.failedFileName = filename;
    }
}
