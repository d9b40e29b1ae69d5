/*
 * Runs a TikTok authorization round trip as a short-lived activity started for a result. onCreate
 * hands the AuthApi to AuthFlowHelper to start authorization, and the response comes back through
 * onNewIntent. The helper then invokes one of its callbacks, each of which ends the activity with
 * an OK, failure or cancel outcome.
 */
package com.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.torrora.android.sdk.R;
import com.torrora.android.sdk.base.BaseActivity;
import com.tiktok.open.sdk.auth.AuthApi;
import com.gamesdk.internal.AuthResultCallback;
import com.gamesdk.internal.AuthFlowHelper;

public class TikTokLoginHelper extends BaseActivity{

    private final AuthFlowHelper authHelper = new AuthFlowHelper(new AuthResultCallback() {
        @Override
        public void onSuccess(String state, String scope, String accessToken, String codeVerifier, String openId) {
            // Only the access token and code verifier go back to the caller, under the extras
            // Access_Token and Code_Verifier.
            finishWithOK(new Intent()
                .putExtra("Access_Token", accessToken)
                .putExtra("Code_Verifier", codeVerifier)
            );
        }

        @Override
        public void onError(String error, String message) {
            finishWithFail(message);
        }

        @Override
        public void onCancel(String message) {
            finishWithCancel();
        }

        @Override
        public void onStart() {

        }

        @Override
        public void onRedirect(String url) {

        }

        @Override
        public void onDismiss() {

        }
    });


    /**
     * Built with this activity at construction, before onCreate; the same instance starts
     * authorization and handles the returning intent.
     */
    private AuthApi authApi = new AuthApi(this);

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, TikTokLoginHelper.class);
        // The caller must match request code 1024 in its onActivityResult to read the outcome.
        activity.startActivityForResult(intent, 1024);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qg_activity_main);
        authHelper.authorize(authApi, this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        authHelper.handleIntent(authApi, intent);
    }

}
