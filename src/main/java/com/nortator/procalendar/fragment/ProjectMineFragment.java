/*
 * Renders the "mine" tab. Each resume reads the stored invite-code count and shows it, or hides
 * the label when the count is zero or less. Three rows route clicks to the invite-code screen, to
 * the host's upload dialog and to the subscription screen. Subscribing needs a school on the
 * member profile. Without one, a two-choice dialog offers to open the work-site editor with
 * EXTRA_CHOOSE_SCHOOL set to true.
 */
package com.nortator.procalendar.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortator.baselib.activity.BaseActivity;
import com.nortator.baselib.fragment.BaseFragment;
import com.nortator.baselib.utils.PreferenceUtils;
import com.nortator.procalendar.R;
import com.nortator.procalendar.activity.EditWorkSiteActivity;
import com.nortator.procalendar.activity.HomePageActivity;
import com.nortator.procalendar.activity.MineInviteCodeActivity;
import com.nortator.procalendar.activity.SubscribePushActivity;
import com.nortator.procalendar.dialog.TwoChoiceEnsureDialog;
import com.nortator.procalendar.member.MemberManager;

public class ProjectMineFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Intent extra key; this fragment sets it to true when the work-site editor is opened from the
     * subscribe path.
     */
    public static String EXTRA_CHOOSE_SCHOOL = "choose_school_before_subscribe";
    private AppCompatTextView inviteCodeNumView;

    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_project_mine, container, false);
        inviteCodeNumView = view.findViewById(R.id.mine_invite_code_num);
        view.findViewById(R.id.mine_ll_invite_code).setOnClickListener(this);
        view.findViewById(R.id.mine_ll_upload_project).setOnClickListener(this);
        view.findViewById(R.id.mine_ll_subscribe_project).setOnClickListener(this);
        return view;
    }

    public void onResume() {
        super.onResume();
        // Read on every resume, so a count changed on another screen shows when the user returns.
        int codeNumber = PreferenceUtils.getInstance().getMineInviteCodeNum();
        if (codeNumber > 0) {
            inviteCodeNumView.setVisibility(View.VISIBLE);
            inviteCodeNumView.setText(String.format(getString(R.string.home_mine_invite_code_number), codeNumber));
        } else {
            // INVISIBLE rather than GONE keeps the label's space, so the row layout does not
            // shift.
            inviteCodeNumView.setVisibility(View.INVISIBLE);
        }
    }

    public void onClick(View v) {
        BaseActivity activity;
        if (R.id.mine_ll_invite_code == v.getId() && getActivity() != null) {
            startActivity(new Intent(getActivity(), MineInviteCodeActivity.class));
        } else if (R.id.mine_ll_upload_project == v.getId() && getActivity() != null) {
            ((HomePageActivity) getActivity()).showOfferProjectDialog();
        } else if (R.id.mine_ll_subscribe_project == v.getId() && getActivity() != null) {
            activity = (BaseActivity) getActivity();
            // TextUtils.isEmpty treats a null school name as empty too.
            if (TextUtils.isEmpty(MemberManager.getInstance().getMember().school_name)) {
                TwoChoiceEnsureDialog dialog = new TwoChoiceEnsureDialog();
                dialog.setResourceTexts(
                        R.string.dialog_ensure_name_leftbutton,
                        R.string.dialog_ensure_go_setting,
                        R.string.dialog_set_school_desc,
                        R.string.dialog_set_school_title,
                        getResources().getColor(R.color.base_black21),
                        getResources().getColor(R.color.base_blue),
                        getResources().getColor(R.color.base_black21)
                );
                dialog.setListener(choice -> {
                    // Only choice code -20000 opens the editor; any other choice just closes the
                    // dialog.
                    if (choice == -20000) {
                        Intent intent = new Intent(activity, EditWorkSiteActivity.class);
                        intent.putExtra(ProjectMineFragment.EXTRA_CHOOSE_SCHOOL, true);
                        activity.startActivity(intent);
                    }
                });
                activity.showDialogFragment(dialog);
                // Returns so the subscription screen opens only once a school is set.
                return;
            }
            activity.startActivity(new Intent(activity, SubscribePushActivity.class));
        }
    }
}
