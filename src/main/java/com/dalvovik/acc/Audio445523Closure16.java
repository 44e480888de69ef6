package com.dalvovik.acc;

final class Audio445523Closure16 implements AudioCallback.ResultListener {
    final Audio445523 activity;
    final AudioItem item;

    Audio445523Closure16(Audio445523 audio445523, AudioItem audioitem) {
        super();
        activity = audio445523;
        item = audioitem;
    }

    @Override
    public final void onResult(DownloadResult downloadresult) {
        Audio445523.access$3300(activity, item, downloadresult);
    }

    @Override
    public final void onError(String s, int i) {
        if (i != -3 && i != -1) {
            return;
        } else {
            activity.lastBadHtml = s;
            return;
        }
    }
}
