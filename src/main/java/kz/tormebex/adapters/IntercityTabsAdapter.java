/*
 * Holds a tab pager's pages as parallel lists of fragments and titles, so the order of addFragment
 * calls is the order of both the pages and the tabs.
 */
package kz.tormebex.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The intercity board's pages, each with the title its tab shows.
 */
public class IntercityTabsAdapter extends FragmentPagerAdapter {
    /**
     * Entries at the same index in fragments and titles belong to the same page; addFragment is
     * the only place that adds to them, and it adds to both.
     */
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public IntercityTabsAdapter(@NonNull FragmentManager fm, int behavior) {
        super(fm, behavior);
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // A position at or past getCount() throws IndexOutOfBoundsException, and so does
        // getPageTitle at 106.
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
}
