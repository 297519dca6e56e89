/*
 * Binds a SongListItem to a song row: its name, singer and state text, a collapsible
 * SpreadOutLayout, and the ftv_more, ftv_download and ftv_addtomy buttons. Each button forwards
 * clicks to adapter.evenLister with the row index and its own view id. The ftv_more view is also a
 * ProgressColorTextView whose colour and progress come from mode.progress.
 */
package com.solratia.smusic.view_tool;

import android.view.View;
import android.widget.TextView;

import com.solratia.smusic.R;
import com.solratia.smusic.bean.SongListItem;
import com.solratia.smusic.view.ProgressColorTextView;
import com.solratia.smusic.view.SpreadOutLayout;

public class ImplMappingSongList implements IListDataMapping<SongListItem> {

    @Override
    public void setDataToView(final ListViewAdapter adapter, final int index, SongListItem mode, View view) {
        switch (view.getId()) {
            case R.id.iv_name:
                ((TextView) view).setText(mode.name);
                break;
            case R.id.spreadOutLayout:
                // only collapse when the layout is rebound to a different position
                if (view.getTag()!=null&&view.getTag().equals(Integer.valueOf(index)))
                    return;
                // The tag records the last index bound here. A repeat binding for the same index
                // hits the return above, which exits setDataToView entirely, not just the switch,
                // and leaves the layout as it was.
                view.setTag(index);
                ((SpreadOutLayout) view).close(false);
                break;
            case R.id.iv_songer:
                ((TextView) view).setText(mode.songer);
                break;
            case R.id.iv_state:
                ((TextView) view).setText(mode.state);
                break;
            case R.id.ftv_more:
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (adapter.evenLister != null) {
                            adapter.evenLister.onEven(index, view.getId());
                        }
                    }
                });
                ProgressColorTextView progressColorTextView = (ProgressColorTextView) view;
                // A progress of exactly 1 picks the first colour, any other non-negative value the
                // second, and a negative value the third. For example, 1 takes the first, 0 the
                // second and -1 the third. The raw value, including negatives, is then passed to
                // setProgress.
                if (mode.progress == 1)
                    progressColorTextView.setProgressColor(0xFF4BD23C);
                else if (mode.progress >= 0)
                    progressColorTextView.setProgressColor(0xFF66B3FF);
                else
                    progressColorTextView.setProgressColor(0xFFDD212A);
                progressColorTextView.setProgress(mode.progress);
                break;
            // Both ids share one listener, and the receiver distinguishes them by the view id it
            // receives.
            case R.id.ftv_download:
            case R.id.ftv_addtomy:
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (adapter.evenLister != null) {
                            adapter.evenLister.onEven(index, view.getId());
                        }
                    }
                });
                break;
        }
    }


}
