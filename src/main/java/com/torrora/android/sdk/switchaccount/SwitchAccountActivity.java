/*
 * Runs the account-switching screen. It hosts the login fragment and the two-step password-reset
 * fragments in qg_main_content, passes user actions from those fragments to a
 * SwitchAccountPresenter, and reacts to the presenter's callbacks. A successful login goes
 * onLoginSuccess → loginRole → enterGame. enterGame either rejects the switch when the new uid
 * equals the current one, or commits it, notifies the session helper, presenter, tracker and any
 * registered switch listener, and finishes. Each fragment is stored under its own tag so an
 * existing instance can be found and reused, and every presenter request starts a loading
 * indicator that the matching callback or onStop dismisses.
 */
package com.torrora.android.sdk.switchaccount;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.greenrobot.eventbus.EventBus;
import com.torrora.android.sdk.R;
import com.torrora.android.sdk.mvp.MvpBaseActivity;
import com.gamesdk.internal.UserSessionHelper;
import com.torrelia.npqo.BaseLoginFragment;
import com.gamesdk.internal.MessageDialog;
import com.torrelia.npqo.LoginFragment;
import com.gamesdk.internal.ResetPasswordStepTwoFragment;
import com.torrelia.npqo.ToastHelper;
import com.torrelia.npqo.LoginFailedEvent;
import com.torrelia.npqo.ThirdLoginCheckHolder;
import com.gamesdk.internal.SwitchAccountPresenter;
import com.torrelia.npqo.LoginListener;
import com.gamesdk.internal.LoginFragmentFactory;
import com.torrelia.npqo.LoginTracker;
import com.gamesdk.internal.AccountFragmentHost;
import com.gamesdk.internal.BaseFragment;
import com.gamesdk.internal.ResetPasswordStepOneFragment;
import com.torrelia.npqo.LoginConfigManager;

/**
 * switch user
 */
