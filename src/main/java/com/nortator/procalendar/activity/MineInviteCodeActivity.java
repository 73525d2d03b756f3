/*
 * Shows the signed-in user's invite codes and how they were used, all in one RecyclerView.
 * loadInviteCodes fetches the codes, then chains loadCodeRecords, which builds the adapter and
 * binds the combined list. The list mixes element types, and the adapter picks each row's view by
 * the element's class. When a request fails or is refused, the list gives way to an empty view
 * whose button clears the lists and loads again. Tapping a code draws an off-screen poster view
 * into a bitmap and shares it to WeChat.
 */
package com.nortator.procalendar.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.finalteam.okhttpfinal.HttpRequest;
import cn.finalteam.okhttpfinal.RequestParams;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nortator.baselib.ActivityStack;
import com.nortator.baselib.listener.JsonRequestCallback;
import com.nortator.baselib.utils.PreferenceUtils;
import com.nortator.procalendar.R;
import com.nortator.procalendar.adapter.InviteCodeAdapter;
import com.nortator.procalendar.customview.CircleImage;
import com.nortator.procalendar.databean.CodeRecordBean;
import com.nortator.procalendar.databean.MyCodeBean;
import com.nortator.procalendar.dialog.DefaultProgressDialog;
import com.nortator.procalendar.itemview.MineCodeDivide;
import com.nortator.procalendar.itemview.MineCodeRecordView;
import com.nortator.procalendar.itemview.MineCodeTopView;
import com.nortator.procalendar.itemview.MineCodeView;
import com.nortator.procalendar.member.MemberManager;
import com.nortator.procalendar.net.ConstantApi;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 我的邀请码
 */
