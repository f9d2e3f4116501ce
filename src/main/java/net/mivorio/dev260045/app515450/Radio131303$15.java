/*
 * Forwards one audio item's metadata lookup to its Radio131303 owner, showing results and keeping
 * some error messages.
 */
package net.mivorio.dev260045.app515450;

final class Radio131303$15 implements MetadataTask.ResultListener
{
	final Radio131303 owner;
	final AudioItem item;

	Radio131303$15(final Radio131303 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onError(final String s, final int n) {
		switch (n) {
			default:
				return;
			case -1:
			case -3:
				// Falls through to the case -2 return, so only -1 and -3 store the message and all
				// other codes change nothing.
				this.owner.metadataError = s;
			case -2:
				return;
		}
	}

	@Override
	public final void onResult(final TrackInfo2 trackInfo2) {
		this.owner.showTrackInfo(this.item, trackInfo2);
	}
}
