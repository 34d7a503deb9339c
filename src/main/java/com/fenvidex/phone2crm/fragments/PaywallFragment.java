/*
 * Shows the paywall screen: a view pager with a personal-plan page and a corporate-plan page, plus
 * matching tabs. If inflating the default layout throws, the fragment falls back to an alternative
 * layout and records that in a static flag. Later instances then go straight to that layout and
 * load its cloud images from code in init. Views are wired in onStart rather than onCreateView, so
 * they are set up again each time the fragment starts. An argument flag for opening from the
 * call-log creation path hides the skip button and is passed on to the corporate page.
 */
package com.fenvidex.phone2crm.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.PaymentStatus;
import com.fenvidex.phone2crm.tools.Utils;

import java.util.ArrayList;
import java.util.List;

public class PaywallFragment extends Fragment {
    private static final String TAG = "PaywallFr";

    /**
     * Static, so it outlives this instance. Once a failed inflate sets it true, every later
     * PaywallFragment in the process uses the fallback layout and code-loaded images, and nothing
     * here resets it.
     */
    private static boolean needLoadImgPaywall = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        try {
            if (needLoadImgPaywall) {
                return inflater.inflate(R.layout.fragment_paywall_m, container, false);
            } else {
                return inflater.inflate(R.layout.fragment_paywall, container, false);
            }
        } catch (Exception e) {
            // Any exception from inflating the default layout lands here. The fallback inflate
            // below is not guarded, so if it also throws, the exception propagates.
            Log.e(TAG, "onCreateView E: " + e.getMessage());
            needLoadImgPaywall = true;
            return inflater.inflate(R.layout.fragment_paywall_m, container, false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        init();
    }

    private void init() {
        View rootView = getView();
        if (rootView == null) {
            return;
        }


        // The fallback layout needs its four cloud images set from code; the default layout never
        // reaches this branch.
        if (needLoadImgPaywall) {
            Log.hd(TAG, "init load imgs");
            ImageView cloud1Iv = rootView.findViewById(R.id.cloud_1);
            Utils.loadBackgroundDrawable(getView().getContext(), cloud1Iv, R.drawable.ic_cloud_done);

            ImageView cloud2Iv = rootView.findViewById(R.id.cloud_2);
            Utils.loadBackgroundDrawable(getView().getContext(), cloud2Iv, R.drawable.ic_cloud_done);

            ImageView cloud3Iv = rootView.findViewById(R.id.cloud_3);
            Utils.loadBackgroundDrawable(getView().getContext(), cloud3Iv, R.drawable.ic_cloud_done);

            ImageView cloud4Iv = rootView.findViewById(R.id.cloud_4);
            Utils.loadBackgroundDrawable(getView().getContext(), cloud4Iv, R.drawable.ic_cloud_done);
        }

        Context context = rootView.getContext();
        boolean openFromCallLog = false;
        Bundle bundle = getArguments();
        if (bundle != null) {
            // getBoolean returns false when the key is absent, so only an explicit true hides the
            // skip button.
            if (bundle.getBoolean("open_from_create_call_log_activity_bundle_key")) {
                openFromCallLog = true;
                TextView skipTv = rootView.findViewById(R.id.paywall_skip_btn);
                skipTv.setVisibility(View.GONE);
            }
        }
        TextView title = rootView.findViewById(R.id.stars_tv);
        setupIconStars(context, title);
        ViewPager viewPager = rootView.findViewById(R.id.paywall_viewpager);
        setupViewPager(viewPager, openFromCallLog);
        TabLayout tabLayout = rootView.findViewById(R.id.paywall_tabs);
        setupTabLayout(tabLayout, viewPager);
    }

    private void setupIconStars(Context context, TextView title) {
        // Loads the icon typeface from assets on every start, so the title's glyph characters
        // render as icons.
        Typeface font = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
        title.setTypeface(font);
    }

    private void setupViewPager(ViewPager viewPager, boolean openFromCallLog) {
        // Uses the child fragment manager because the pages are nested inside this fragment. With
        // this behavior, only the page on screen reaches the resumed state.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        adapter.addFragment(new PaywallPersonalFragment(), getString(R.string.personal_plan));
        Fragment paywallCorporateFragment = new PaywallCorporateFragment();
        // Only the corporate page gets the call-log flag; the personal page is always created
        // without arguments.
        if (openFromCallLog) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("open_from_create_call_log_activity_bundle_key", true);
            paywallCorporateFragment.setArguments(bundle);
        }
        adapter.addFragment(paywallCorporateFragment, getString(R.string.corporate_plan));
        viewPager.setAdapter(adapter);
    }

    /**
     * Tab titles come from the adapter's getPageTitle. Index 1 is the corporate page because
     * setupViewPager adds it second.
     */
    private void setupTabLayout(TabLayout tabLayout, ViewPager viewPager) {
        tabLayout.setupWithViewPager(viewPager);
        if (PaymentStatus.getAllowUseCorporatePlan()) {
            //select second tab
            tabLayout.getTabAt(1).select();
        }
    }


    // ------------------ NESTED CLASSES ---------------------------------------------------------
    static class ViewPagerAdapter extends FragmentPagerAdapter {
        /**
         * addFragment fills both lists together, so index i in one matches index i in the other;
         * getItem and getPageTitle rely on this.
         */
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
