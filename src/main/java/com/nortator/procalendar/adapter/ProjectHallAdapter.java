/*
 * Drives the hall list: an optional banner row at position 0, one row per subject, and a footer
 * row at the last position whose look follows the state string. Layout ids double as view types.
 * Every holder extends SubjectViewHolder, so the binding cast fits all rows. showBanner creates
 * the HallBannerPagerAdapter and inserts the banner row, and the carousel is wired once when that
 * row's holder is created. After that, updateBanner, pauseBanner and resumeBanner reach the
 * carousel through the pager the banner adapter keeps. Taps on a subject card or its join button
 * go to the listener with the subject id.
 */
package com.nortator.procalendar.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.widget.Space;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.nortator.baselib.adapter.BaseRecyclerAdapter;
import com.nortator.baselib.adapter.BaseViewHolder;
import com.nortator.baselib.listener.PerformItemListener;
import com.nortator.baselib.utils.CharUtils;
import com.nortator.procalendar.R;
import com.nortator.procalendar.activity.HomePageActivity;
import com.nortator.procalendar.customview.AvatarListView;
import com.nortator.procalendar.customview.LoopViewPager;
import com.nortator.procalendar.databean.HallBannerBean;
import com.nortator.procalendar.databean.ProjectHallBean;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class ProjectHallAdapter extends BaseRecyclerAdapter implements View.OnClickListener {

    private Context context;
    /**
     * Used only to scroll back to the top when the banner is first shown, and may be null.
     */
    private LinearLayoutManager layoutManager;
    private PerformItemListener<String> listener;
    private HallBannerPagerAdapter bannerAdapter;
    private HallBannerBean banner;
    /**
     * Event code sent with a subject id when a card or its join button is tapped.
     */
    public static final int EVENT_JOIN_CLICK = 0x7b;

    /**
     * Footer states read by bindNoMore: loading shows the spinner area, empty shows only a short
     * spacer, and upload shows the upload prompt.
     */
    public static final String STATE_LOADING = "show_loading";
    public static final String STATE_EMPTY = "show_empty";
    public static final String STATE_UPLOAD = "show_upload";
    /**
     * 控制列表尾部
     */
    private String state = STATE_EMPTY;

    public ProjectHallAdapter(Context context, LinearLayoutManager layoutManager,
                              PerformItemListener<String> listener) {
        super(context);
        this.context = context;
        this.layoutManager = layoutManager;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((SubjectViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public int getHeaderCount() {
        // The banner row exists only after showBanner has set a banner.
        return banner != null ? 1 : 0;
    }

    @Override
    public int getFooterCount() {
        // The footer row always exists, even when there are no subjects.
        return 1;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public SubjectViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = inflateView(viewType, parent, false);
        // A banner holder is created only while getHeaderCount returns 1, so showBanner has
        // already set banner and bannerAdapter.
        if (viewType == R.layout.adapter_hall_banner) {
            BannerViewHolder holder = new BannerViewHolder(view);
            holder.pager.setAdapter(bannerAdapter);
            holder.pager.initPager();
            // Handing the pager to the banner adapter is what lets updateBanner, pauseBanner and
            // resumeBanner reach it later.
            bannerAdapter.setPager(holder.pager);
            // Swiping is allowed only when there is more than one page. For example, one banner
            // and no posts leave the carousel fixed.
            holder.pager.setPagerCanScroll(banner.getPost().size() + banner.getBanner().size() > 1);
            holder.pager.startLoop();
            return holder;
        } else if (viewType == R.layout.adapter_hall_no_more)
            return new NoMoreViewHolder(view);
        else return new SubjectViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // The checks run in this order, so with a banner and no subjects, position 0 is the banner
        // and the last position is the footer.
        if (getHeaderCount() == 1 && position == 0)
            return R.layout.adapter_hall_banner;
        else if (position == getItemCount() - 1)
            return R.layout.adapter_hall_no_more;
        else return R.layout.adapter_item_home_content;
    }

    /**
     * 增加头部banner
     */
    public void showBanner(HallBannerBean data) {
        bannerAdapter = new HallBannerPagerAdapter(context);
        bannerAdapter.setData(data);
        banner = data;
        // Inserting at 0 shifts the existing rows down by one, matching the header count, which
        // now returns 1.
        notifyItemInserted(0);
        // Scrolls up so the new banner row is in view.
        if (layoutManager != null)
            layoutManager.scrollToPosition(0);
    }

    /**
     * 更新头部banner
     */
    public void updateBanner(HallBannerBean data) {
        // Before showBanner there is no banner row to update, so nothing is stored.
        if (bannerAdapter != null) {
            banner = data;
            bannerAdapter.setData(data);
            // The pager exists only after the banner row's holder has been created. Once it does,
            // its scroll flag is recomputed and its fake adapter is refreshed so the new pages
            // appear.
            if (bannerAdapter.getPager() != null) {
                bannerAdapter.getPager().setPagerCanScroll(banner.getPost().size() + banner.getBanner().size() > 1);
                bannerAdapter.getPager().getFakeAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * 停止轮播图
     */
    public void pauseBanner() {
        // Does nothing until the banner row has been created.
        if (bannerAdapter != null && bannerAdapter.getPager() != null)
            bannerAdapter.getPager().pauseLoop();

    }

    public void resumeBanner() {
        if (bannerAdapter != null && bannerAdapter.getPager() != null)
            bannerAdapter.getPager().resumeLoop();
    }

    public void bindHolder(SubjectViewHolder holder, int position) {
        // The banner row is fully set up in createHolder, so binding has nothing left to do.
        if (getHeaderCount() == 1 && position == 0)
            return;

        if (position == getItemCount() - 1) {
            bindNoMore((NoMoreViewHolder) holder);
        } else {
            // 如果存在轮播图
            position -= getHeaderCount();

            // For example, with a banner, adapter position 1 reads item 0; without one, positions
            // map directly.
            holder.titleView.setText(((ProjectHallBean.SubjectsBean) getItems().get(position)).getTitle());
            holder.timeView.setText(String.format(holder.timeView.getResources()
                    .getString(R.string.apply_dead_line), ((ProjectHallBean.SubjectsBean) getItems().get(position)).getDeadline()));
            holder.descView.setText(Html.fromHtml(((ProjectHallBean.SubjectsBean) getItems().get(position)).getDesc()));
            holder.rightView.setText(String.format(holder.rightView.getResources()
                    .getString(R.string.home_people_join_num), ((ProjectHallBean.SubjectsBean) getItems().get(position)).getJoined_peoples_count()));

            // The card and the button both carry the subject id, which onClick sends to the
            // listener.
            holder.itemView.findViewById(R.id.rl_container).setTag(((ProjectHallBean.SubjectsBean) getItems().get(position)).getId());
            holder.joinButton.setTag(((ProjectHallBean.SubjectsBean) getItems().get(position)).getId());
            holder.itemView.findViewById(R.id.rl_container).setOnClickListener(this);
            // 默认都设置为加入
            holder.joinButton.setBackgroundResource(R.drawable.selector_button_takein);
            // The button's look, text and enabled state are reset on every bind because holders
            // are recycled.
            holder.joinButton.setOnClickListener(this);
            holder.joinButton.setText(holder.joinButton.getResources().getString(R.string.project_join_));
            holder.joinButton.setEnabled(true);

            List<String> urls = ((ProjectHallBean.SubjectsBean) getItems().get(position)).getJoined_peoples();
            holder.avatarList.setAvatars(urls);

            // 完善项目
            if ("2".equals(((ProjectHallBean.SubjectsBean) getItems().get(position)).getSubject_level()))
                holder.perfectIcon.setVisibility(View.VISIBLE);
            else holder.perfectIcon.setVisibility(View.GONE);
        }
    }

    private void bindNoMore(NoMoreViewHolder holder) {
        ViewGroup.LayoutParams nolayout = holder.nomoreSpace.getLayoutParams();
        // Each state sets both footer areas. The spacer is 20 dp when empty and 80 dp for the
        // upload prompt, while the loading state leaves it as last set.
        switch (getState()) {
            case STATE_EMPTY:
                holder.loadingView.setVisibility(View.GONE);
                holder.contentView.setVisibility(View.GONE);
                nolayout = holder.nomoreSpace.getLayoutParams();
                nolayout.height = CharUtils.dipToPx(context, 20);
                holder.nomoreSpace.setLayoutParams(nolayout);
                break;
            case STATE_LOADING:
                holder.loadingView.setVisibility(View.VISIBLE);
                holder.contentView.setVisibility(View.GONE);
                // After 1.5 s the footer switches itself to the upload state and rebinds the last
                // row, so the loading area shows only briefly.
                holder.contentView.postDelayed(() -> {
                    holder.loadingView.setVisibility(View.INVISIBLE);
                    setState(STATE_UPLOAD);
                    notifyItemChanged(getItemCount() - 1);
                }, 1500);
                break;
            case STATE_UPLOAD:
                holder.loadingView.setVisibility(View.INVISIBLE);
                holder.contentView.setVisibility(View.VISIBLE);
                // Tints the button while pressed and restores it on release or cancel. Returning
                // false leaves the event to the click listener.
                holder.uploadButton.setOnTouchListener((v, event) -> {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            holder.uploadButton.getBackground()
                                    .setColorFilter(Color.parseColor("#FF0F6BD4"), PorterDuff.Mode.SRC_ATOP);
                            holder.uploadButton.setTextColor(holder.uploadButton.getResources().getColor(R.color.button_press_blue));
                            holder.uploadButton.invalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            holder.uploadButton.setTextColor(holder.uploadButton.getResources().getColor(R.color.base_blue));
                            holder.uploadButton.getBackground().clearColorFilter();
                            holder.uploadButton.invalidate();
                            break;
                    }

                    return false;
                });
                // Only a HomePageActivity host records the analytics event and opens the offer
                // dialog; with any other host the tap does nothing.
                holder.uploadButton.setOnClickListener(v -> {
                    if (context != null && context instanceof HomePageActivity) {
                        MobclickAgent.onEvent(context, "user_upload_project_home_no_more");
                        ((HomePageActivity) context).showOfferProjectDialog();
                    }
                });
                nolayout.height = CharUtils.dipToPx(context, 80);
                holder.nomoreSpace.setLayoutParams(nolayout);

                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The whole card and the join button report the same event, with the subject id taken from
        // their tag.
        if (R.id.adapter_item_button == v.getId() || R.id.rl_container == v.getId()) {
            listener.onPerformItem(EVENT_JOIN_CLICK, (String) v.getTag());
        }
    }

    /**
     * Holder for a subject row, and the base type of the banner and footer holders.
     */
    static class SubjectViewHolder extends BaseViewHolder {
        AppCompatButton joinButton;
        AppCompatTextView titleView;
        AppCompatTextView timeView;
        AppCompatTextView descView;
        AppCompatTextView rightView;
        AvatarListView avatarList;
        AppCompatImageView perfectIcon;

        SubjectViewHolder(View itemView) {
            super(itemView);
            joinButton = itemView.findViewById(R.id.adapter_item_button);
            titleView = itemView.findViewById(R.id.adapter_item_title);
            timeView = itemView.findViewById(R.id.adapter_item_time);
            descView = itemView.findViewById(R.id.adapter_item_desc);
            avatarList = itemView.findViewById(R.id.adapter_item_left);
            rightView = itemView.findViewById(R.id.adapter_item_right);
            perfectIcon = itemView.findViewById(R.id.iv_perfect);
        }
    }


    /**
     * Adds the looping pager that createHolder wires to the banner adapter.
     */
    static class BannerViewHolder extends SubjectViewHolder {

        LoopViewPager pager;

        BannerViewHolder(View itemView) {
            super(itemView);

            pager = itemView.findViewById(R.id.adapter_pager);
        }
    }

    /**
     * Footer holder with the loading area, the upload prompt and the spacer whose height
     * bindNoMore sets.
     */
    static class NoMoreViewHolder extends SubjectViewHolder {

        LinearLayout loadingView;
        LinearLayout contentView;
        AppCompatButton uploadButton;
        Space nomoreSpace;

        NoMoreViewHolder(View itemView) {
            super(itemView);
            loadingView = itemView.findViewById(R.id.adapter_ll_loading);
            contentView = itemView.findViewById(R.id.adapter_ll_content);
            uploadButton = itemView.findViewById(R.id.adapter_upload__btn);
            nomoreSpace = itemView.findViewById(R.id.adapter_nomore_space);
        }
    }
}
