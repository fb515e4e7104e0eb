package com.elvovex.gudang_lagu_dangdut_lawas;

/**
 * Forwards the result of loading one audio item to the player activity.
 */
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
	public final void onError(String reason, int reasonNo) {
		// Only reason codes -3 and -1 keep their message; other errors are dropped silently.
		if (reasonNo == DataLoader.ERROR_NOT_AUDIO || reasonNo == DataLoader.ERROR_CONNECTION) {
			outer.lastErrorMessage = reason;
		}
	}
}
