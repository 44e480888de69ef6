/*
 * Receives the result of resolving an item's audio source: on success it opens the track info
 * dialog with that source; on error it clears the pending item and task, shows the failure toast,
 * and records the URL in lastBadHtml for bad-HTML or bad-URL codes only.
 */
package com.dalvovik.acc;

final class Audio445523Closure16 implements AudioSourceResolver.PlaylistListener {
    final Audio445523 activity;
    final AudioItem item;

    Audio445523Closure16(Audio445523 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onSourceResolved(AudioSource source) {
        activity.showTrackInfoDialog(item, source);
    }

    @Override
    public final void onError(String url, int code) {
        activity.pendingItem = null;
        activity.pendingTask = null;
        new Audio445523Closure19(activity).run();
        if (code != ShoutcastInfoTask.ERROR_BAD_HTML && code != ShoutcastInfoTask.ERROR_BAD_URL) {
            return;
        } else {
            activity.lastBadHtml = url;
            return;
        }
    }
}
