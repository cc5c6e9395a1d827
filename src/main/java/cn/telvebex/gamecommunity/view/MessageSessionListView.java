/*
 * Shows the conversation with one other user, loaded page by page, and lets the user reply to that
 * user or delete a message by long press. initView(msgFromId) stores the other user's id, wires
 * the reply button, list and long-press handler, and calls refresh, which clears mMessages and
 * requests page 1. Each reply appends messages and tells the adapter whether another page remains.
 * Scroll events record the last visible row and call getNextPage, which requests mCurrentPage + 1
 * when nothing is loading. A sent reply and onResume both reload from page 1. A deletion removes
 * the row locally and sets the activity result to 2.
 */
package cn.telvebex.gamecommunity.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import cn.telvebex.gamecommunity.adapter.MessageListAdapter;
import cn.telvebex.gamecommunity.resource.Message;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

import java.util.ArrayList;
import java.util.List;

public class MessageSessionListView extends BaseView implements AbsListView.OnScrollListener {
    private MessageListAdapter mAdapterMessage;
    private ListView mLvMessages;// 信件列表

    private EditText mEdtReply;
    private Button mBtnReply;

    /**
     * Handed to the adapter by setItems; deleteMessage uses a list position as an index into it.
     */
    private List<Message> mMessages = new ArrayList<Message>();// 会话列表
    private boolean mIsFetchingData = false;// 是否正在请求数据
    /**
     * Ten messages are requested per page.
     */
    private static final int PAGE_SIZE = 10;

    /**
     * Serves both as the session to load and as the receiver of replies.
     */
    private String mMsgFromId; // 对方发信人的id

    public MessageSessionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 删除信件
     *
     * @param position
     */
    private void deleteMessage(final int position) {
        // The position comes from the long-pressed row, so rows and list entries must line up one
        // to one.
        Message message = mMessages.get(position);
        if (message != null) {
            Util.showProgressDialog(mContext, ResourcesUtil.getString("gc_processing"));
            Message.deleteMessage(message.getMessageId(), new Message.DeleteCallback() {

                @Override
                public void onSuccess(String result) {
                    Util.closeProgressDialog();
                    // Removes the entry at the index captured at the long press, then redraws.
                    mMessages.remove(position);
                    mAdapterMessage.notifyDataSetChanged();
                    Util.showMessage(mActivity, result);
                    // Sets result code 2 on the host activity; it is delivered when that activity
                    // finishes.
                    mActivity.setResult(2);
                }

                @Override
                public void onFailure(String msg) {
                    Util.closeProgressDialog();
                    Util.showMessage(mActivity, msg);
                }
            });
        }
    }

    /**
     * 获取双方会话记录
     *
     * @param pageIndex
     */
    private void getMessageSession(int pageIndex) {
        mIsFetchingData = true;
        Message.getMessageSession(mMsgFromId, pageIndex, PAGE_SIZE, new Message.ReceiveCallback() {

			@Override
			public void onSuccess(List<Message> messages, int pageCount, int currentPage) {
                // setHasNextPage below uses these values: page 1 of 3 gives true, page 3 of 3
                // gives false.
                mPageCount = pageCount;
                mCurrentPage = currentPage;
                mIsFetchingData = false;
				// Appends; fetchData has already emptied the list before page 1.
				mMessages.addAll(messages);
				mAdapterMessage.setShowHeader(true);
				mAdapterMessage.setHasNextPage(mCurrentPage < mPageCount);
				mAdapterMessage.notifyDataSetChanged();
			}

            @Override
            public void onFailure(String msg) {
                Util.showMessage(mActivity, msg);
                mAdapterMessage.setShowHeader(true);
                mAdapterMessage.notifyDataChanged(true);
                mIsFetchingData = false;
            }
        });
    }

