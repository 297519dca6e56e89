/*
 * Hosts the discovery and newest playlist pages in a ViewPager and keeps two navigation buttons in
 * step with it. A click on a button selects its page with setCurrentItem, and the page-change
 * listener then marks the matching button activated, so both routes end in the same button state.
 * The pages are the shared instances of MainFindFragment and MainNewFragment, managed by the child
 * fragment manager.
 */
package com.solratia.smusic.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solratia.smusic.R;
import com.solratia.smusic.view.NavButton;

import java.util.ArrayList;
import java.util.List;

public class MainFragment extends Fragment {
    private ViewPager main_viewpager;
    private NavButton navButton_find;
    private NavButton navButton_new;
    /**
     * Index 0 is discovery and 1 is newest; onPageSelected and the click handler rely on this
     * order.
     */
    List<Fragment> fragments = new ArrayList<>();
    FragmentPagerAdapter fragmentPagerAdapter;
    private static Fragment fragment;

    /**
     * Hands back the one instance held in the static field and creates it on the first call.
     */
    public static Fragment newInstance() {
        if (fragment == null)
            fragment = new MainFragment();
        return fragment;
    }

    public MainFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        // Has to run before setAdapter below, because it creates fragmentPagerAdapter; until then
        // that field is null.
        initFragments();
        main_viewpager = (ViewPager) view.findViewById(R.id.main_viewpager);
        main_viewpager.setAdapter(fragmentPagerAdapter);
        main_viewpager.setOnPageChangeListener(mOnPageChangeListener);
        navButton_find = (NavButton) view.findViewById(R.id.nav_btn_find);
        navButton_new = (NavButton) view.findViewById(R.id.nav_btn_new);
        // The pager shows page 0 first, so the discovery button starts activated; onPageSelected
        // handles later changes.
        navButton_find.setActivated(true);
        navButton_new.setActivated(false);
        navButton_find.setOnClickListener(onClickListener);
        navButton_new.setOnClickListener(onClickListener);
        return view;
    }

    private void initFragments() {
        // Cleared first because the list field outlives the view and onCreateView runs again
        // whenever the view is rebuilt; without it each page would be added a second time.
        fragments.clear();
        fragments.add(MainFindFragment.newInstance());// 发现
        fragments.add(MainNewFragment.newInstance());// 最新
        // A new adapter is built for each view, using the child fragment manager because these
        // pages are nested inside this fragment.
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
        fragmentPagerAdapter.notifyDataSetChanged();
    }

    ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int index, float positionOffset, int positionOffsetPixels) {// 当滑动到两页面之间时,index为左边页面
        }

        @Override
        public void onPageSelected(int page) {// 当某页面被选择
            if (page == 0) {
                navButton_find.setActivated(true);
                navButton_new.setActivated(false);
            } else if (page == 1) {
                navButton_new.setActivated(true);
                navButton_find.setActivated(false);
            }
        }
    };

    private void selectPage(int page) {
        main_viewpager.setCurrentItem(page);
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.nav_btn_find:
                    selectPage(0);
                    break;
                case R.id.nav_btn_new:
                    selectPage(1);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
    }


}
