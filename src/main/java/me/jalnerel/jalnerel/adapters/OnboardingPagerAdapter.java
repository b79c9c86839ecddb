/*
 * Maps onboarding pager positions to logical pages (account, product selection and accessory
 * assignment) and builds a new fragment for each requested page. Created fragments are tracked in
 * a SparseArray of weak references keyed by pager position, so getFragment can return a live page
 * without keeping it alive, and destroyItem drops the entry. setPrimaryItem reports the name of
 * the visible page, or of its inner step, to the view model's current-page value.
 */
package me.jalnerel.jalnerel.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.lang.ref.WeakReference;

import me.jalnerel.jalnerel.Constants;
import me.jalnerel.jalnerel.Helpers;
import me.jalnerel.jalnerel.JalnerelLog;
import me.jalnerel.jalnerel.R;
import me.jalnerel.jalnerel.fragments.ProductSelectFragment;
import me.jalnerel.jalnerel.fragments.login.AccountFragment;
import me.jalnerel.jalnerel.fragments.onboarding.AssignAccessoryHolderFragment;
import me.jalnerel.jalnerel.viewmodels.onboarding.OnboardingViewModel;

/**
 * Three onboarding pages, or two when DISABLE_LOGIN is set. When DISABLE_LOGIN is set, positions above 0 are shifted up by one
 * before the page lookup.
 */
public class OnboardingPagerAdapter extends FragmentPagerAdapter {
    public static final int ACCOUNT_FRAGMENT_INDEX = 0;
    public static final int PRODUCT_FRAGMENT_INDEX = 1;
    public static final int ASSIGN_ACCESSORY_FRAGMENT_INDEX = 2;
    /**
     * This has one more title than getCount.
     */
    private static int[] pageTitles = {R.string.account, R.string.lights, R.string.home, R.string.room};
    private WeakReference<Context> context;
    private OnboardingViewModel vm;
    private SparseArray<WeakReference<Fragment>> fragmentReferenceMap;

    public OnboardingPagerAdapter(FragmentManager fm, Context nContext, OnboardingViewModel viewModel) {
        super(fm);
        context = new WeakReference<>(nContext);
        this.vm = viewModel;
        this.fragmentReferenceMap = new SparseArray<>();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (Constants.DISABLE_LOGIN && position > 0) {
            position++;
        }

        // Example: with DISABLE_LOGIN on, pager position 1 becomes 2 and shows the third title;
        // the clamp sends negatives to the first title and anything past 3 to the last.
        int clampedPosition = Helpers.INSTANCE.clamp(position, 0, pageTitles.length - 1);
        return context.get().getResources().getString(pageTitles[clampedPosition]);
    }


    @Override
    @NonNull
    public Fragment getItem(int position) {
        // The unshifted pager position is kept as the map key, because destroyItem and getFragment
        // receive pager positions; only the page choice uses the shifted value.
        final int pagerPosition = position;
        if (Constants.DISABLE_LOGIN && position > 0) {
            position++;
        }

        // Each call builds a new fragment instance and replaces any earlier entry for the same
        // key; the accessory page reads the view model's accessory UUID at creation time.
        if (position == ACCOUNT_FRAGMENT_INDEX) {
            this.fragmentReferenceMap.put(pagerPosition, new WeakReference<>(AccountFragment.newInstance(true)));
        } else if (position == PRODUCT_FRAGMENT_INDEX) {
            this.fragmentReferenceMap.put(pagerPosition, new WeakReference<>(ProductSelectFragment.newInstance(true)));
        } else if (position == ASSIGN_ACCESSORY_FRAGMENT_INDEX) {
            this.fragmentReferenceMap.put(pagerPosition, new WeakReference<>(AssignAccessoryHolderFragment.newInstance(true, vm.getAccessoryUUID())));
        }

        return this.fragmentReferenceMap.get(pagerPosition).get();
    }

    @Override
    public int getCount() {
        return Constants.DISABLE_LOGIN ? 2 : 3;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, @NonNull Object object) {
        super.destroyItem(container, position, object);
        this.fragmentReferenceMap.remove(position);
    }

    @Nullable
    public Fragment getFragment(int position) {
        // A missing entry falls back to getItem, which creates and records a new fragment; an
        // entry whose weak reference has been cleared returns null instead.
        return fragmentReferenceMap.get(position) != null ? fragmentReferenceMap.get(position).get() : this.getItem(position);
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The two pages with inner steps report their own getCurrentPage, and a fixed name is used
        // otherwise; a position outside 0 to 2 stores null.
        String pageName = null;
        if (position == ACCOUNT_FRAGMENT_INDEX) {
            pageName = "choose_login_option";
            if (object instanceof AccountFragment) {
                pageName = ((AccountFragment) object).getCurrentPage();
            }
        } else if (position == PRODUCT_FRAGMENT_INDEX) {
            pageName = "choose_product";
        } else if (position == ASSIGN_ACCESSORY_FRAGMENT_INDEX) {
            pageName = "assign_accessory";
            if (object instanceof AssignAccessoryHolderFragment) {
                pageName = ((AssignAccessoryHolderFragment) object).getCurrentPage();
            }
        }

        JalnerelLog.d("OnboardingActivity", "setPrimaryItem");
        // The view model's value is set before the superclass updates the primary item.
        this.vm.getCurrentPage().setValue(pageName);
        super.setPrimaryItem(container, position, object);
    }
}
