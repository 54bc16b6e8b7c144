/*
 * Keeps the fragments and tab titles for a ViewPager in two parallel lists filled by addFragment,
 * so index i in each list belongs to the same page. getItem, getCount and getPageTitle read these
 * lists by position. addFragment does not call notifyDataSetChanged, so the pager does not learn
 * of pages added after it has read the count.
 */
package app.eltalin.pro.inc.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {

    /**
     * titles runs parallel to this list. Both lists grow only together, in addFragment, so they
     * always have the same size.
     */
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public TabPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    /**
     * Adds a page at the end, with its fragment and title at the same index.
     */
    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }
}
