/*
 * Runs a two-stage dialog: a looping Lottie animation and a sound play while the caller waits on
 * its join request, then the caller calls notifyJoinSucceeded to move on. That call holds the
 * joining stage until about two whole seconds have passed since the animation started, then
 * switches to the result panel. The result panel is revealed by runnables posted at 150, 600, 700,
 * 730 and 1200 ms, and the ones at 600 ms and later return early if the fragment has lost its
 * activity. The two buttons report -10000 and -20000 through notifyResult, and the shared finished
 * flag ties together the reveal, notifyJoinFailed and onDestroy.
 */
package com.nortator.procalendar.dialog;

import android.animation.Animator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.nortator.baselib.fragment.BaseDialog;
import com.nortator.baselib.utils.SoundPlayer;
import com.nortator.procalendar.R;
import com.nortator.procalendar.callback.AnimatorListenerImpl;

/**
 * Shows a joining animation, then on notifyJoinSucceeded swaps to a success panel with staged entrance
 * animations. onJoined fires at most once, either 1200 ms into the reveal or on destroy, and not
 * at all if notifyJoinFailed was called first.
 */
public class JoinProjectDialog extends BaseDialog implements View.OnClickListener {

    private AppCompatButton centerButton;
    private AppCompatImageView closeButton;
    private AppCompatTextView leftText, rightText, titleText;

    /**
     * detailAnimation loops the joining animation until showResult cancels it, and tipAnimation
     * plays the success animation, which only playEntranceAnimations starts.
     */
    private LottieAnimationView detailAnimation, tipAnimation;
    /**
     * These references are kept so that showResult and onDestroy can remove exactly the listeners
     * that were added.
     */
    private Animator.AnimatorListener joinAnimListener, successAnimListener;
    private FrameLayout topContainer, bottomContainer;
    private View contentContainer;

    /**
     * It is applied only in onCreateView, so setKeyListener has to be called before the view is
     * created to take effect.
     */
    private DialogInterface.OnKeyListener keyListener;

    /**
     * Guards onJoined so it runs at most once across the reveal and onDestroy; notifyJoinFailed sets
     * it to suppress both.
     */
    private boolean finished = false;

    /**
     * It may be null, and both call sites check it before firing.
     */
    private OnJoinedListener onJoinedListener;

    public void setKeyListener(DialogInterface.OnKeyListener keyListener) {
        this.keyListener = keyListener;
    }

