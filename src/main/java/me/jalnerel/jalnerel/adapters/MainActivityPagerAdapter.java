/*
 * Builds the five top-level fragments of the main screen, choosing each one by pager position;
 * getItem creates a new fragment on every call. Only the schedules page is given the messaging
 * listener.
 */
package me.jalnerel.jalnerel.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.lang.ref.WeakReference;

import me.jalnerel.jalnerel.fragments.DiscoverFragment;
import me.jalnerel.jalnerel.fragments.ExploreFragment;
import me.jalnerel.jalnerel.fragments.ServiceBoundFragment;
import me.jalnerel.jalnerel.fragments.SettingsFragment;
import me.jalnerel.jalnerel.fragments.dashboard.DashboardFragment;
import me.jalnerel.jalnerel.fragments.dashboard.NewDashboardFragment;
import me.jalnerel.jalnerel.fragments.dashboard.SchedulesFragment;

public class MainActivityPagerAdapter extends FragmentPagerAdapter {
    WeakReference<Context> context;
    private final DashboardFragment.DashboardFragmentListener dashboardListener;
    private final ServiceBoundFragment.MessagingListener messagingListener;
    
    public MainActivityPagerAdapter(FragmentManager fragmentManager, Context nContext,
                                    DashboardFragment.DashboardFragmentListener dashboardListener,
                                    ServiceBoundFragment.MessagingListener messagingListener) {
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page currently shown reaches the
        // resumed state; the others stay started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        context = new WeakReference<>(nContext);
        this.dashboardListener = dashboardListener;
        this.messagingListener = messagingListener;
    }
    
    @Override
    public Fragment getItem(int position) {
        ServiceBoundFragment fragment;
        // Positions 0 to 3 map to dashboard, discover, explore and schedules; any other position
        // gives settings, which is position 4 given getCount.
        switch (position) {
            case 0:
                fragment = new NewDashboardFragment();
                break;
            case 1:
                fragment = new DiscoverFragment();
                break;
            case 2:
                fragment = new ExploreFragment();
                break;
            case 3:
                fragment = new SchedulesFragment();
                // The listener is attached at creation and a null listener is skipped; the other
                // pages receive nothing here.
                if (messagingListener != null) {
                    fragment.setMessagingListener(messagingListener);
                }
                break;
            default:
                fragment = new SettingsFragment();
                break;
        }
        return fragment;
    }
    
    @Override
    public int getCount() {
        // Must agree with getItem, whose default branch supplies the fifth page.
        return 5;
    }
    
}
