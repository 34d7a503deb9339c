/*
 * Supplies the pages of a ViewPager help wizard, with one page per entry of a list of
 * HelpWizardFragmentPage. instantiateItem inflates a page and fills its image, title, description
 * and optional skip label. It adds the view to the container and returns that view as the page
 * key. isViewFromObject and destroyItem then work on that same view object.
 */
package com.fenvidex.phone2crm.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.fenvidex.phone2crm.GlobalVariables;
import com.fenvidex.phone2crm.R;

import java.util.List;

public class HelpWizardSwipeAdapter extends PagerAdapter {

    /**
     * The list is kept as passed in; getCount reads its size on every call, so its length bounds
     * every position handed to instantiateItem.
     */
    private final List<HelpWizardFragmentPage> fragmentPage;
    private final Context context;

    public HelpWizardSwipeAdapter(List<HelpWizardFragmentPage> fragmentPage, Context context) {
        this.fragmentPage = fragmentPage;
        this.context = context;
    }

    @Override
    public int getCount() {
        return this.fragmentPage.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Correct only because instantiateItem returns the inflated view itself as the page key.
        return view.equals(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // attachToRoot is false because the view is added to the container explicitly further
        // down.
        View view = LayoutInflater.from(context).inflate(R.layout.help_wizard_fragment,
                container, false);
            ImageView image = view.findViewById(R.id.image);
            TextView title = view.findViewById(R.id.title);
            TextView desc = view.findViewById(R.id.desc);
            TextView skip = view.findViewById(R.id.skip);
            View skipView = view.findViewById(R.id.view_skip);

        // Smaller text on low-resolution screens
        if (GlobalVariables.heightScreen < 1000) {
            // A screen height of 960 takes the 16 sp title and 12 sp description; a height of 1000
            // or more keeps the sizes from the layout.
            title.setTextSize(16.0f);
            desc.setTextSize(12.0f);
        }

            image.setImageResource(fragmentPage.get(position).getImage());
            title.setText(fragmentPage.get(position).getTitle());
            desc.setText(fragmentPage.get(position).getDesc());

            // isVisibleSkip yields a visibility constant that is applied directly; text is skipped
            // only for GONE, so an INVISIBLE label still gets its text.
            skip.setVisibility(fragmentPage.get(position).isVisibleSkip());
            if (skip.getVisibility() != View.GONE)
                skip.setText(fragmentPage.get(position).getSkipWizard());

            // The skip divider always shares the skip label's visibility.
            skipView.setVisibility(fragmentPage.get(position).isVisibleSkip());

        container.addView(view, 0);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the view that instantiateItem returned for this position.
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Returning null gives the pager no page titles.
        return null;
    }
}
