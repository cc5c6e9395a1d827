/*
 * Registers a user by sending an automatic-login SMS. The confirm click first requires an
 * available SIM card, then shows a progress dialog, disables the button and sends the app key
 * followed by "|smsAutoLogin" through SmsUtils. The SmsSendCallback has three outcomes: success,
 * failure and timeout. Each outcome closes the dialog and re-enables the button. Only success
 * finishes the activity, and the back button finishes it without sending.
 */
package cn.telvebex.gamecommunity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import cn.telvebex.gamecommunity.api.GameCommunityMain;
import cn.telvebex.gamecommunity.sms.SmsSendCallback;
import cn.telvebex.gamecommunity.sms.SmsUtils;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

/**
 * 描述:用户注册View
 */
public class UserRegisterView extends BaseView {

    private Button mBtnConfirm;
    private Button mBtnBack;

    public UserRegisterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void fetchData() {

    }

    @Override
    public void refresh() {

    }

    @Override
    public void initView() {
        mBtnConfirm = (Button) findViewById(ResourcesUtil.getId("gcBtnOK"));
        mBtnConfirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a SIM card nothing is sent and the button stays enabled.
                if (!Util.isSimcardAvailable(mActivity)) {
                    Util.showMessage(mActivity, ResourcesUtil.getString("gc_error_no_sim_card"));
                    return;
                }

                Util.showProgressDialog(mContext, ResourcesUtil.getString("gc_processing"));

                // Disabled so that repeated clicks cannot queue duplicate messages while one is
                // pending. Each of the three callbacks turns it back on.
                mBtnConfirm.setEnabled(false);
                final String appkey = GameCommunityMain.getInstance().getAppKey();
                // 发送自动注册短信，超时时间15秒
                SmsUtils.sendMessage(mActivity, "1065000000", appkey
                        + "|smsAutoLogin", new SmsSendCallback(mActivity) {
                    @Override
                    public void onSendSuccess(String sendResult, String detail) {
                        Util.closeProgressDialog();
                        mBtnConfirm.setEnabled(true);
                        Util.showMessage(mActivity,
                                ResourcesUtil.getString("gc_register_user_ok"));
                        // Finishing happens after the success message is queued, closing the
                        // screen that hosts this view.
                        mActivity.finish();
                    }

                    @Override
                    public void onSendFailure(String sendResult, String detail) {
                        Util.closeProgressDialog();
                        mBtnConfirm.setEnabled(true);
                        Util.showMessage(mActivity,
                                ResourcesUtil.getString("gc_register_user_failure"));
                    }

                    @Override
                    public void onTimeout() {
                        Util.closeProgressDialog();
                        mBtnConfirm.setEnabled(true);
                        // Only the timeout path also resets the button background, to the
                        // mid-button drawable.
                        mBtnConfirm.setBackgroundDrawable(ResourcesUtil
                                .getDrawable("gc_bg_button_mid"));
                        Util.showMessage(mActivity,
                                ResourcesUtil.getString("gc_register_user_time_out"));
                    }
                }, 15000);
            }
        });

        mBtnBack = (Button) findViewById(ResourcesUtil.getId("gcBtnBack"));
        mBtnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves registration without sending anything.
                mActivity.finish();
            }
        });
    }

}
