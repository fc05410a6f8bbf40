package com.veldania.thebeatlesmusicalbum;

final class StreamInfoCallback implements StreamInfoFetcher.ResultCallback {

	final Audio205062 audio;
	final AudioItem aIt;
	
	StreamInfoCallback(final Audio205062 ctx, final AudioItem it) {
		audio = ctx;
		aIt = it;
	}

	@Override
	public final void onResult(final StreamStats result) {
		Audio205062.showTrackInfo(audio, aIt, result); 
	}

	@Override
	public final void onError(final String message, final int code) {
		// Only these error codes keep their message
		switch (code) {
			case -3:
			case -1:
				audio.streamErrorMessage = message;
		}
	}

}