public class MineInviteCodeActivity extends BaseToolBarActivity implements MineCodeTopView.OnMoreClickListener,
        MineCodeView.OnCodeClickListener {

    /**
     * Page opened in WebViewActivity from onMoreClick.
     */
    public static final String SHARE_URL = "http://share.example/paper/invite";

    private LinearLayout emptyView;
    private RecyclerView recyclerView;

    private InviteCodeAdapter adapter;
    /**
     * In order it holds an Integer code count, the MyCodeBean items, a Boolean "no codes" flag,
     * and then the CodeRecordBean items.
     */
    private List<Object> listItems = new ArrayList<>();
    private List<MyCodeBean> codeList;
    private List<CodeRecordBean> recordList;

    /**
     * Main-thread handler that delays poster rendering; onDestroy clears its pending callbacks.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleView.setText(R.string.home_mine_invite_code);
        View frameContainer = findViewById(R.id.toolbar_frame_container);
        frameContainer.setBackgroundColor(Color.WHITE);
    }

    @Override
    public View createCenterView(LayoutInflater inflater, ViewGroup container) {
        View centerView = inflater.inflate(R.layout.activity_mine_invite_code, container, false);
        recyclerView = centerView.findViewById(R.id.base_recycler);
        emptyView = centerView.findViewById(R.id.base_empty);
        // The retry button on the empty view is routed to this activity's onClick.
        centerView.findViewById(R.id.detail_empty_btn).setOnClickListener(this);
        // Loading starts while the center view is being built, and the dialog stays open across
        // both chained requests.
        loadInviteCodes();
        return centerView;
    }

    private void loadInviteCodes() {
        DefaultProgressDialog dialog = new DefaultProgressDialog();
        dialog.setMessage(getString(R.string.progress_loading_data));
        showDialogFragment(dialog);
        RequestParams params = ConstantApi.withCommonHeaders(this);
        HttpRequest.get(ConstantApi.inviteCodeListsUrl, params, new JsonRequestCallback("我的邀请码") {
            @Override
            public void handleJson(JSONObject json) {
                // The list is shown before the result is checked; the branches below switch to the
                // empty view when needed.
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                if (ConstantApi.isSuccess(json)) {
                    String dataStr = json.getString("data");
                    codeList = JSON.parseArray(dataStr, MyCodeBean.class);
                    // Stores the number of codes in preferences.
                    PreferenceUtils.getInstance().setMineInviteCodeNum(codeList.size());
                    // For example, three codes give [3, c1, c2, c3, false], and no codes give [0,
                    // true].
                    listItems.add(codeList.size());
                    listItems.addAll(codeList);
                    listItems.add(codeList.size() == 0);
                    // Clearing codeList leaves listItems untouched, because addAll copied the
                    // references into it.
                    codeList.clear();
                    // Records are fetched only after the codes succeed; that callback closes the
                    // dialog.
                    loadCodeRecords();
                } else if (ConstantApi.isLoginExpired(json)) {
                    // When LoginActivity is already on top of the stack, nothing more is done
                    // here.
                    if (ActivityStack.getInstance().getTopActivity() instanceof LoginActivity) {
                        return;
                    }
                    logoutUser();
                    logout();
                    finish();
                    showToast(R.string.login_state_expire);
                } else {
                    // Any other refusal closes the loading dialog on the empty view, whose button
                    // loads again.
                    dismissCurrentDialog();
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(int statusCode, String reason) {
                super.onFailure(statusCode, reason);
                dismissCurrentDialog();
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                showToastWithIcon(R.string.network_server_failure, R.drawable.ic_toast_failed);
            }
        });
    }


    private void loadCodeRecords() {
        RequestParams params = ConstantApi.withCommonHeaders(this);
        HttpRequest.get(ConstantApi.inviteCodeUsedListsUrl, params, new JsonRequestCallback("邀请码记录") {
            @Override
            public void handleJson(JSONObject json) {
                // Closes the dialog opened in loadInviteCodes, whatever the reply.
                dismissCurrentDialog();
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                if (ConstantApi.isSuccess(json)) {
                    String dataStr = json.getString("data");
                    recordList = JSON.parseArray(dataStr, CodeRecordBean.class);
                    // Must come after recordList is parsed, because setupAdapter sizes the divider
                    // by it.
                    setupAdapter();
                    listItems.addAll(recordList);
                    recordList.clear();
                    // Saves the index of the last item; for example, 3 codes and 2 records make 7
                    // items, so 6 is saved.
                    PreferenceUtils.getInstance().setMineCodeLastPosition(listItems.size() - 1);
                    adapter.setItems(listItems);
                    adapter.notifyDataSetChanged();
                } else {
                    // A refused record list leaves no list to show: the empty view offers a retry.
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(int statusCode, String reason) {
                super.onFailure(statusCode, reason);
                dismissCurrentDialog();
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                showToastWithIcon(R.string.network_server_failure, R.drawable.ic_toast_failed);
            }
        });
    }

    private void setupAdapter() {
        adapter = new InviteCodeAdapter();
        MineCodeTopView topView = new MineCodeTopView();
        topView.setListener(this);
        // Registers one row view per element class: the Integer count, the codes, the Boolean flag
        // and the records.
        adapter.register(Integer.class, topView);
        MineCodeView codeView = new MineCodeView();
        codeView.setListener(this);
        adapter.register(MyCodeBean.class, codeView);

        MineCodeDivide divide = new MineCodeDivide();
        // The divider row is hidden when there are no records.
        divide.setVisibility(recordList.size() == 0 ? View.GONE : View.VISIBLE);
        adapter.register(Boolean.class, divide);
        adapter.register(CodeRecordBean.class, new MineCodeRecordView());
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }


    @Override
    public void onClick(View v) {
        // Clears every list before reloading, so the new results are not appended after the old
        // ones.
        if (R.id.detail_empty_btn == v.getId()) {
            if (listItems != null) {
                listItems.clear();
            }
            if (codeList != null) {
                codeList.clear();
            }
            if (recordList != null) {
                recordList.clear();
            }
            loadInviteCodes();
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCodeClick(String code, long expireDate, int pos) {
        showSharePoster(code, expireDate);
    }

    /**
     * 生成邀请码分享图
     *
     * @param exCode     邀请码
     * @param expireDate 邀请码过期时间戳（秒）
     */
    private void showSharePoster(final String exCode, long expireDate) {
        DefaultProgressDialog dialog = new DefaultProgressDialog();
        dialog.setMessage("正在生成邀请图..");
        showDialogFragment(dialog);
        // Inflated without a parent, so this view is never attached to a window and is only drawn
        // into a bitmap.
        final View view = View.inflate(this, R.layout.view_invite_code_pic, null);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        CircleImage avatarImage = view.findViewById(R.id.dialog_title);
        AppCompatTextView shareCode = view.findViewById(R.id.view_share_code);
        AppCompatTextView shareExpire = view.findViewById(R.id.view_share_expire);
        ImageLoader.getInstance().displayImage(MemberManager.getInstance().getMember().avatar, avatarImage);
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        // expireDate is in seconds and is turned into milliseconds. One is added to MONTH because
        // Calendar counts months from 0, and neither month nor day is zero-padded.
        cal.setTimeInMillis(expireDate * 1000);
        StringBuilder expireInfo = new StringBuilder();
        expireInfo.append("邀请码有效期至: ").append(cal.get(Calendar.YEAR)).append("-").append(cal.get(Calendar.MONTH) + 1)
                .append("-").append(cal.get(Calendar.DAY_OF_MONTH));
        shareCode.setText(exCode);
        // Timestamps above 1830000000 show the "unlimited" string instead of a date.
        if (expireDate > 1830000000) {
            shareExpire.setText(R.string.mine_invite_code_unlimit);
        } else {
            shareExpire.setText(expireInfo.toString());
        }
        // Before layout getWidth and getHeight return 0, so both specs are UNSPECIFIED with size 0
        // and the view measures to its content. Layout then fixes the size that createBitmap uses.
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // After 500ms a worker thread draws the view into an ARGB_8888 bitmap, then hands back to
        // the UI thread to dismiss the dialog and share.
        handler.postDelayed(() -> new Thread(() -> {
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);
            runOnUiThread(() -> {
                dismissCurrentDialog();
                if (bitmap == null) {
                    showToastWithIcon("抱歉,生成邀请图失败!", R.drawable.ic_toast_failed);
                } else {
                    if (shareApi == null) {
                        shareApi = UMShareAPI.get(this);
                    }
                    // Shares the bitmap as an image to WeChat. shareListener's callbacks are all
                    // empty, so the outcome changes nothing here.
                    new ShareAction(MineInviteCodeActivity.this).withMedia
                            (new UMImage(MineInviteCodeActivity.this, bitmap))
                            .setCallback(shareListener).setPlatform(SHARE_MEDIA.WEIXIN).share();
                }
            });
        }).start(), 500);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Removes a poster render still waiting in the handler, so it does not start after the
            // activity is destroyed.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void showPopupMenu(View anchor, boolean showInvite, boolean skipLogin) {
        // Always passes true for skipLogin, whatever the caller asked for.
        super.showPopupMenu(anchor, showInvite, true);
    }

    @Override
    public void onMoreClick() {
        // Opens SHARE_URL in WebViewActivity, passed through the "display_url" extra.
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("display_url", SHARE_URL);
        startActivity(intent);
    }

    private UMShareAPI shareApi;
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {
        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {

        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
        }
    };
}
