/*
 * Receives the result of resolving an item's audio source. A resolved source goes to the owner's
 * showTrackInfo, and an error clears the owner's pending request and runs the failure handler
 * directly.
 */
package com.dalvovik.acc;

final class Audio445521Closure16 implements AudioSourceResolver.PlaylistListener {
    final Audio445521 owner;
    final AudioItem item;

    Audio445521Closure16(Audio445521 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onSourceResolved(AudioSource result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only the bad-HTML and bad-URL error codes record the URL in lastFailedUrl. Other codes
        // leave it unchanged.
        if (errorCode == ShoutcastInfoTask.ERROR_BAD_HTML || errorCode == ShoutcastInfoTask.ERROR_BAD_URL) {
            this.owner.lastFailedUrl = url;
        }
        this.owner.pendingItem = null;
        this.owner.infoTask = null;
        new Audio445521Closure19(this.owner).run();
    }
}
