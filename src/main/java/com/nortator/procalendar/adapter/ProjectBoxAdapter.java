/*
 * Renders the user's project cards, with the layout chosen by the adapter-wide status string: "0"
 * is applying and "1" is ended. bindItem reads each ProjectBoxBean subject and fills in the title,
 * a countdown or ended label, the alarm timeline, the deadline, an unread badge and a
 * one-paragraph description stripped of clickable links. onClick sends each tap by view id in one
 * of three ways. A card tap passes its prebuilt MessageBean to the PerformItemListener. The result
 * button opens WebViewActivity on the public location. The link text opens an
 * OfferPublishLinkDialog when the context is a BaseActivity.
 */
package com.nortator.procalendar.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.widget.Space;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;

import com.nortator.baselib.activity.BaseActivity;
import com.nortator.baselib.adapter.BaseRecyclerAdapter;
import com.nortator.baselib.adapter.BaseViewHolder;
import com.nortator.baselib.listener.PerformItemListener;
import com.nortator.baselib.utils.CharUtils;
import com.nortator.procalendar.R;
import com.nortator.procalendar.activity.WebViewActivity;
import com.nortator.procalendar.customview.ImageTextView;
import com.nortator.procalendar.customview.TouchableSpan;
import com.nortator.procalendar.databean.MessageBean;
import com.nortator.procalendar.databean.ProjectBoxBean;
import com.nortator.procalendar.dialog.OfferPublishLinkDialog;
import com.nortator.procalendar.util.TimeUtil;

public class ProjectBoxAdapter extends BaseRecyclerAdapter implements View.OnClickListener {

    /**
     * Passed to itemListener.onPerformItem with the card's bean whenever a project card is tapped.
     */
    public static final int ITEM_CLICK_CODE = 0x7f;

    /**
     * This listener is called from onClick without a null check, so the constructor's argument is
     * expected to be non-null.
     */
    private PerformItemListener<MessageBean> itemListener; //处理RecyclerView中Item点击事件的接口

    /**
     * This value applies to every card, not to each item; setStatus only affects rows bound after
     * the change.
     */
    private String status;
    private Context context;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ProjectViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public ProjectBoxAdapter(Context context, String status, PerformItemListener<MessageBean> itemListener) {
        super(context);
        this.itemListener = itemListener;
        this.status = status;
        this.context = context;
    }

    // 根据项目状态设置对应的Item布局文件的样式
    public void setStatus(String status) {
        this.status = status;
    }

