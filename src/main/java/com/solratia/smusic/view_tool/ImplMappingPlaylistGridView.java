/*
 * Binds the avatar image, title and info of a PlaylistItem to a grid cell. It fills only these
 * three views and sets no listeners.
 */
package com.solratia.smusic.view_tool;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.solratia.smusic.R;
import com.solratia.smusic.bean.PlaylistItem;
import com.solratia.smusic.data.ApiUrl;
import com.facebook.drawee.view.SimpleDraweeView;

public class ImplMappingPlaylistGridView implements IListDataMapping<PlaylistItem> {

    @Override
    public void setDataToView(ListViewAdapter adapter, int index, PlaylistItem mode, View view) {
        switch (view.getId()) {
            // The image address joins ApiUrl.PICBASE and headpic by plain concatenation, with no
            // separator added.
            case R.id.im_user:
                ((SimpleDraweeView) view)
                        .setImageURI(Uri.parse(ApiUrl.PICBASE+mode.headpic));
                break;
            case R.id.iv_title:
                ((TextView) view).setText(mode.title);
                break;
            case R.id.tv_info:
                ((TextView) view).setText(mode.info);
                break;


        }
    }

}
