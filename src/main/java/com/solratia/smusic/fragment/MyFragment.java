/*
 * Builds the profile screen: a header with name, ID and avatar, a panel shown when nobody is
 * logged in, and a ViewPager of four tabs backed by the cached playlist, follow, fans and colle
 * fragments. reloadUser fills the header, rebuilds the tab list, starts each tab's first-page
 * load, and then fetches the avatar path. That path is kept in the static userHeadpic so the edit
 * button can pass the full picture URL to HeadPicActivity. The tab buttons switch pages. Each page
 * change sets the title, points PullLinearLayout at the current tab's listView, and moves the
 * ProgressColorLineView indicator.
 */
package com.solratia.smusic.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.solratia.smusic.Activity.HeadPicActivity;
import com.solratia.smusic.Activity.LoginActivity;
import com.solratia.smusic.Activity.MainActivity;
import com.solratia.smusic.Activity.RegistActivity;
import com.solratia.smusic.Activity.SetActivity;
import com.solratia.smusic.R;
import com.solratia.smusic.data.ApiUrl;
import com.solratia.smusic.data.User;
import com.solratia.smusic.view.ProgressColorLineView;
import com.solratia.smusic.view.PullLinearLayout;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFragment extends Fragment {

    /**
     * Public and static, so other code can reach the live instance and call reloadUser or in on
     * it.
     */
    public static MyFragment fragment = null;

    public static MyFragment newInstance() {
        if (fragment == null)
            fragment = new MyFragment();
        return fragment;
    }

    public MyFragment() {
        // Required empty public constructor
    }

    View notLogin_layout;
    View my_top_layout;
    TextView tv_name;
    SimpleDraweeView im_user;

    ViewPager viewPager;

    TextView tv_title;
    TextView tv_id;

    Button btn_regist;
    Button btn_login;

    ProgressColorLineView lineView;


    /**
     * Order is set by initFragments: index 0 playlists, 1 follow, 2 fans, 3 colle. This must match
     * the selectPage arguments and the title cases in onPageSelected.
     */
    List<Fragment> fragments = new ArrayList<>();
    FragmentPagerAdapter fragmentPagerAdapter;

    PullLinearLayout pullLinearLayout;

    Button btn_list;
    Button btn_colle;
    Button btn_fans;
    Button btn_follow;
    Button btn_set;

    Button btn_edit;

    String TAG = "zl";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView ");
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_my, container, false);

        my_top_layout = view.findViewById(R.id.my_top_layout);
        pullLinearLayout = (PullLinearLayout) view.findViewById(R.id.pulllinearlayout);
        // Pulling down on the container is turned off here.
        pullLinearLayout.setCanPullDown(false);
        btn_set = (Button) view.findViewById(R.id.btn_set);
        notLogin_layout = view.findViewById(R.id.notLogin_layout);
        lineView = (ProgressColorLineView) view.findViewById(R.id.lineView);
        // The same colour value is passed for all four arguments.
        lineView.initView(0x55000000, 0x55000000, 0x55000000, 0x55000000);
        tv_title = (TextView) view.findViewById(R.id.tv_title);
        im_user = (SimpleDraweeView) view.findViewById(R.id.im_user);
        tv_name = (TextView) view.findViewById(R.id.tv_name);
        tv_id = (TextView) view.findViewById(R.id.tv_id);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // The adapter reads the fragments list live, so any change in its size needs
        // notifyDataSetChanged, which initFragments calls.
        fragmentPagerAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }
        };
        viewPager.setAdapter(fragmentPagerAdapter);
        viewPager.setOnPageChangeListener(mOnPageChangeListener);

        btn_list = (Button) view.findViewById(R.id.btn_list);
        btn_colle = (Button) view.findViewById(R.id.btn_colle);
        btn_fans = (Button) view.findViewById(R.id.btn_fans);
        btn_follow = (Button) view.findViewById(R.id.btn_follow);
        btn_login = (Button) view.findViewById(R.id.btn_login);
        btn_regist = (Button) view.findViewById(R.id.btn_regist);
        btn_edit= (Button) view.findViewById(R.id.btn_edit);

        btn_colle.setOnClickListener(onClickListener);
        btn_list.setOnClickListener(onClickListener);
        btn_fans.setOnClickListener(onClickListener);
        btn_follow.setOnClickListener(onClickListener);
        btn_regist.setOnClickListener(onClickListener);
        btn_login.setOnClickListener(onClickListener);
        btn_set.setOnClickListener(onClickListener);
        btn_edit.setOnClickListener(onClickListener);

        // Must run after every findViewById and after the adapter exists, because reloadUser
        // writes to tv_name and tv_id and initFragments notifies fragmentPagerAdapter.
        reloadUser();

        in(getActivity());
        return view;
    }

    /**
     * Shows the not-logged-in panel when User.getId returns 0 and hides it otherwise. Before
     * onCreateView the panel field is null, so the call does nothing. Returns this so calls can be
     * chained.
     */
    public MyFragment in(Context context) {
        if (notLogin_layout != null)
            if (User.getId(context) == 0)
                notLogin_layout.setVisibility(View.VISIBLE);
            else
                notLogin_layout.setVisibility(View.GONE);
        return this;
    }

    /**
     * Sends the same avatar request as the end of reloadUser but leaves the header text and tabs
     * untouched. Errors are ignored, so the previous image stays.
     */
    public void reloadUserPic() {
        MainActivity.rQ.add(new JsonObjectRequest(ApiUrl.makeUri(ApiUrl.GETUSERINFO, User.getId(getContext())), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    userHeadpic = response.getString("headpic");
                    im_user.setImageURI(Uri.parse(ApiUrl.PICBASE + userHeadpic));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }));
    }

    /**
     * Static, so the value outlives any single instance. It stays empty until the first reply, in
     * which case the edit button passes only PICBASE.
     */
    public static String userHeadpic = "";

    public void reloadUser() {

        // getContext is null while the fragment is detached. The method returns before it touches
        // any views or starts any requests.
        if (getContext() == null)
            return;
        tv_name.setText(User.getName(getContext()));
        tv_id.setText("ID: " + User.getId(getContext()));

        // Rebuilds the tabs and triggers their loads before the avatar request is queued.
        initFragments();

        MainActivity.rQ.add(new JsonObjectRequest(ApiUrl.makeUri(ApiUrl.GETUSERINFO, User.getId(getContext())), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    userHeadpic = response.getString("headpic");
                    im_user.setImageURI(Uri.parse(ApiUrl.PICBASE + userHeadpic));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }));
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tab buttons map to pager pages; the other buttons open activities. btn_edit passes
            // the current avatar URL under the extra key url.
            switch (v.getId()) {
                case R.id.btn_regist:
                    getActivity().startActivity(new Intent(getActivity(), RegistActivity.class));
                    break;
                case R.id.btn_login:
                    getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
                    break;
                case R.id.btn_set:
                    getActivity().startActivity(new Intent(getActivity(), SetActivity.class));
                    break;
                case R.id.btn_edit:
                    Intent intent = new Intent(getActivity(), HeadPicActivity.class);
                    intent.putExtra("url", ApiUrl.PICBASE + userHeadpic);
                    getActivity().startActivity(intent);
                    break;
                case R.id.btn_list:
                    selectPage(0);
                    break;
                case R.id.btn_follow:
                    selectPage(1);
                    break;
                case R.id.btn_fans:
                    selectPage(2);
                    break;
                case R.id.btn_colle:
                    selectPage(3);
                    break;
            }
        }
    };

    private void initFragments() {
        fragments.clear();
        // newInstance returns the same cached object each time, so the tab that gets a load is the
        // one that is added. On a tab that is not attached yet, loadListView returns at once, and
        // that tab then loads in its own onCreateView because its list is empty.
        MyPlaylistFragment.newInstance().loadListView();
        fragments.add(MyPlaylistFragment.newInstance());
        MyFollowFragment.newInstance().loadListView();
        fragments.add(MyFollowFragment.newInstance());
        MyFansFragment.newInstance().loadListView();
        fragments.add(MyFansFragment.newInstance());
        MyColleFragment.newInstance().loadListView();
        fragments.add(MyColleFragment.newInstance());
        fragmentPagerAdapter.notifyDataSetChanged();
    }

    private void selectPage(int page) {
        viewPager.setCurrentItem(page);
    }

    ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        int viewPager_h = 0;

        @Override
        public void onPageSelected(int page) {
            if (page == 0)
                tv_title.setText("歌单");
            else if (page == 1)
                tv_title.setText("关注");
            else if (page == 2)
                tv_title.setText("粉丝");
            else if (page == 3)
                tv_title.setText("收藏");
            // Needs the selected tab's view to exist and to contain R.id.listView, which
            // PullLinearLayout then tracks for scrolling.
            pullLinearLayout.setPointView(fragments.get(page).getView().findViewById(R.id.listView));
        }

        @Override
        public void onPageScrolled(int index, float positionOffset, int positionOffsetPixels) {
            // Indicator position as a fraction of the whole strip. With 4 tabs, page index 1 and
            // offset 0.5, p = 1/4 × 1 + 0.5/4 = 0.375.
            float p = 1.0f / fragments.size() * index;
            p += positionOffset / fragments.size();
            lineView.setProgress(p);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
