/*
 * Binds one AboutmeListItem to one child view of a list row, choosing the work by the view's id,
 * and routes the remove and avatar clicks back through the adapter's evenLister with the row
 * index. Callers invoke setDataToView once per child view, and views whose id matches no case are
 * left untouched.
 */
package com.solratia.smusic.view_tool;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.solratia.smusic.R;
import com.solratia.smusic.bean.AboutmeListItem;
import com.solratia.smusic.data.ApiUrl;
import com.solratia.smusic.util.TimeUtil;
import com.facebook.drawee.view.SimpleDraweeView;

public class ImplMappingAboutmeList implements IListDataMapping<AboutmeListItem> {

    @Override
    public void setDataToView(final ListViewAdapter adapter,final int index, AboutmeListItem mode, View view) {
        switch (view.getId()) {
            case R.id.tv_remove:
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (adapter.evenLister != null) {
                            // The third argument 0 marks a short click, which the receiver can
                            // tell apart from the long press below, which passes 1.
                            adapter.evenLister.onEven(index, v.getId(), 0);
                        }
                    }
                });
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (adapter.evenLister != null) {
                            adapter.evenLister.onEven(index, v.getId(), 1);
                        }
                        // Returning true consumes the long press, so Android does not also deliver
                        // a plain click for the same touch.
                        return true;
                    }
                });
                break;
            // The avatar address is ApiUrl.PICBASE with headpic appended directly, and the avatar
            // click uses the two-argument onEven with no kind code.
            case R.id.im_user:
                ((SimpleDraweeView) view)
                        .setImageURI(Uri.parse(ApiUrl.PICBASE+mode.headpic));
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (adapter.evenLister != null) {
                            adapter.evenLister.onEven(index, v.getId());
                        }
                    }
                });
                break;
            // Shows mode.time as the relative difference text produced by TimeUtil rather than the
            // raw value.
            case R.id.tv_time:
                ((TextView) view).setText(TimeUtil.getDiffTime(mode.time));
                break;
            case R.id.tv_title:
                ((TextView) view).setText(mode.title);
                break;
            case R.id.tv_text:
                CharSequence text = mode.text;
                // A null or empty text hides the view with GONE so it takes no space in the row.
                // Both branches set visibility, so the result never depends on the view's earlier
                // state.
                if (text == null || text.length() == 0) {
                    view.setVisibility(View.GONE);
                } else {
                    ((TextView) view).setText(mode.text);
                    view.setVisibility(View.VISIBLE);
                }
                break;
        }
    }


}