    public ProjectViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View view = inflateView(R.layout.adapter_item_mine_project, parent, false);
        return new ProjectViewHolder(view);
    }

    public void bindItem(ProjectViewHolder holder, int position) {
        holder.titleView.setText(((ProjectBoxBean.SubjectsBean) getItems().get(position)).getTitle());

        // now_status is used below as a one-based index into the alarm list.
        int now_status = ((ProjectBoxBean.SubjectsBean) getItems().get(position)).getNow_status();
        String public_location = ((ProjectBoxBean.SubjectsBean) getItems().get(position)).getPublic_location();
        //根据项目状态动态改变项目我的界面的布局样式
        if ("0".equals(status)) { //申请中
            //动态计算倒计时
            int leftDay = TimeUtil.daysFromToday(((ProjectBoxBean.SubjectsBean) getItems().get(position)).getDeadline());
            holder.leftView.setTextColor(Color.parseColor("#FFFC7019"));
            holder.leftView.setBackground(null);
            // The countdown only shows within 1 to 30 days. For example, a deadline 10 days away
            // shows 10 through project_box_countdown, while 0 days, past dates or 31 days hide the
            // label.
            if (leftDay > 0 && leftDay <= 30) {
                holder.leftView.setText(String.format(holder.leftView.getResources().getString(R.string.project_box_countdown), leftDay));
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.leftView.getLayoutParams();
                // The margin, padding and null background are reset on every bind because the
                // ended branch sets them differently and rows are recycled.
                params.setMarginStart(CharUtils.dipToPx(context, 16.0F));
                holder.leftView.setLayoutParams(params);
                holder.leftView.setPadding(0, 0, 0, 0);
                holder.leftView.setVisibility(View.VISIBLE);
            } else {
                holder.leftView.setVisibility(View.GONE);
            }
            // 动态设置时间轴
            try {
                // At status 5 with no public_time (empty or "0"), the previous stage's alarm is
                // used. For example, now_status 5 gives alarm_status 4 and reads
                // getAlarm().get(3), while now_status 3 reads get(2).
                int alarm_status = (now_status == 5 && (TextUtils.isEmpty(((ProjectBoxBean.SubjectsBean) getItems().get(position)).getPublic_time()) || "0".equals(((ProjectBoxBean.SubjectsBean) getItems().get(position)).getPublic_time()))) ? now_status - 1 : now_status;
                String date_time = ((ProjectBoxBean.SubjectsBean) getItems().get(position)).getAlarm().get(alarm_status - 1).getAlarm_time();
                // alarm_time is split on the first space into date and time, and the seconds are
                // cut off at the last colon, so a time part of 18:30:00 becomes 18:30.
                String[] dateAndTime = date_time.split(" ");
                String time = dateAndTime[1];
                time = time.substring(0, time.lastIndexOf(':'));
                holder.timeView.setText(String.format(holder.timeView.getResources().getString(R.string.project_box_alarm_time), dateAndTime[0], time));
            } catch (Exception e) {
                // A missing alarm, an index out of range or a value without a space all land here,
                // and timeView is left unchanged.
                e.printStackTrace();
            }
            holder.timelineView.setDrawableAndText(R.drawable.ic_box_alarm, R.string.project_box_alarm_applying_desc);
            holder.timelineView.setTextColor(holder.leftView.getResources().getColor(R.color.base_blue));
            holder.publishLinkView.setVisibility(View.GONE);
            holder.buttonView.setVisibility(View.GONE);
        } else if ("1".equals(status)) { //已结束
            // 设置布局样式
            holder.timeView.setText("未公示");
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.leftView.getLayoutParams();
            params.setMarginStart(CharUtils.dipToPx(context, 16.0F));
            holder.leftView.setLayoutParams(params);
            holder.leftView.setPadding(CharUtils.dipToPx(context, 9.0F), 0, CharUtils.dipToPx(context, 9.0F), 0);
            holder.leftView.setTextColor(Color.parseColor("#FF757575"));
            holder.leftView.setText("已结束");
            holder.leftView.setBackgroundColor(Color.parseColor("#FFEEEDED"));
            holder.leftView.setVisibility(View.VISIBLE);
            holder.timelineView.setDrawableAndText(R.drawable.ic_box_public_result, R.string.project_box_alarm_end_desc);
            holder.timelineView.setTextColor(Color.parseColor("#FFFC7019"));
            // With a public location, the result button opens it, keeping the URL in the button's
            // tag. Without one, the publish-link text is shown instead, tagged with the subject id
            // for the dialog.
            if (!TextUtils.isEmpty(public_location)) {
                holder.timeView.setText("已公示");
                holder.buttonView.setVisibility(View.VISIBLE);
                holder.buttonView.setTag(public_location);
                holder.buttonView.setOnClickListener(this);
                holder.publishLinkView.setVisibility(View.GONE);
            } else {
                holder.buttonView.setVisibility(View.GONE);
                holder.publishLinkView.setVisibility(View.VISIBLE);
                holder.publishLinkView.setTag(((ProjectBoxBean.SubjectsBean) getItems().get(position)).getId());
                holder.publishLinkView.setOnClickListener(this);
            }
        }
        // 设置项目德 Deadline
        holder.rightView.setText(String.format(holder.rightView.getResources().getString(R.string.project_box_deadline), ((ProjectBoxBean.SubjectsBean) getItems().get(position)).getDeadline()));

        // 动态调整Item视图的显示，最后一项显示底部留白
        if (position == getItems().size() - 1) {
            holder.spaceView.setVisibility(View.VISIBLE);
        } else {
            holder.spaceView.setVisibility(View.GONE);
        }

        // A fresh MessageBean is built on each bind and stored as the card's tag, so onClick hands
        // the listener this card's id and unread state without looking up the item again.
        MessageBean messageBean = new MessageBean();
        messageBean.setProId(String.valueOf(((ProjectBoxBean.SubjectsBean) getItems().get(position)).getId()));
        int notice_num = ((ProjectBoxBean.SubjectsBean) getItems().get(position)).getNotice_num();
        // When the count is zero or less, messageNum is not set, and only hasMessage is false.
        if (notice_num > 0) { // 有消息，显示消息个数
            holder.badgeView.setVisibility(View.VISIBLE);
            messageBean.setHasMessage(true);
            messageBean.setMessageNum(notice_num);
        } else {
            holder.badgeView.setVisibility(View.GONE);
            messageBean.setHasMessage(false);
        }
        holder.itemView.findViewById(R.id.base_linear).setTag(messageBean);
        holder.itemView.findViewById(R.id.base_linear).setOnClickListener(this);

        // An empty description clears the text, which a recycled row needs. The early return skips
        // parseHtml.
        if (TextUtils.isEmpty(((ProjectBoxBean.SubjectsBean) getItems().get(position)).getDesc())) {
            holder.detailView.setText("");
            return;
        }
        holder.detailView.setText(parseHtml(((ProjectBoxBean.SubjectsBean) getItems().get(position)).getDesc()));
    }

    @Override
    public void onClick(View v) {
        if (R.id.base_linear == v.getId()) {
            // The tag set in bindItem is always a MessageBean for this view id.
            itemListener.onPerformItem(ITEM_CLICK_CODE, (MessageBean) v.getTag());
        } else if (R.id.adapter_item_button == v.getId() && context != null) {
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("display_url", (String) v.getTag());
            intent.putExtra("webview_title", context.getString(R.string.project_state_result_publicity));
            context.startActivity(intent);
        } else if (R.id.offer_publish_link == v.getId() && context != null && context instanceof BaseActivity) {
            final BaseActivity activity = (BaseActivity) context;
            final OfferPublishLinkDialog dialog = new OfferPublishLinkDialog();
            dialog.setSubjectId((String) v.getTag());
            dialog.setListener(resultCode -> {
                // Only result code -20000 shows the success toast; other codes are ignored.
                if (resultCode == -20000) {
                    activity.showToastWithIcon(R.string.dialog_offer_publish_link_success, R.drawable.ic_toast_success);
                }
            });
            activity.showDialogFragment(dialog);
        }
    }

    /*
     * 解析Html字符串，如果有链接，使其不可点击
     */
    private SpannableStringBuilder parseHtml(String content) {
        // Only the first paragraph is kept: every "<p>" is removed, then the text is cut at the
        // first "</p>". For example, "<p>a</p><p>b</p>" becomes "a</p>b</p>" and then "a".
        content = content.replace("<p>", "");
        int paragraphEnd = content.indexOf("</p>");
        if (paragraphEnd != -1) {
            content = content.substring(0, paragraphEnd);
        }
        // This returns early when the first paragraph is empty, as in content that starts with
        // "</p>".
        if (TextUtils.isEmpty(content)) {
            return new SpannableStringBuilder(content);
        }
        Spanned spanned = Html.fromHtml(content);
        // Spans are only rewritten when fromHtml returns a SpannableStringBuilder. Any other
        // Spanned result falls back to the raw trimmed string, so its tags are not rendered.
        if (spanned instanceof SpannableStringBuilder) {
            SpannableStringBuilder spannableBuilder = (SpannableStringBuilder) spanned;
            URLSpan[] spans = spannableBuilder.getSpans(0, spannableBuilder.length(), URLSpan.class);
            if (spans == null || spans.length == 0) {
                return spannableBuilder;
            }
            for (Object span : spans) {
                int spanStart = spannableBuilder.getSpanStart(span);
                int spanEnd = spannableBuilder.getSpanEnd(span);
                // Each URLSpan is swapped for a TouchableSpan over the same range. The new span's
                // onClick does nothing and its underline is turned off, so the link text no longer
                // opens anything.
                if (span instanceof URLSpan) {
                    spannableBuilder.removeSpan(span);
                    TouchableSpan touchableSpan = new TouchableSpan() {
                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setUnderlineText(false);
                        }

                        @Override
                        public void onClick(View widget) {

                        }
                    };
                    // SPAN_INCLUSIVE_EXCLUSIVE: text inserted at the span's start
                    // joins it, text inserted at its end does not.
                    spannableBuilder.setSpan(touchableSpan, spanStart, spanEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }
            return spannableBuilder;
        } else {
            return new SpannableStringBuilder(content);
        }
    }

    /**
     * 项目ViewHolder
     */
    static class ProjectViewHolder extends BaseViewHolder {
        View badgeView; //用于标识项目的消息个数
        AppCompatTextView titleView;
        AppCompatTextView leftView;
        AppCompatTextView rightView;
        AppCompatTextView detailView;
        ImageTextView timelineView;
        AppCompatTextView timeView;
        AppCompatButton buttonView;
        Space spaceView;
        AppCompatTextView publishLinkView;

        ProjectViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.adapter_item_title);
            leftView = itemView.findViewById(R.id.adapter_item_left);
            rightView = itemView.findViewById(R.id.adapter_item_right);
            detailView = itemView.findViewById(R.id.adapter_item_detail);
            timelineView = itemView.findViewById(R.id.adapter_item_timeline);
            timeView = itemView.findViewById(R.id.adapter_item_time);
            buttonView = itemView.findViewById(R.id.adapter_item_button);
            // spaceView is the bottom spacer toggled for the last card in bindItem.
            spaceView = itemView.findViewById(R.id.adapter_item_textview);
            badgeView = itemView.findViewById(R.id.adapter_item_badge);
            publishLinkView = itemView.findViewById(R.id.offer_publish_link);
        }
    }
}
