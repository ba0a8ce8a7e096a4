/*
 * Offers a share entry for every non-null log. The entry builds a one-line text summary from the
 * log's number, title, site, maximum depth and duration, then hands it to a share chooser.
 * setContext and setCallback must be called on shareAction before share, since share reads both.
 */
package com.galrelin.common.divelog.sharing;

import android.content.Intent;

import com.galrelin.common.bluebuddyapp.R;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogProfile;
import com.galrelin.common.divelog.log.DiveLogUserData;

/**
 * Shares a log's summary as text through Android's share sheet.
 */
public class SummaryShareProvider extends MenuActionProvider {
	public SummaryShareProvider() {
		titleRes = R.string.share_summary;
		iconRes = R.drawable.ic_share_summary;
		shareAction = new ShareAction() {
			@Override
			public void share(DiveLogHeader log) {
				Intent send = new Intent(Intent.ACTION_SEND);
				send.setType("text/plain");
				send.putExtra(Intent.EXTRA_TEXT, summary(log));
				// When no app can take plain text, a failure with a message is reported and
				// nothing is started.
				if (send.resolveActivity(context.getPackageManager()) == null) {
					callback.onShareFailed(context.getString(R.string.share_no_app));
					return;
				}
				context.startActivity(Intent.createChooser(send, context.getString(R.string.share_summary)));
				// Success is reported as soon as the chooser opens, not when a target is picked.
				callback.onShareSucceeded();
			}

			private String summary(DiveLogHeader log) {
				DiveLogUserData d = log.getDetails();
				DiveLogProfile p = log.getProfile();
				// Missing parts fall back: no title gives an empty string, no site name gives "-",
				// and no profile gives 0 for depth and duration; a duration of 2700 becomes 45.0.
				return context.getString(R.string.share_summary_text, log.getLogNumber(),
						d != null && d.getTitle() != null ? d.getTitle() : "",
						d != null && d.getSite() != null && d.getSite().getName() != null ? d.getSite().getName() : "-",
						p != null ? p.getMaxDepth() : 0f, p != null ? p.getDuration() / 60f : 0f);
			}
		};
	}

	@Override
	public boolean supports(DiveLogHeader log) {
		return log != null;
	}
}
