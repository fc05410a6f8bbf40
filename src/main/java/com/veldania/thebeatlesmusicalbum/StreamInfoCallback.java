package com.veldania.thebeatlesmusicalbum;

final class StreamInfoCallback implements StreamInfoLoader.ItemCallback {

	final Audio205062 audio;
	final AudioItem item;
	
	StreamInfoCallback(final Audio205062 ctx, final AudioItem audioItem) {
		audio = ctx;
		item = audioItem;
	}

	@Override
	public final void onLoaded(final LoadResult result) {
		audio.showTrackInfo(item, result); 
	}

	@Override
	public final void onError(final String url, final int code) {
		// Only these errors keep the URL, so a later info request for it skips the fetch
		switch (code) {
			case StreamInfoLoader.ERROR_HTTP:
			case StreamInfoLoader.ERROR_NOT_7HTML:
				audio.lastBadStreamUrl = url;
		}
	}

}