public class SwitchAccountActivity extends MvpBaseActivity<SwitchAccountPresenter>
        implements SwitchAccountPresenter.ViewCallback, AccountFragmentHost, LoginListener {

    /**
     * Tags used by replaceFragment and looked up with findFragmentByTag; each screen needs a
     * distinct tag, or a create method would return a fragment of the wrong type.
     */
    private final String loginTag = "TAG_Login";
    private final String resetOneTag = "TAG_Reset_ONE";
    private final String resetTwoTag = "TAG_Reset_TWO";

    /**
     * Holds the latest step-two reset fragment; getOrCreateResetTwoFragment reassigns it on every
     * call.
     */
    private ResetPasswordStepTwoFragment resetTwoFragment;

    /**
     * Launches the screen with no extras; onCreate shows content only when LoginConfigManager
     * reports a logged-in user.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, SwitchAccountActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qg_activity_main);
        // With no logged-in user there is nothing to switch away from, so the layout stays empty,
        // with no fragment and no background change, and the activity remains open.
        if (!LoginConfigManager.INSTANCE.isLoggedIn()) {
            Log.w("GSSwitchAccountAct", "now is not logged in");
            return;
        }
        applyLoginBackground();

        // This first replaceFragment call also adds a back-stack entry, so the login screen itself
        // counts as one entry, which cancelSwitch relies on.
        replaceFragment(createLoginFragment(), loginTag);
    }

    /**
     * Returns the fragment now in qg_main_content, or null if none has been added.
     */
    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.qg_main_content);
    }

    private void applyLoginBackground() {
        // getIdentifier returns 0 when the app has no drawable named sdk_login_bg; in that case
        // the layout's own background is kept.
        int resId = getResources().getIdentifier("sdk_login_bg", "drawable", getPackageName());
        if(resId != 0) {
            findViewById(R.id.ll_bg).setBackgroundResource(resId);
        }
    }

    @Override
    protected void onStop() {
        // Dismisses the loading indicator of any pending presenter request so it does not outlive
        // the visible screen.
        dismissLoading();
        super.onStop();
    }

    /**
     * create presenter
     *
     * @return presenter
     */
    @Override
    public SwitchAccountPresenter createPresenter() {
        return new SwitchAccountPresenter(this);
    }

    /**
     * login
     *
     * @return Login fragment
     */
    public BaseFragment createLoginFragment() {
        // Reuses a login fragment already registered under loginTag; only a newly created one is
        // given this activity as its listener here.
        BaseLoginFragment loginFragment = (BaseLoginFragment) getSupportFragmentManager().findFragmentByTag(loginTag);
        if (loginFragment == null) {
            loginFragment = new LoginFragment();
            loginFragment.setLoginListener(this);
        }
        return loginFragment;
    }

    /**
     * Last step of a successful login: it compares the uid the presenter logged in with against
     * the current session's uid. If they match, it shows a toast, posts a failure event, reports a
     * null switch result and logs a tracker entry, and the activity stays open; otherwise the
     * switch is committed and the activity finishes.
     */
    public void enterGame() {
        Log.d("GSSwitchAccountAct", "enterGame");
        //First need to judge whether the new user is the same as the previous user?
        if (presenter.getLoginUid().equals(LoginConfigManager.INSTANCE.getUserInfo().getUid())) {
            Log.d("GSSwitchAccountAct", "The new user is the current user");
            showToast(R.string.gs_login_msg_user_has_logged);
            EventBus.getDefault().post(new LoginFailedEvent("action.login_failed"));
            presenter.reportSwitchResult(null);

            LoginTracker.INSTANCE.logSwitchFailed("The user has logged in");
            return;
        }
        // Runs before the listener call below, so getUserData there is read after commitSwitch.
        LoginConfigManager.INSTANCE.commitSwitch();

        UserSessionHelper.INSTANCE.onUserSwitched();
        presenter.onSwitchConfirmed();

        LoginTracker.INSTANCE.logSwitchSuccess();
        // The switch listener is optional; with none registered the switch still completes and the
        // activity still finishes.
        if (ThirdLoginCheckHolder.INSTANCE.getSwitchListener() != null) {
            ThirdLoginCheckHolder.INSTANCE.getSwitchListener()
                    .onSwitchSuccess(LoginConfigManager.INSTANCE.getUserData());
        }
        finish();
    }

    /**
     * Reset password
     *
     * @return reset pw fragment
     */
    public BaseFragment createResetOneFragment() {
        // Same tag-based reuse as the login fragment, under resetOneTag.
        ResetPasswordStepOneFragment resetOneFragment = (ResetPasswordStepOneFragment) getSupportFragmentManager().findFragmentByTag(resetOneTag);
        if (resetOneFragment == null) {
            resetOneFragment = new ResetPasswordStepOneFragment();
        }
        return resetOneFragment;
    }

    @Override
    public void showResetOne() {
        replaceFragment(createResetOneFragment(), resetOneTag);
    }

    @Override
    public void sendVerificationCode() {
        // Starts an indicator with an empty message; onSendCodeSuccess or onSendCodeFail dismisses
        // it.
        showLoading("");
        presenter.requestCode();
    }

    public ResetPasswordStepTwoFragment getOrCreateResetTwoFragment() {
        // Assigns the field as well as returning it, so the onConfirm callback in
        // onSendCodeSuccess configures and shows this same instance.
        resetTwoFragment = (ResetPasswordStepTwoFragment) getSupportFragmentManager().findFragmentByTag(resetTwoTag);
        if (resetTwoFragment == null) {
            resetTwoFragment = new ResetPasswordStepTwoFragment();
        }
        return resetTwoFragment;
    }

    @Override
    public void verifyCode(String verifyCode, int type) {
        // Each request method below works the same way: start the loading indicator, then hand the
        // input to the presenter, whose callback later dismisses the indicator.
        showLoading();
        presenter.sendCode(verifyCode, type);
    }

    @Override
    public void commitAccount(String account, String pw, String captcha) {
        showLoading(getString(R.string.gs_common_msg_committing));
        presenter.commitAccount(account, pw, captcha);
    }

    @Override
    public void login(String account, String password) {
        showLoading(getString(R.string.gs_common_msg_logging_in));
        presenter.login(account, password);
    }

    @Override
    public void showLogin(int type) {
        // Always builds a new fragment from LoginFragmentFactory instead of reusing the tagged
        // one, and wires this activity as its listener before showing it.
        BaseLoginFragment loginFragment = LoginFragmentFactory.INSTANCE.createLoginFragment();
        loginFragment.setLoginListener(this);
        replaceFragment(loginFragment, loginTag);
    }

    @Override
    public void loginWithToken(String type, String token, String openId, String unionId, String name) {
        // The presenter takes the arguments in a different order: name first, then type, token,
        // openId and unionId.
        showLoading(getString(R.string.gs_common_msg_logging_in));
        presenter.loginWithToken(name, type, token, openId, unionId);
    }

    @Override
    public void cancelSwitch() {
        // When only the initial login entry is on the back stack, nothing is popped; any deeper
        // screen is popped once before finishing.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStack();
        }

        // Logs the cancel, then tells any registered switch listener, then closes the activity in
        // every case.
        LoginTracker.INSTANCE.logSwitchCancelled();
        // switch cancel
        if (ThirdLoginCheckHolder.INSTANCE.getSwitchListener() != null) {
            ThirdLoginCheckHolder.INSTANCE.getSwitchListener().onSwitchCancelled();
        }
        finish();
    }

    @Override
    public void showMessage(String message) {
        ToastHelper.INSTANCE.show(this, message);
    }

    /**
     * Send the verification code result callback
     *
     * @param account 账号
     * @param type    type
     */
    @Override
    public void onSendCodeSuccess(String account, int type) {
        // Starts the delayed dismissal, posts the send_code.success event, then branches on type.
        // Type 2 shows a success dialog, type 4 is the reset-password flow, and any other type
        // shows no dialog.
        dismissLoadingDelayed();
        EventBus.getDefault().post(new LoginFailedEvent("send_code.success"));
        switch (type) {
            case 2:
                try {
                    dismissLoading();
                    MessageDialog.newInstance().show(getSupportFragmentManager(), getString(R.string.gs_common_msg_send_code_successful));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ToastHelper.INSTANCE.show(this, ex.getMessage());
                }
                break;
            case 4:
                try {
                    // If step two is already showing, the code was re-sent from there and only a
                    // dialog appears; otherwise confirming the dialog moves to step two with the
                    // account filled in.
                    if (getCurrentFragment() instanceof ResetPasswordStepTwoFragment) {
                        MessageDialog.newInstance().show(getSupportFragmentManager(), getString(R.string.gs_common_msg_send_code_successful));
                    } else {
                        dismissLoading();
                        MessageDialog.newInstance().showWithConfirm(getSupportFragmentManager(), getString(R.string.gs_common_msg_send_code_successful), new MessageDialog.OnConfirmListener() {
                            @Override
                            public void onConfirm() {

                                // Runs only when the user confirms, so the step-two fragment is
                                // looked up again at that moment instead of earlier.
                                resetTwoFragment = getOrCreateResetTwoFragment();
                                resetTwoFragment.setAccount(account);
                                replaceFragment(resetTwoFragment, resetTwoTag);
                            }
                        });
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ToastHelper.INSTANCE.show(this, ex.getMessage());
                }
                break;
        }
    }

    @Override
    public void onSendCodeFail(String account, int type, String message) {
        // Dismisses the indicator, posts a failure event carrying the message, and shows the same
        // message; the current fragment stays in place.
        dismissLoadingDelayed();
        EventBus.getDefault().post(new LoginFailedEvent("send_code.failed", message));
        ToastHelper.INSTANCE.show(this, message);
    }

    @Override
    public void onLoginSuccess() {
        // A login success does not finish the activity directly; it goes through loginRole and
        // enterGame, where the same-user check can still reject it.
        Log.d("GSSwitchAccountAct", "account login success");
        loginRole();
    }

    @Override
    public void onLoginFail(String error) {
        // The activity stays open after a failed login so the user can try again from the same
        // fragment.
        dismissLoadingDelayed();
        Log.w("GSSwitchAccountAct", "account login fail " + error);
        ToastHelper.INSTANCE.show(this, error);
        EventBus.getDefault().post(new LoginFailedEvent("action.login_failed"));
    }

    @Override
    public void onTwitterLoginUnsupported() {
        // no-ops
    }

    @Override
    public void onTapTapLoginUnsupported() {
        // no-ops
    }

    @Override
    public void popFragment() {
        // Reverses the latest back-stack entry added by replaceFragment, restoring the fragment it
        // replaced.
        getSupportFragmentManager().popBackStack();
    }

    private void loginRole() {
        Log.d("GSSwitchAccountAct", "loginRole");
        // Starts the delayed dismissal before enterGame, because enterGame may finish the
        // activity.
        dismissLoadingDelayed();
        enterGame();
    }

    /**
     * Every call adds a back-stack entry, so back navigation and popFragment return to the
     * previous screen. commitAllowingStateLoss lets the commit run even after the activity's state
     * has been saved, and any exception from it is logged, not rethrown.
     */
    public void replaceFragment(Fragment fragment, String tag) {
        Log.d("GSSwitchAccountAct", fragment.getClass().getName());
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.qg_main_content, fragment, tag).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack(null);
        try {
            transaction.commitAllowingStateLoss();
        } catch (Exception ex) {
            Log.e("GSSwitchAccountAct", "commit fragment ex " + ex.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every result, whatever its request code, to the fragment currently in the
        // container.
        getCurrentFragment().onActivityResult(requestCode, resultCode, data);
    }
}
