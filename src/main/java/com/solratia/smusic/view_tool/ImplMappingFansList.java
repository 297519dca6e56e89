/*
 * Fills a fan row with the avatar, loaded from ApiUrl.PICBASE plus the headpic path, and the name.
 * All other views are ignored, and no click handling is attached.
 */
package com.solratia.smusic.view_tool;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.solratia.smusic.R;
import com.solratia.smusic.bean.FanslistItem;
import com.solratia.smusic.data.ApiUrl;
import com.facebook.drawee.view.SimpleDraweeView;

public class ImplMappingFansList implements IListDataMapping<FanslistItem> {



    @Override
    public void setDataToView(final ListViewAdapter adapter, final int index, FanslistItem mode, View view) {
        switch (view.getId()) {
            case R.id.im_user:
                ((SimpleDraweeView) view)
                        .setImageURI(Uri.parse(ApiUrl.PICBASE+mode.headpic));
                break;
            case R.id.iv_name:
                ((TextView) view).setText(mode.name);
                break;

        }
    }


}
