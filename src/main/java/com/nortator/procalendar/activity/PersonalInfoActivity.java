/*
 * Shows the member's nickname and school, and routes taps to the school picker or the account
 * security page. The fields are filled in onResume, not onCreate, so they reflect MemberManager
 * each time the page returns to the front.
 */
package com.nortator.procalendar.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortator.procalendar.R;
import com.nortator.procalendar.member.MemberManager;

/**
 * 个人信息：昵称、学校（进入选择学校）、账号安全
 */
public class PersonalInfoActivity extends BaseToolBarActivity {

    private AppCompatTextView nicknameText;
    private AppCompatTextView schoolText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleView.setText(R.string.personal_info_title);
    }

    @Override
    public View createCenterView(LayoutInflater inflater, ViewGroup parent) {
        View centerView = inflater.inflate(R.layout.activity_personal_info, parent, false);
        // onResume uses these fields, so they must be set before the first resume.
        nicknameText = centerView.findViewById(R.id.personal_nickname);
        schoolText = centerView.findViewById(R.id.personal_school);
        // Both rows use the activity itself as listener, dispatched by id in onClick.
        centerView.findViewById(R.id.rl_personal_school).setOnClickListener(this);
        centerView.findViewById(R.id.rl_personal_account_safe).setOnClickListener(this);
        return centerView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 从选择学校页返回时显示新选的学校
        nicknameText.setText(MemberManager.getInstance().getNickname());
        String schoolName = MemberManager.getInstance().getMember().school_name;
        // An empty or null school name shows the placeholder text instead.
        schoolText.setText(TextUtils.isEmpty(schoolName) ? getString(R.string.personal_info_school_empty) : schoolName);
    }

    @Override
    public void onClick(View v) {
        if (R.id.rl_personal_school == v.getId()) {
            startActivity(new Intent(this, EditWorkSiteActivity.class));
        } else if (R.id.rl_personal_account_safe == v.getId()) {
            startActivity(new Intent(this, AccountSafeActivity.class));
        } else {
            // Ids not matched here fall through to the superclass's onClick, so a new row needs
            // its own branch above.
            super.onClick(v);
        }
    }
}
