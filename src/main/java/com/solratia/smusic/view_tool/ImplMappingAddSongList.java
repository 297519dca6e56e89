/*
 * Binds a SongListItem's name and singer to a row's title and info text and controls the remove
 * button, reporting its clicks through the adapter's evenLister with the row index.
 */
package com.solratia.smusic.view_tool;

import android.view.View;
import android.widget.TextView;

import com.solratia.smusic.R;
import com.solratia.smusic.bean.SongListItem;

public class ImplMappingAddSongList implements IListDataMapping<SongListItem> {
    /**
     * Static, so it is shared by every instance and read on each binding; it starts true, and a
     * change only shows on rows bound after it.
     */
    public static boolean showBtn = true;

    @Override
    public void setDataToView(final ListViewAdapter adapter, final int index, SongListItem mode, View view) {
        switch (view.getId()) {
            case R.id.iv_title:
                ((TextView) view).setText(mode.name);
                break;
            case R.id.iv_info:
                ((TextView) view).setText(mode.songer);
                break;
            case R.id.ftv_remove:
                // When the flag is off, GONE also frees the button's space, and no click listener
                // is attached.
                if (showBtn) {
                    view.setVisibility(View.VISIBLE);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (adapter.evenLister != null) {
                                adapter.evenLister.onEven(index, v.getId());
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
