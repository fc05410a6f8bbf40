package com.veldania.thebeatlesmusicalbum;

final class StreamInfoCallback implements StreamInfoLoader.ItemCallback {

	final Audio205062 audio;
	final AudioItem aIt;
	
	StreamInfoCallback(final Audio205062 ctx, final AudioItem it) {
		audio = ctx;
		aIt = it;
	}

	@Override
	public final void onLoaded(final LoadResult result) {
		audio.showTrackInfo(aIt, result); 
	}

	@Override
	public final void onError(final String message, final int code) {
		// Only these error codes keep their message
		switch (code) {
			case -3:
			case -1:
				audio.lastInfoHtml = message;
		}
	}

}