    public void setOnJoinedListener(OnJoinedListener onJoinedListener) {
        this.onJoinedListener = onJoinedListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Touches outside the dialog do not cancel it while the join is running.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getDialog() or its window can be null, and the caught exception lets the view still
        // inflate with the default background.
        try {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        View view = inflater.inflate(R.layout.dialog_join_project, container, false);

        topContainer = view.findViewById(R.id.dialog_top);
        bottomContainer = view.findViewById(R.id.dialog_bottom);
        contentContainer = view.findViewById(R.id.dialog_ll_container);
        leftText = view.findViewById(R.id.dialog_left);
        rightText = view.findViewById(R.id.dialog_right);
        titleText = view.findViewById(R.id.dialog_title);
        centerButton = view.findViewById(R.id.dialog_center);
        closeButton = view.findViewById(R.id.dialog_close);

        detailAnimation = view.findViewById(R.id.dialog_detail);
        tipAnimation = view.findViewById(R.id.dialog_tip);

        // Image assets used by both Lottie JSON files are loaded from the images/ asset folder.
        detailAnimation.setImageAssetsFolder("images/");
        detailAnimation.setAnimation("joining_project.json");

        // StartTimeListener stamps startTime when the joining animation starts; notifyJoinSucceeded
        // measures the minimum play time from it.
        joinAnimListener = new StartTimeListener();
        detailAnimation.addAnimatorListener(joinAnimListener);
        // The animation loops until showResult cancels it, so the joining stage lasts as long as
        // the caller takes to report the outcome.
        detailAnimation.loop(true);
        detailAnimation.playAnimation();

        // The sound starts with the animation, and SoundPlayer is a singleton that is released in
        // onDestroy.
        SoundPlayer.getInstance().play(getActivity(), "joining_project.m4a");

        tipAnimation.setImageAssetsFolder("images/");
        tipAnimation.setAnimation("join_project_success.json");

        // The success animation is only configured here, and playEntranceAnimations is what starts
        // it.
        successAnimListener = new TipEndListener();
        tipAnimation.addAnimatorListener(successAnimListener);

        centerButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        if (keyListener != null) {
            getDialog().setOnKeyListener(keyListener);
        }

        return view;
    }

    @Override
    protected void notifyResult(int resultCode, boolean removeThis) {
        // This only forwards the code, removeThis is not read, and nothing here dismisses the
        // dialog.
        if (listener != null) {
            listener.onResult(resultCode);
        }
    }

    @Override
    public void onDestroyView() {
        // With the listener dropped, any closeWithResult after the view is torn down reports
        // nothing.
        if (listener != null) {
            listener = null;
        }

        super.onDestroyView();
    }

    @Override
    protected void closeWithResult(int which) {
        notifyResult(which, false);
    }

    @Override
    public void onClick(View v) {
        // The close icon gives -10000 and the center button gives -20000, and any other view is
        // ignored.
        if (R.id.dialog_close == v.getId()) {
            closeWithResult(-10000);
        } else if (R.id.dialog_center == v.getId()) {
            closeWithResult(-20000);
        }
    }

    /**
     * It is attached to tipAnimation, which is not looped, so it fires after that single play.
     */
    private class TipEndListener extends AnimatorListenerImpl {
        @Override
        public void onAnimationEnd(Animator animator) {
            super.onAnimationEnd(animator);
            tipAnimation.pauseAnimation();
        }
    }

    /**
     * It is attached to the joining animation in onCreateView and removed in showResult and
     * onDestroy.
     */
    private class StartTimeListener extends AnimatorListenerImpl {
        @Override
        public void onAnimationStart(Animator animator) {
            super.onAnimationStart(animator);
            // Whole seconds, matching the arithmetic in notifyJoinSucceeded.
            startTime = System.currentTimeMillis() / 1000;
        }
    }

    /**
     * It stays 0 until the joining animation starts, and with 0 notifyJoinSucceeded sees a huge
     * elapsed time and shows the result at once.
     */
    private long startTime;

    public void notifyJoinSucceeded() {
        // This pads the joining stage to two whole-second ticks. Started at second 100 and
        // succeeded at 101 gives 2 - 1 = 1, so showResult is posted 1000 ms later, while success
        // at 102 or later gives 0 or less and runs it immediately. Both sides are truncated, so a
        // start at 100.9 s and success at 101.1 s still waits only 1 s more.
        long playingSecond = 2L - (System.currentTimeMillis() / 1000 - startTime);
        if (playingSecond <= 0) {
            showResult();
        } else {
            // Posting on the view's handler keeps showResult on the UI thread.
            detailAnimation.postDelayed(() -> showResult(), playingSecond * 1000);
        }
    }

    private void showResult() {
        // Cancelling ends the loop, and removing the listener stops a later start from overwriting
        // startTime.
        detailAnimation.cancelAnimation();
        detailAnimation.removeAnimatorListener(joinAnimListener);

        // The joining panel is swapped for the result panel before any entrance animation begins.
        topContainer.setVisibility(View.GONE);
        bottomContainer.setVisibility(View.VISIBLE);

        playEntranceAnimations();
    }

    private void playEntranceAnimations() {
        tipAnimation.playAnimation();

        // The content grows vertically from about 63% to full height around its center over 300
        // ms, its width stays at scale 1, and fill-after keeps the final scale.
        ScaleAnimation animation = new ScaleAnimation(1f, 1f, 0.6336088f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(300);
        animation.setFillAfter(true);
        contentContainer.setAnimation(animation);
        animation.start();


        // From here the sound plays at 150 ms, the left text at 600, the title and center button
        // at 700, the right text and close icon at 730, and the shake and onJoined at 1200. Each
        // UI step returns early when getActivity() is null, because loadAnimation needs a context.
        leftText.postDelayed(() -> {
            if (getActivity() == null) {
                return;
            }

            leftText.setVisibility(View.VISIBLE);

            AnimationSet animationSet = (AnimationSet) AnimationUtils.loadAnimation(getActivity(), R.anim.text_up_and_alpha);
            leftText.startAnimation(animationSet);
        }, 600);


        centerButton.postDelayed(() -> {
            if (getActivity() == null) {
                return;
            }

            titleText.setVisibility(View.VISIBLE);

            // One AlphaAnimation instance drives both the button and the title, so they fade in
            // together.
            AlphaAnimation alphaAnimation = (AlphaAnimation) AnimationUtils.loadAnimation(getActivity(), R.anim.button_alpha);
            centerButton.startAnimation(alphaAnimation);
            titleText.startAnimation(alphaAnimation);
        }, 700);


        rightText.postDelayed(() -> {
            if (getActivity() == null) {
                return;
            }

            rightText.setVisibility(View.VISIBLE);

            AnimationSet animationSet = (AnimationSet) AnimationUtils.loadAnimation(getActivity(), R.anim.text_up_and_alpha);
            rightText.startAnimation(animationSet);

            // The close icon becomes visible here without an animation of its own.
            closeButton.setVisibility(View.VISIBLE);
        }, 730);

        // Unlike the other steps, this one has no activity check, and getActivity() is passed as
        // it is to SoundPlayer.
        centerButton.postDelayed(() -> SoundPlayer.getInstance().play(getActivity(), "join_success.m4a"), 150);

        centerButton.postDelayed(() -> {
            if (getActivity() == null) {
                return;
            }

            AnimationSet animationSet = createRotateShake();
            centerButton.startAnimation(animationSet);

            // Setting finished here stops onDestroy from firing onJoined again, and an earlier
            // notifyJoinFailed suppresses this call.
            if (onJoinedListener != null && !finished) {
                finished = true;
                onJoinedListener.onJoined();
            }
        }, 1200);
    }

    /**
     * It builds a wobble for the center button, and because the interpolator is not shared each
     * rotation about the view's center keeps its own timing. The button goes 0 to 5 degrees at 400
     * to 450 ms, 5 to -5 at 450 to 550 ms, and back to 0 at 550 to 600 ms.
     */
    private AnimationSet createRotateShake() {
        AnimationSet animationSet = new AnimationSet(false);

        Animation outToRight = new RotateAnimation(0, 5,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        outToRight.setInterpolator(new DecelerateInterpolator(1.0f));
        outToRight.setDuration(50);
        outToRight.setStartOffset(400);
        animationSet.addAnimation(outToRight);

        Animation leftwards = new RotateAnimation(5, -5,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        leftwards.setDuration(100);
        leftwards.setStartOffset(450);
        animationSet.addAnimation(leftwards);

        Animation backToCenter = new RotateAnimation(-5f, 0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        backToCenter.setDuration(50);
        backToCenter.setStartOffset(550);
        animationSet.addAnimation(backToCenter);

        animationSet.setRepeatCount(2);
        animationSet.setRepeatMode(Animation.RESTART);
        animationSet.setFillAfter(true);

        return animationSet;
    }


    /**
     * This does not change the visible stage, but afterwards onJoined fires neither from the
     * reveal nor from onDestroy.
     */
    public void notifyJoinFailed() {
        this.finished = true;
    }


    @Override
    public void onDestroy() {
        // onJoined fires here if it has not fired yet, including when the dialog is destroyed
        // before notifyJoinSucceeded, unless notifyJoinFailed ran.
        if (onJoinedListener != null && !finished) {
            finished = true;
            onJoinedListener.onJoined();
        }

        // The null checks cover a destroy that happens without onCreateView having run.
        if (detailAnimation != null && joinAnimListener != null) {
            detailAnimation.removeAnimatorListener(joinAnimListener);
        }

        if (tipAnimation != null && successAnimListener != null) {
            tipAnimation.removeAnimatorListener(successAnimListener);
        }

        // This releases the SoundPlayer singleton used by both sound cues.
        SoundPlayer.release();

        super.onDestroy();
    }

    @Override
    public int getAnimationStyle() {
        return R.style.DialogAnim_mediumScaleOut;
    }

    public interface OnJoinedListener {
        void onJoined();
    }
}
