package com.elvovex.gudang_lagu_dangdut_lawas;

/**
 * This listener fills the outer activity's info fields from the fetched track info and then shows
 * dialog 2.
 */
final class TrackInfoFieldsListener implements TrackInfoListener {
	final Audioplayer_1579959000_79f74426c4 outer;
	final AudioItem item;

	TrackInfoFieldsListener(Audioplayer_1579959000_79f74426c4 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
	    // Dialog 3 is the loading dialog, dialog 2 shows the track info
	    outer.removeDialog(AudioPlayerActivity.DIALOG_PROGRESS);
	    outer.cancelTrackInfoWork();
	    
	    // Title and path always come from the item, never from the tags; the tag's genre is not
	    // used.
	    outer.infoTitle = item.title;
	    // With no track info the artist, album and year are set to empty strings, so values
	    // from an earlier track are not shown.
	    if(trackInfo != null) {
	        outer.infoArtist = trackInfo.artist;
	        outer.infoAlbum = trackInfo.album;
	        outer.infoYear = trackInfo.year;
	    }
	    else {
	    	outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
	    }
	    // TrackInfo has no comment, so this field is always blanked.
	    outer.infoComment = "";
	    outer.infoPath = item.location;
	    
	    outer.removeTrackInfoDialog();
	    outer.showingInfo = true;
	    // Runs after the fields are set, unlike ShowTrackPathTask, which forgets the item first.
	    outer.forgetTrackInfoItem();
	    outer.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
	}
}