    /**
     * 回复信件
     */
    private void replyMessage() {
        final String content = mEdtReply.getText().toString();
        // Blank content is refused: "  " trims to "", which shows the need-content message and
        // sends nothing.
        if (!TextUtils.isEmpty(content) && !TextUtils.isEmpty(content.trim())) {
            // The button stays disabled until a callback runs, so the same text cannot be sent
            // twice at once.
            mBtnReply.setEnabled(false);
            Util.showProgressDialog(mActivity, ResourcesUtil.getString("gc_processing"));
            Message.sendMessage(mMsgFromId, content, new Message.SendCallback() {

                @Override
                public void onSuccess(String result) {
                    Util.closeProgressDialog();
                    mBtnReply.setEnabled(true);
                    mEdtReply.setText("");
                    // Reloads the whole session from page 1 so the reply appears; if a load is
                    // already running, fetchData skips this reload.
                    refresh();
                    Util.showMessage(mActivity, result);
                }

                @Override
                public void onFailure(String msg) {
                    Util.closeProgressDialog();
                    Util.showMessage(mActivity, msg);
                    mBtnReply.setEnabled(true);
                }
            });
        } else {
            Util.showMessage(mActivity, ResourcesUtil.getString("gc_message_alert_need_content"));
        }
    }

    @Override
    public void fetchData() {
        // A reload during a running request is ignored, so replies never fill the list at the same
        // time.
        if (!mIsFetchingData) {
            mMessages.clear();// 请求第一页时先清空列表
            mAdapterMessage.setShowHeader(false);// 先不显示列表页尾
            mAdapterMessage.notifyDataSetChanged();
            getMessageSession(1);// 请求第一页的数据
        }
    }

    @Override
    public void getNextPage() {
        // Example: page 2 of 2 fetches nothing; page 1 of 4 with the last row visible requests
        // page 2. The null check covers calls before the adapter exists.
        if (!mIsFetchingData && mCurrentPage < mPageCount && mAdapterMessage != null) {
            if (mPosition != -1) {
                if (mPosition == mAdapterMessage.getCount() - 1) {
                    if (mMessages.size() > 0) {
                        getMessageSession(mCurrentPage + 1);// 获取下一页的数据
                    }
                }
            }
        }
    }

    /**
     * Every request and reply uses mMsgFromId, so it is stored before anything else; the method
     * ends by loading page 1.
     */
    public void initView(String msgFromId) {
        mMsgFromId = msgFromId;

        mEdtReply = (EditText) findViewById(ResourcesUtil.getId("gcEdtReply"));
        mBtnReply = (Button) findViewById(ResourcesUtil.getId("gcBtnReply"));
        mBtnReply.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                replyMessage();
            }
        });

        mAdapterMessage = new MessageListAdapter(mActivity);
        mAdapterMessage.setItems(mMessages);
        mAdapterMessage.setShowCount(false);
        mLvMessages = (ListView) findViewById(ResourcesUtil.getId("gcLvMessages"));
        mLvMessages.setOnScrollListener(this);
        mLvMessages.setAdapter(mAdapterMessage);
        // Long press only asks for confirmation; deleteMessage runs from the dialog's confirm
        // listener.
        mLvMessages.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                Message message = (Message) parent.getItemAtPosition(position);
                if (message != null) {
                    Util.showConfirmDialog(mActivity,
					mActivity.getString(ResourcesUtil.getString("gc_message_confirm_delete")),
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							deleteMessage(position);
						}
					}, null);
                    // A message row returns false, so the long click is not marked as consumed; a
                    // row with no message returns true.
                    return false;
                }
				return true;
            }
        });
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to this screen reloads from page 1, in addition to the load started by
        // initView.
        refresh();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The list may fit on screen without scrolling: 6 visible of 6 total triggers a load,
        // while a total of 1 does not.
        if (visibleItemCount == totalItemCount && totalItemCount > 1) {
            mPosition = view.getLastVisiblePosition();
            getNextPage();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
        case SCROLL_STATE_FLING:
        // Falls through, so touch scroll and fling both mark the adapter busy.
        case SCROLL_STATE_TOUCH_SCROLL:
            mAdapterMessage.setBusy(true);
            break;
        case SCROLL_STATE_IDLE:
            mAdapterMessage.setBusy(false);
            mAdapterMessage.notifyDataSetChanged();
            // Once scrolling stops, the last visible row decides whether getNextPage requests
            // another page.
            mPosition = view.getLastVisiblePosition();
            getNextPage();
            break;
        }
    }

    @Override
    public void refresh() {
        fetchData();
    }

    @Override
    public void release() {
        // Empties the list shared with the adapter before releasing the adapter.
        mMessages.clear();
        mAdapterMessage.release();
    }
}
