/*
 * Callback for resolving an item's source: on success it passes the item and source to the
 * activity's track-info display; on error it records the URL for bad-HTML or bad-URL codes, clears
 * the pending item and task, and shows the failure toast.
 */
package com.dalvovik.acc;

final class Audio445334Closure16 implements AudioSourceResolver.PlaylistListener {
    final Audio445334 activity;
    final AudioItem item;
    Audio445334Closure16(Audio445334 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onSourceResolved(AudioSource source) {
        activity.showTrackInfo(item, source);
    }

    @Override
    public final void onError(String url, int code) {
        switch (code) {
          case ShoutcastInfoTask.ERROR_BAD_HTML:
            activity.lastBadHtml = url;
            break;
          case ShoutcastInfoTask.ERROR_BAD_URL: 
            activity.lastBadHtml = url;
            break;
        } 
        activity.pendingItem = null;
        activity.trackInfoTask = null;
        new Audio445334Closure19(activity).run();
    }
}
