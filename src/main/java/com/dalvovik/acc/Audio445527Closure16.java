/*
 * Handles the outcome of resolving an item's audio source for the activity. On success the
 * activity shows track info with that source; on error the pending request is cleared and
 * Closure19 reports the failure.
 */
package com.dalvovik.acc;

final class Audio445527Closure16 implements AudioSourceResolver.PlaylistListener {

    final Audio445527 activity;
    final AudioItem item;

    Audio445527Closure16(Audio445527 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onSourceResolved(AudioSource source) {
        activity.showTrackInfo(item, source);
    }

    @Override
    public final void onError(String url, int code) {
        // Only bad-HTML and bad-URL errors record the URL in lastBadHtml.
        if (code == ShoutcastInfoTask.ERROR_BAD_HTML || code == ShoutcastInfoTask.ERROR_BAD_URL)
            activity.lastBadHtml = url;
        activity.pendingInfoItem = null;
        activity.infoTask = null;
        new Audio445527Closure19(activity).run();
    }
}
