/*
 * Feeds a ViewPager a fixed number of pages whose views come from a PageProvider. instantiateItem
 * adds the provider's view to the container and returns that same view as the page key,
 * isViewFromObject compares the two by identity, and destroyItem removes the view again. The count
 * is set once at construction.
 */
package com.norroto.antivirus.booster.cleaner.ui.page;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public class PageAdapter extends PagerAdapter
{
    public interface PageProvider
    {
        /**
         * @return 返回根布局
         */
        View getViewPage(int position);
    }

    private int count;
    private PageProvider provider;

    public PageAdapter(int count,PageProvider provider)
    {
        this.count = count;
        this.provider = provider;
    }

    @Override
    public int getCount()
    {
        return count;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        // The provider must return a view with no parent, because addView throws
        // IllegalStateException when the view is already attached elsewhere.
        View contentView = provider.getViewPage(position);
        container.addView(contentView);
        return contentView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        /**
         * is this view associated with a key Object which was returned
         * by instantiateItem(ViewGroup, int)
         */
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        container.removeView((View) object);

    }

    /**
     * 返回POSITION_NONE，数据变化时强制重建页面。
     */
    @Override
    public int getItemPosition(Object object)
    {
        // With POSITION_NONE, notifyDataSetChanged destroys and re-instantiates every live page,
        // so the provider is asked again for each position the pager keeps.
        return POSITION_NONE;
    }
}
