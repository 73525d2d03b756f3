/*
 * Shows one news item handed over as JSON text in the intent. The text is parsed into a PostBean
 * whose fields fill the header views. The avatar and thumbnail are loaded through ImageLoader, and
 * the article body is loaded into the BaseWebView from the post URL. Finally a BannerNewsChanged
 * event is posted carrying the unchanged JSON string and the list position, which defaults to 0
 * when the extra is absent. The findViewById lookups only work against the activity_research_info
 * layout returned by createCenterView.
 */
package com.nortator.procalendar.activity;

import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nortator.procalendar.R;
import com.nortator.procalendar.customview.BaseWebView;
import com.nortator.procalendar.customview.CircleImage;
import com.nortator.procalendar.databean.HallBannerBean;
import com.nortator.procalendar.event.BannerNewsChanged;

import org.greenrobot.eventbus.EventBus;

/**
 * 资讯详情：显示大厅传来的资讯，并通知大厅这条资讯被阅读了一次
 */
public class ResearchInfoActivity extends BaseToolBarActivity {

    /** 资讯的 JSON 文本 */
    public static final String EXTRA_NEWS = "artical_display_url";
    /** 资讯在大厅资讯列表中的位置 */
    public static final String EXTRA_POSITION = "news_position";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before titleView and menuButton are touched, because those are used straight after.
        super.onCreate(savedInstanceState);
        titleView.setText(R.string.research_info_title);
        menuButton.setVisibility(View.GONE);

        String news = getIntent().getStringExtra(EXTRA_NEWS);
        // The raw string is kept in news as well as parsed, so the exact text received can be sent
        // back in the event at the end of onCreate.
        HallBannerBean.PostBean post = JSON.parseObject(news, HallBannerBean.PostBean.class);
        ((AppCompatTextView) findViewById(R.id.research_title)).setText(post.getTitle());
        ((AppCompatTextView) findViewById(R.id.research_provider)).setText(post.getNickname());
        ((AppCompatTextView) findViewById(R.id.research_author)).setText(
                String.format("%s %s", post.getAuthor().getTitle(), post.getAuthor().getInstitution()));
        ((AppCompatTextView) findViewById(R.id.research_reads)).setText(
                String.format(getString(R.string.research_info_read_count), post.getRead_count()));
        ((AppCompatTextView) findViewById(R.id.research_desc)).setText(post.getDesc());
        // ImageLoader fetches both images asynchronously, so the views fill in after onCreate
        // returns.
        ImageLoader.getInstance().displayImage(post.getAvatar(), (CircleImage) findViewById(R.id.research_avatar));
        ImageLoader.getInstance().displayImage(post.getThumbnail_url(), (AppCompatImageView) findViewById(R.id.research_pic));
        // 资讯正文
        ((BaseWebView) findViewById(R.id.research_web)).loadUrl(post.getUrl());

        // 大厅收到后把这条资讯的阅读数加一
        EventBus.getDefault().post(new BannerNewsChanged(news, getIntent().getIntExtra(EXTRA_POSITION, 0)));
    }

    @Override
    public View createCenterView(LayoutInflater inflater, ViewGroup parent) {
        // Inflated with attachToRoot false: the unattached view is returned and the caller decides
        // where it goes.
        return inflater.inflate(R.layout.activity_research_info, parent, false);
    }
}
