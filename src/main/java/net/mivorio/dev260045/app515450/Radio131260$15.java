package net.mivorio.dev260045.app515450;

final class Radio131260$15 implements MetadataTask.ResultListener {
	final Radio131260 activity;
	final AudioItem item;
	
	Radio131260$15(Radio131260 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onError(final String itunesSearch, final int httpStatus) {
		// Only the statuses -3 and -1 record the search; any other failure leaves lastBadHtml
		// unchanged.
		if (httpStatus == -3 || httpStatus == -1) {
			activity.lastBadHtml = itunesSearch;
		}
	}

	@Override
	public void onResult(final TrackInfo2 metadata) {
		activity.showTrackInfo(item, metadata);
	}
}
