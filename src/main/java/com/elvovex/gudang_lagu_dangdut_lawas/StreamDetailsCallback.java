/*
 * Forwards a stream-details load for one item to the activity: a result goes to setLoadResult with
 * the item that was requested, and some errors leave their location in lastError.
 */
package com.elvovex.gudang_lagu_dangdut_lawas;

final class StreamDetailsCallback
    implements DataLoader.LoadCallback
{
    final Audioplayer_1579956009_51100dcdb9 outer;
    final AudioItem item;

    @Override
    public final void onLoadResult(LoadResult result)
    {
        // The item is the one captured at construction, so the result is tied to the item that was
        // requested.
        outer.setLoadResult(item, result);
    }

    @Override
    public final void onError(String location, int errorCode)
    {
        // Only error codes -3 and -1 are stored. Others are ignored.
        if(errorCode == DataLoader.ERROR_NOT_AUDIO || errorCode == DataLoader.ERROR_CONNECTION)
            outer.lastError = location;
    }

    StreamDetailsCallback(Audioplayer_1579956009_51100dcdb9 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }
}
