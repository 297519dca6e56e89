/*
 * Binds one CommentListItem to a comment row's avatar, name, time, text, ordinal number and action
 * views, keyed by view id. Clicks on the comment action and the delete button go back through
 * adapter.evenLister with the row index. The delete button appears only when the comment's uid
 * equals the id from User.getId, and the ordinal depends on the shared desc flag.
 */
package com.solratia.smusic.view_tool;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.solratia.smusic.R;
import com.solratia.smusic.bean.CommentListItem;
import com.solratia.smusic.data.ApiUrl;
import com.solratia.smusic.data.User;
import com.solratia.smusic.util.TimeUtil;
import com.facebook.drawee.view.SimpleDraweeView;

public class ImplMappingCommentList implements IListDataMapping<CommentListItem> {

    /**
     * Static and read on every binding of tv_num; when true, rows are numbered from the bottom up.
     */
    public static boolean desc = false;

    @Override
    public void setDataToView(final ListViewAdapter adapter, final int index, CommentListItem mode, View view) {
        switch (view.getId()) {
            case R.id.im_user:
                ((SimpleDraweeView) view)
                        .setImageURI(Uri.parse(ApiUrl.PICBASE+mode.headPic));
                break;
            case R.id.tv_u_name:
                ((TextView) view).setText(mode.name);
                break;
            case R.id.tv_time:
                ((TextView) view).setText(TimeUtil.getDiffTime(mode.time));
                break;
            case R.id.v_comment:
                view.setVisibility(View.VISIBLE);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (adapter.evenLister != null) {
                            adapter.evenLister.onEven(index, v.getId());
                        }
                    }
                });
                break;
            case R.id.tv_num:
                // With desc and a count of 10, index 0 shows #10 and index 9 shows #1; without it,
                // index 0 shows #1 and index 9 shows #10.
                int num = desc ? adapter.getCount() - index : index + 1;
                ((TextView) view).setText("#" + num);
                break;
            case R.id.tv_text:
                ((TextView) view).setText(mode.text);
                break;
            case R.id.ftv_remove:
                // Other users' comments get INVISIBLE rather than GONE, so the button keeps its
                // space and the row layout does not shift, and no listener is attached in that
                // case.
                if (User.getId(adapter.context)==mode.uid){
                    view.setVisibility(View.VISIBLE);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (adapter.evenLister != null) {
                                adapter.evenLister.onEven(index, v.getId());
                            }
                        }
                    });
                }else {
                    view.setVisibility(View.INVISIBLE);
                }
                break;
        }
    }


}
