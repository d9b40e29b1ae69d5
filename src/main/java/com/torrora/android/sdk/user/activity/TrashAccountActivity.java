/*
 * Trashes the current account in one of two modes. startWithoutUi sets the NO_UI extra, so
 * onCreate calls the presenter at once behind a loading indicator. start instead shows a confirm
 * fragment, whose confirm action swaps in a finish fragment that closes the activity. The
 * presenter reports back through onTrashSuccess, which notifies SDKImpl and finishes, or onError,
 * which shows the message and finishes.
 */
package com.torrora.android.sdk.user.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.torrora.android.sdk.R;
import com.torrora.android.sdk.SDKImpl;
import com.torrora.android.sdk.mvp.MvpBaseActivity;
import com.torrelia.npqo.ToastHelper;
import com.gamesdk.internal.TrashConfirmFragment;
import com.gamesdk.internal.TrashFinishFragment;
import com.gamesdk.internal.TrashAccountPresenter;

public class TrashAccountActivity extends MvpBaseActivity<TrashAccountPresenter>
        implements TrashAccountPresenter.ViewCallback {
    public String logTag = "GSTrashAccountActivity";
    /**
     * Created lazily once and cached, so repeated showFragment calls hide and show the same
     * instances.
     */
    private Fragment finishFragment;
    private Fragment confirmFragment;


    /**
     * The fragment now visible; showFragment uses it to decide what to hide.
     */
    private Fragment currentFragment;

    public static void startWithoutUi(Activity activity) {
        Intent intent = new Intent(activity, TrashAccountActivity.class);
        intent.putExtra("NO_UI", true);
        activity.startActivity(intent);
    }

    private Fragment getFinishFragment() {
        if (finishFragment == null) {
            // Closing the finish fragment ends the activity.
            finishFragment = new TrashFinishFragment(() -> finish());
        }
        return finishFragment;
    }

    private Fragment getConfirmFragment() {
        if (confirmFragment == null) {
            confirmFragment = new TrashConfirmFragment(new TrashConfirmFragment.Callback() {
                @Override
                public void onConfirm() {
                    showFragment(getFinishFragment());
                }

                @Override
                public void onClose() {
                    finish();
                }
            });
        }
        return confirmFragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qg_activity_main);
        // In NO_UI mode no fragment is added; only the loading indicator shows until a presenter
        // callback finishes the activity.
        if (getIntent().getBooleanExtra("NO_UI", false)) {
            showLoading("");
            presenter.trashAccount();
        } else {
            showFragment(getConfirmFragment());
        }
    }

    @Override
    protected TrashAccountPresenter createPresenter() {
        return new TrashAccountPresenter(this);
    }

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, TrashAccountActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Adds a fragment the first time, then switches visibility with hide/show instead of replace,
     * so hidden fragments stay attached and keep their state. Asking for the fragment that is
     * already current commits nothing.
     */
    private void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (currentFragment == null) {
            currentFragment = fragment;
            if (fragment.isAdded()) {
                transaction.show(fragment).commit();
            } else {
                transaction.add(R.id.qg_main_content, fragment).commit();
            }
        } else if (currentFragment != fragment) {
            if (fragment.isAdded()) {
                transaction.hide(currentFragment).show(fragment).commit();
            } else {
                transaction.hide(currentFragment).add(R.id.qg_main_content, fragment).commit();
            }
            currentFragment = fragment;
        }
    }


    @Override
    public void onTrashSuccess() {
        dismissLoading();
        // Notifies SDKImpl before finish(), so the call receives this activity while it is still
        // open.
        SDKImpl.getInstance().onAccountTrashed(this);
        finish();
    }

    @Override
    public void onError(int code, String msg) {
        // Both outcomes close the activity; an error shows its message first.
        dismissLoading();
        ToastHelper.INSTANCE.show(this, msg);
        finish();
    }
}
