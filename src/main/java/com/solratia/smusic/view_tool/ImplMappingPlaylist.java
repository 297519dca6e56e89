/*
 * Fills a playlist row's name, title, info, view count, publish time and avatar from one
 * PlaylistItem, and attaches no click handling.
 */
package com.solratia.smusic.view_tool;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.solratia.smusic.R;
import com.solratia.smusic.bean.PlaylistItem;
import com.solratia.smusic.data.ApiUrl;
import com.solratia.smusic.util.TimeUtil;
import com.facebook.drawee.view.SimpleDraweeView;

public class ImplMappingPlaylist implements IListDataMapping<PlaylistItem> {

    @Override
    public void setDataToView(ListViewAdapter adapter, int index, PlaylistItem mode, View view) {
        switch (view.getId()) {
            case R.id.iv_name:
                ((TextView) view).setText(mode.name);
                break;
            case R.id.iv_title:
                ((TextView) view).setText(mode.title);
                break;
            case R.id.tv_info:
                ((TextView) view).setText(mode.info);
                break;
            // String concatenation turns readcount into text followed by a fixed label, so a count
            // of 12 is shown as 12 with that suffix.
            case R.id.iv_count:
                ((TextView) view).setText(mode.readcount + "次浏览");
                break;

            // The relative time from TimeUtil is prefixed with a fixed label and a space.
            case R.id.tv_time:
                ((TextView) view).setText("发布于 " + TimeUtil.getDiffTime(mode.time));
                break;

            case R.id.im_user:
                ((SimpleDraweeView) view)
                        .setImageURI(Uri.parse(ApiUrl.PICBASE + mode.headpic));
                break;
        }
    }


}
