package com.talrilin.activity.video;

import android.net.Uri;

import java.io.Serializable;

/**
 * use for play list
 */
public class PlayEntity  implements Serializable{
    public int type;
    public String title;// defaults to the last path segment of url
    public String url;

    public PlayEntity(int type, String url, String title) {
        this.type = type;
        this.url = url;
        this.title = title;

        // An explicit title wins. With no url the title stays null. For example, a url ending in
        // /videos/clip.mp4 gives clip.mp4.
        if (this.title == null && this.url != null) {
            this.title = Uri.parse(this.url).getLastPathSegment();
        }
    }

}
