/*
 * Shows the invite screen and shares one web link card to WeChat or WeChat Moments, depending on
 * which button was tapped. The card carries a title, the launcher icon as thumbnail and a
 * description. Each share also logs a user_invite analytics event, and the share API is released
 * in onDestroy.
 */
package com.nortator.procalendar.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortator.procalendar.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

/**
 * 邀请好友
 */
public class InviteFriendActivity extends BaseToolBarActivity implements View.OnClickListener {

    public static final String INVITE_URL = "http://app.example/?page_id=914";
    private UMShareAPI shareApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.titleView.setText(R.string.home_menu_invite);
        this.menuButton.setVisibility(View.GONE);
        findViewById(R.id.base_top).setOnClickListener(this);
        findViewById(R.id.base_bottom).setOnClickListener(this);
    }

    @Override
    public View createCenterView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.activity_invite_friend, container, false);
    }

    @Override
    public void onClick(View v) {
        // The cancel id finishes without sharing; onCreate wires only base_top and base_bottom to
        // this listener.
        if (R.id.base_cancel == v.getId()) {
            finish();
            return;
        }

        // The share API handle is fetched on the first share click and reused for later ones.
        if (shareApi == null) {
            shareApi = UMShareAPI.get(this);
        }

        UMWeb web = new UMWeb(INVITE_URL);
        web.setTitle(getString(R.string.project_detail_share_tip));
        web.setThumb(new UMImage(InviteFriendActivity.this, R.drawable.ic_launcher));
        web.setDescription(getString(R.string.invite_friend_desc));

        ShareAction shareAction = new ShareAction(InviteFriendActivity.this).withMedia(web);

        if (R.id.base_top == v.getId()) {
            shareAction.setPlatform(SHARE_MEDIA.WEIXIN);
        }

        if (R.id.base_bottom == v.getId()) {
            shareAction.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE);
        }

        // share() is called before the analytics event, which is logged whatever the share's
        // outcome.
        shareAction.share();
        MobclickAgent.onEvent(this, "user_invite");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UMShareAPI.get(this).release();
    }
}
