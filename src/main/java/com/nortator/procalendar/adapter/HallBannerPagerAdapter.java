/*
 * Builds the pages of the hall banner carousel from one HallBannerBean, with picture banners first
 * and news posts after them. Each page view serves as both the ViewPager's item key and the
 * displayed view, and a new one is inflated on every instantiateItem call. Picture pages open
 * their URL in WebViewActivity, and news pages open ResearchInfoActivity with the post serialized
 * as JSON. The pager is held weakly so that an owner such as ProjectHallAdapter can reach it later
 * to pause, resume or refresh the loop.
 */
package com.nortator.procalendar.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nortator.procalendar.ProApplication;
import com.nortator.procalendar.R;
import com.nortator.procalendar.activity.ResearchInfoActivity;
import com.nortator.procalendar.activity.WebViewActivity;
import com.nortator.procalendar.customview.CircleImage;
import com.nortator.procalendar.customview.ImageTextView;
import com.nortator.procalendar.customview.LoopViewPager;
import com.nortator.procalendar.databean.HallBannerBean;

import java.lang.ref.WeakReference;
import java.util.Arrays;

public class HallBannerPagerAdapter extends PagerAdapter {

    private HallBannerBean data;
    private WeakReference<LoopViewPager> pagerRef;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Author titles listed in this resource array are hidden from the provider line.
     */
    private String[] hideTitles;

    /**
     * Only replaces the data. The pager must be told to refresh afterwards, as
     * ProjectHallAdapter.updateBanner does.
     */
    public void setData(HallBannerBean data) {
        this.data = data;
    }

    private DisplayImageOptions newsOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.ic_default_news)
            .showImageForEmptyUri(R.drawable.ic_default_news)
            .showImageOnFail(R.drawable.ic_default_news)
            .cacheInMemory(true).cacheOnDisk(true).build();

    private DisplayImageOptions bannerOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.ic_banner_default_pic)
            .showImageForEmptyUri(R.drawable.ic_banner_default_pic)
            .showImageOnFail(R.drawable.ic_banner_default_pic)
            .cacheInMemory(true).cacheOnDisk(true).build();

    public HallBannerPagerAdapter(Context context) {
        hideTitles = context.getResources().getStringArray(R.array.research_news_hide_titles);
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Without data the carousel has no pages. createItemView assumes data is set.
        if (data == null) return 0;
        // For example, 2 banners and 3 posts give 5 pages.
        return data.getBanner().size() + data.getPost().size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This works because instantiateItem returns the page view itself as the key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = createItemView(inflater, container, position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public View createItemView(LayoutInflater inflater, ViewGroup container, int position) {
        View view;
        int index;

        // Positions below the banner count are picture pages.
        if (position < data.getBanner().size()) {
            view = inflater.inflate(R.layout.item_home_hall_banner_pic, container, false);
            AppCompatImageView pic = view.findViewById(R.id.hall_pic);
            ImageLoader.getInstance().displayImage(data.getBanner().get(position).getBanner_img(), pic, bannerOptions);
            // The URL travels on the view's tag, and the click handler reads it back from the
            // clicked view.
            view.setTag(data.getBanner().get(position).getBanner_url());
            view.setOnClickListener((v) -> {
                if (context != null) {
                    final Intent intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("display_url", (String) v.getTag());
                    context.startActivity(intent);
                }
            });
        } else {
            // For example, with 2 banners, position 3 maps to post index 1.
            index = position - data.getBanner().size();

            view = inflater.inflate(R.layout.item_home_hall_banner_news, container, false);
            AppCompatTextView title = view.findViewById(R.id.hall_news_title);
            AppCompatImageView pic = view.findViewById(R.id.hall_news_pic);
            CircleImage avatar = view.findViewById(R.id.hall_news_avatar);
            AppCompatTextView provider = view.findViewById(R.id.hall_news_provider);
            ImageTextView reads = view.findViewById(R.id.hall_news_reads);

            //判断有几行
            title.setText(data.getPost().get(index).getTitle());
            AppCompatTextView desc = view.findViewById(R.id.hall_news_desc);
            // The line count is known only after layout, so the check is posted. A title that
            // wraps to exactly two lines hides the description; any other count shows it.
            title.post(() -> {
                if (title.getLineCount() == 2) {
                    desc.setVisibility(View.GONE);
                } else {
                    desc.setText(data.getPost().get(index).getDesc());
                    desc.setVisibility(View.VISIBLE);
                }
            });


            ImageLoader.getInstance().displayImage(data.getPost().get(index).getThumbnail_url(), pic, newsOptions);
            // The avatar is loaded with the image loader's default options, unlike the thumbnail.
            ImageLoader.getInstance().displayImage(data.getPost().get(index).getAvatar(), avatar);
            // An empty result, meaning the title is hidden, selects the nickname-only provider
            // text below.
            String titles = filterTitle(data.getPost().get(index).getAuthor().getTitle());
            if (!TextUtils.isEmpty(titles)) {
                provider.setText(String.format(ProApplication.getAppContext().getString(R.string.home_hall_news_provider),
                        data.getPost().get(index).getNickname() + titles,
                        data.getPost().get(index).getAuthor().getInstitution()));
            } else
                provider.setText(String.format("%s 推荐", data.getPost().get(index).getNickname()));
            reads.setText(data.getPost().get(index).getRead_count());
            view.setOnClickListener((v) -> {
                if (context != null) {
                    final Intent intent = new Intent(context, ResearchInfoActivity.class);
                    // The whole post is passed as a JSON string, together with its index among the
                    // posts.
                    intent.putExtra("artical_display_url", JSON.toJSONString(data.getPost().get(index)));
                    intent.putExtra("news_position", index);
                    context.startActivity(intent);
                }
            });
        }

        return view;
    }

    /**
     * Returns an empty string when the title is listed in hideTitles or when the array is null;
     * otherwise returns the title unchanged.
     */
    private String filterTitle(String title) {
        if (hideTitles == null) return  "";
        return Arrays.asList(hideTitles).contains(title) ? "":title;
    }

    public void setPager(LoopViewPager pager) {
        // The weak reference keeps this adapter from holding the pager alive.
        pagerRef = new WeakReference<LoopViewPager>(pager);
    }

    public LoopViewPager getPager() {
        // Returns null if setPager was never called or the pager has been collected.
        return (pagerRef == null) ? null : pagerRef.get();
    }
}
