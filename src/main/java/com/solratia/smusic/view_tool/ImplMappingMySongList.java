/*
 * Binds a MyPlaylistItem's title and info to a row and, when the static showBtn flag is set, shows
 * both the remove and edit buttons and forwards their clicks to adapter.evenLister.
 */
package com.solratia.smusic.view_tool;

import android.view.View;
import android.widget.TextView;

import com.solratia.smusic.R;
import com.solratia.smusic.bean.MyPlaylistItem;

public class ImplMappingMySongList implements IListDataMapping<MyPlaylistItem> {

    public static boolean showBtn = false;

    @Override
    public void setDataToView(final ListViewAdapter adapter,final int index, MyPlaylistItem mode, View view) {
        switch (view.getId()) {
            case R.id.iv_title:
                ((TextView) view).setText(mode.title);
                break;
            case R.id.iv_info:
                ((TextView) view).setText(mode.info);
                break;
            case R.id.ftv_remove:
            // Remove and edit share one branch. The listener passes v.getId(), so the receiver
            // tells the two apart by id. With showBtn false, both buttons are GONE.
            case R.id.ftv_edit:

                if (showBtn) {
                    view.setVisibility(View.VISIBLE);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (adapter.evenLister != null) {
                                adapter.evenLister.onEven(index,v.getId());
                            }
                        }
                    });
                } else {
                    view.setVisibility(View.GONE);
                }
                break;
        }
    }


}
