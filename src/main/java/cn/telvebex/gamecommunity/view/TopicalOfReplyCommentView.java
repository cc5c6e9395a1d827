/*
 * Shows one reply to a topic (author icon, name, date and text) and lets the user answer it.
 * initData reads the topic id, reply id, author and content from the launching intent; initView
 * depends on those fields, fills the views and wires the buttons. A non-blank answer is sent with
 * the reply-to hint in front, and on success the activity finishes with result code 14.
 */
package cn.telvebex.gamecommunity.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.telvebex.gamecommunity.activity.CommunityChildActivity;
import cn.telvebex.gamecommunity.db.DBHelper;
import cn.telvebex.gamecommunity.resource.ReplyTopical;
import cn.telvebex.gamecommunity.resource.User;
import cn.telvebex.gamecommunity.utility.Const;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

import java.util.Date;

public class TopicalOfReplyCommentView extends BaseView {

    private ImageView mIvIcon;
    private TextView mTvName;
    private TextView mTvDate;
    private TextView mTvContent;
    private EditText mEtReply;

    /**
     * Filled by initData from the intent extras; mReplyId identifies the reply being answered, and
     * mNewContent holds the text typed at the last submit.
     */
    private String mTopicalId;
    private String mReplyId;
    private String mUserName;
    private String mUserId;
    private Date mReplyDate;
    private String mReplyContent;
    private String mNewContent;

    public TopicalOfReplyCommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * reply_date is cast to Date, so the caller has to put it as a Date extra.
     */
    @Override
    public void initData(Intent data) {
        if (data != null) {
            mTopicalId = data
                    .getStringExtra("topicalId");
            mReplyId = data
                    .getStringExtra("replyTopicalId");
            mUserName = data
                    .getStringExtra("userName");
            mUserId = data
                    .getStringExtra("userId");
            mReplyDate = (Date) data
                    .getSerializableExtra("reply_date");
            mReplyContent = data
                    .getStringExtra("content");
        }
    }

    @Override
    public void initView() {
        mIvIcon = (ImageView) findViewById(ResourcesUtil
                .getId("gcIvUserIcon"));
        mTvName = (TextView) findViewById(ResourcesUtil
                .getId("gcTvUserName"));
        mTvDate = (TextView) findViewById(ResourcesUtil
                .getId("gcTvReplyTime"));
        mTvContent = (TextView) findViewById(ResourcesUtil
                .getId("gcTvReplyContent"));
        mEtReply = (EditText) findViewById(ResourcesUtil
                .getId("gcEdtContent"));
        final Button btReply = (Button) findViewById(ResourcesUtil
                .getId("gcBtnReply"));
        Button btCancel = (Button) findViewById(ResourcesUtil
                .getId("gcBtnCancel"));

        // The default user image is set as the background; a stored profile picture for mUserId
        // from the local database is drawn over it as the image, so the default shows only when no
        // picture is found.
        mIvIcon.setBackgroundResource(Const.IMG_USER);
        if (!TextUtils.isEmpty(mUserId)) {
            User user = DBHelper.getHelper(this.mActivity)
                    .getUserById(mUserId);
            if ((user != null) && (user.getProfileBlob() != null)) {
                mIvIcon.setImageBitmap(Util.getBitmapFromBytes(user
                        .getProfileBlob()));
            }
        }
        mTvName.setText(mUserName);
        mTvDate.setText(Const.DATE_SHORT.format(this.mReplyDate));
        mTvContent.setText(this.mReplyContent);
        // The hint reads as a reply-to line ending in a colon, and it is also put in front of the
        // text that gets sent.
        mEtReply.setHint(String.format(
                this.mActivity
                        .getString(ResourcesUtil.getString("gc_reply_who")),
                this.mUserName)
                + ":");

        btReply.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The sent text is the hint plus the typed text, e.g. a hint ending in ':'
                // followed by 'ok'. Only the typed part is checked, and input made only of
                // whitespace is rejected as empty.
                mNewContent = mEtReply.getText().toString();
                String allcontent = mEtReply.getHint() + mNewContent;
                if ((TextUtils.isEmpty(mNewContent))
                        || (TextUtils.isEmpty(mNewContent.trim()))) {
                    Util.showMessage(
                            mActivity,
                            ResourcesUtil.getString("gc_reply_need_content"));
                } else {
                    // The button stays disabled while the request runs and is enabled again in
                    // both callbacks, so a second tap cannot submit twice.
                    btReply.setEnabled(false);
                    Util.showProgressDialog(mContext, ResourcesUtil.getString("gc_processing"));
                    ReplyTopical.replyTopical(mTopicalId, mReplyId,
                            allcontent, new ReplyTopical.ReplyTopicalCallback() {

                                @Override
                                public void onSuccess(String msg) {
                                    Util.closeProgressDialog();
                                    btReply.setEnabled(true);
                                    Util.showMessage(mActivity, msg);
                                    Intent intent = new Intent(
                                            mActivity,
                                            CommunityChildActivity.class);
                                    // Returns result code 14 with a TOPIC_REPLY_LIST view key to
                                    // the launching activity, then closes this screen.
                                    intent.putExtra(
                                            "viewKey",
                                            "TOPIC_REPLY_LIST");
                                    mActivity
                                            .setResult(
                                                    14,
                                                    intent);
                                    mActivity.finish();
                                }

                                @Override
                                public void onFailure(String msg) {
                                    Util.showMessage(mActivity, msg);
                                    Util.closeProgressDialog();
                                    btReply.setEnabled(true);
                                }

                            });
                }
            }

        });

        // Cancel discards the typed text and closes without setting a result.
        btCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mEtReply.setText("");
                mActivity.finish();
            }

        });
    }

    /**
     * Nothing is loaded here; everything shown comes from the intent read in initData.
     */
    @Override
    public void fetchData() {

    }

    @Override
    public void refresh() {

    }
}
