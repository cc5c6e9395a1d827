/*
 * Shows one topic, with header details taken from the launching intent, and a paged list of its
 * replies below. initData reads the extras. initView binds the header, the adapter, the listeners
 * and the reply box, then calls refresh. fetchData clears the list and loads page 1, and scrolling
 * to the last row calls getNextPage, which appends the next page. mIsFetchingReply keeps loads
 * from overlapping. The paging counters mPageCount, mCurrentPage and mTotalRows are inherited
 * fields that each response overwrites.
 */
package cn.telvebex.gamecommunity.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.telvebex.gamecommunity.activity.CommunityChildActivity;
import cn.telvebex.gamecommunity.adapter.ReplyListAdapter;
import cn.telvebex.gamecommunity.db.DBHelper;
import cn.telvebex.gamecommunity.resource.ReplyTopical;
import cn.telvebex.gamecommunity.resource.Topical;
import cn.telvebex.gamecommunity.resource.User;
import cn.telvebex.gamecommunity.utility.Const;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

import java.util.ArrayList;
import java.util.List;

public class TopicalReplyListView extends BaseView implements OnScrollListener {

	/**
	 * Number of replies requested per page. The pageCount and currentPage in each response then
	 * decide whether more pages are fetched.
	 */
	private static final int PAGE_SIZE = 8;
	/**
	 * The adapter receives this same list through setItems, so changes made here appear after a
	 * notify call on the adapter.
	 */
	private List<ReplyTopical> mReplyList = new ArrayList<ReplyTopical>();
	private ListView mLvreply;
	private ReplyListAdapter mAdapterReply;
	/**
	 * Set before each reply request and cleared in both callbacks. While it is true, fetchData and
	 * getNextPage start nothing.
	 */
	private boolean mIsFetchingReply = false;
	private EditText mEtContent;
	/** 帖子发表者名称 */
	private String mName;
	/** 回复帖子的发表内容 */
	private String mContent;
	/** 回复帖子的回复数 */
	private int mResponseNum;
	/** 发帖用户ID，用于加载头像 */
	private String mUserId;
	/** 回复帖子的ID */
	private String mTopicalId;
	/** 帖子回复数控件 */
	private TextView mTvResponseNum;
	/** 帖子创建时间 */
	private String mCreateDate;
	/** 帖子创建时间控件 */
	private TextView mTvCreateDate;

	public TopicalReplyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void initData(Intent intent) {
		if (intent != null) {
			mTopicalId = intent.getStringExtra("topicalId");
			mName = intent.getStringExtra("name");
			mContent = intent.getStringExtra("content");
			// If the extra is absent, the count falls back to 0. With a null intent, every field
			// keeps its default.
			mResponseNum = intent.getIntExtra("responseNum", 0);
			mUserId = intent.getStringExtra("userId");
			mCreateDate = intent.getStringExtra("createDate");
		}
	}

	@Override
	public void initView() {
		TextView creator = (TextView) findViewById(ResourcesUtil.getId("gcTvCreator"));
		TextView content = (TextView) findViewById(ResourcesUtil.getId("gcTvContent"));
		ImageView ivUserIcon = (ImageView) findViewById(ResourcesUtil.getId("gcIvUserIcon"));
		mTvResponseNum = (TextView) findViewById(ResourcesUtil.getId("gcTvReplyCount"));
		mTvCreateDate = (TextView) findViewById(ResourcesUtil.getId("gcTvCreateDate"));
		final Button replyButton = (Button) findViewById(ResourcesUtil.getId("gcBtnReply"));
		mEtContent = (EditText) findViewById(ResourcesUtil.getId("gcEdtReply"));
		// 设置用户头像
		ivUserIcon.setBackgroundResource(Const.IMG_USER);
		// The default icon stays unless the local database holds a user for mUserId with stored
		// profile bytes. Those bytes are then decoded into a bitmap.
		if (!TextUtils.isEmpty(mUserId)) {
			User user = DBHelper.getHelper(mActivity).getUserById(mUserId);
			if (user != null && user.getProfileBlob() != null) {
				ivUserIcon.setImageBitmap(Util.getBitmapFromBytes(user.getProfileBlob()));
			}
		}
		creator.setText(mName);
		content.setText(mContent);
		// Both format strings are filled again in getReplyTopicals when a page returns topic data,
		// so these are only the first values shown.
		mTvResponseNum.setText(String.format(mActivity.getString(ResourcesUtil.getString("gc_topical_response_num")), mResponseNum));
		mTvCreateDate.setText(String.format(mActivity.getString(ResourcesUtil.getString("gc_topical_create_date")), Util.getCnDate(mCreateDate)));
		mAdapterReply = new ReplyListAdapter(mActivity);
		mAdapterReply.setItems(mReplyList);
		mLvreply = (ListView) findViewById(ResourcesUtil.getId("gcLvReplies"));
		mLvreply.setOnScrollListener(this);
		mLvreply.setAdapter(mAdapterReply);
		replyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String content = mEtContent.getText().toString();
				// The same whitespace check as for new topics: "  " alone is rejected with a
				// prompt.
				if (!TextUtils.isEmpty(content) && !TextUtils.isEmpty(content.trim())) {
					replyButton.setEnabled(false);
					Util.showProgressDialog(mContext, ResourcesUtil.getString("gc_processing"));
					ReplyTopical.replyTopical(mTopicalId, "0", content, new ReplyTopical.ReplyTopicalCallback() {

						@Override
						public void onSuccess(String statusMsg) {
							Util.closeProgressDialog();
							replyButton.setEnabled(true);
							// After a successful reply, the input is cleared and refresh reloads
							// the list from page 1 so the new reply appears.
							mEtContent.setText("");
							Util.showMessage(mActivity, statusMsg);
							// 刷新列表
							refresh();
						}

						@Override
						public void onFailure(String exceptionMsg) {
							Util.showMessage(mActivity, exceptionMsg);
							Util.closeProgressDialog();
							replyButton.setEnabled(true);
						}
					});
				} else {
					Util.showMessage(mActivity, ResourcesUtil.getString("gc_reply_need_content"));
				}

			}
		});
		// 注册监听事件
		onItemListener();
		// The first load must come after the adapter is created and attached, because fetchData
		// and the callbacks use mAdapterReply.
		refresh();
	}

	/**
	 * A tap on another user's reply opens its comment screen, and a tap on the current user's own
	 * reply does nothing. A long press on one's own reply asks to confirm deletion, and on anyone
	 * else's opens the comment screen.
	 */
	private void onItemListener() {
		mLvreply.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ReplyTopical reply = (ReplyTopical) parent.getItemAtPosition(position);
				if (reply != null && !mCurrentUserId.equals(reply.getUserId())) {
					viewReplyComment(reply);
				}

			}
		});
		mLvreply.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				ReplyTopical reply = (ReplyTopical) parent.getItemAtPosition(position);
				if (reply != null) {
					if (mCurrentUserId.equals(reply.getUserId())) {
						Util.showConfirmDialog(mActivity, mActivity.getString(ResourcesUtil.getString("gc_reply_confirm_delete")), new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								deleteReply(position);

							}
						}, null);
					} else {
						viewReplyComment(reply);
					}
				}

				// Returning true consumes the long press, so the normal item click does not also
				// fire.
				return true;
			}
		});
	}

	public void viewReplyComment(ReplyTopical reply) {
		if (reply != null) {
			Intent intent = new Intent(mActivity, CommunityChildActivity.class);
			intent.putExtra("viewKey", "REPLY_COMMENT");
			intent.putExtra("topicalId", mTopicalId);
			intent.putExtra("replyTopicalId", reply.getReplyTopicalId());
			intent.putExtra("reply_date", reply.getReplyDate());
			intent.putExtra("userName", reply.getName());
			intent.putExtra("content", reply.getContent());
			intent.putExtra("userId", reply.getUserId());
			// The comment screen answers with result code 14, which onViewResult takes to reload the reply list.
			mActivity.startActivityForResult(intent, 14);
		}
	}

	public void deleteReply(final int position) {
		// The reply object is captured now. The delete request uses its reply ID, and the success
		// callback removes it by identity rather than by position.
		final ReplyTopical reply = mReplyList.get(position);
		if (reply != null) {
			ReplyTopical.deleteReply(reply.getReplyTopicalId(), new ReplyTopical.DeleteReplyCallback() {

				@Override
				public void onSuccess(String statusMsg) {
					// The entry is removed from the local list only after the server confirms,
					// wherever the list holds it by then.
					mReplyList.remove(reply);
					mAdapterReply.notifyDataSetChanged();
					Util.showMessage(mActivity, statusMsg);
				}

				@Override
				public void onFailure(String exceptionMsg) {
					// The server's failure text is appended to a localized prefix.
					Util.showMessage(mActivity, mActivity.getString(ResourcesUtil.getString("gc_topical_delete_failed")) + exceptionMsg);
				}
			});
		}
	}

	/**
	 * Requests one page of replies and appends it to mReplyList. Callers that start over at page 1
	 * clear the list first.
	 */
	private void getReplyTopicals(int page) {
		mIsFetchingReply = true;
		ReplyTopical.getReplyTopicals(mTopicalId, page, PAGE_SIZE, new ReplyTopical.GetReplyTopicalCallback() {
			@Override
			public void onFailure(String exceptionMsg) {
				mIsFetchingReply = false;
				Util.showMessage(mActivity, exceptionMsg);
				// On failure the paging counters keep their old values, so the next scroll to the
				// end retries the same page number.
				mAdapterReply.setShowHeader(true);
				mAdapterReply.notifyDataChanged(true);
			}

			@Override
			public void onSuccess(Topical topical, List<ReplyTopical> replyTopicalList, int pageCount, int currentPage, long recordCount) {
				mIsFetchingReply = false;
				// The server's values replace the paging state, and getNextPage compares them on
				// the next scroll.
				mPageCount = pageCount;
				mCurrentPage = currentPage;
				mTotalRows = recordCount;
				// Appending keeps earlier pages. After a full page 1, page 2 fills indexes 8 to
				// 15.
				mReplyList.addAll(replyTopicalList);
				if(topical != null){
					mTvResponseNum.setText(String.format(mActivity.getString(ResourcesUtil.getString("gc_topical_response_num")), topical.getResponseNum()));
					// The response count comes from the returned topic, while the date is still
					// the value taken from the intent.
					mTvCreateDate.setText(String.format(mActivity.getString(ResourcesUtil.getString("gc_topical_create_date")), Util.getCnDate(mCreateDate)));
				}
				mAdapterReply.setShowHeader(true);
				// A next page is offered only while mCurrentPage < mPageCount. For example, with
				// pageCount 3, currentPage 2 keeps it on and 3 turns it off.
				mAdapterReply.setHasNextPage(mCurrentPage >= mPageCount ? false : true);
				mAdapterReply.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void refresh() {
		fetchData();
	}

	@Override
	public void getNextPage() {
		// Nothing pending, pages left, the last row visible and at least one reply loaded.
		if (!mIsFetchingReply && mCurrentPage < mPageCount && mPosition != -1
				&& mPosition == mAdapterReply.getCount() - 1 && mReplyList.size() > 0) {
			getReplyTopicals(mCurrentPage + 1);
		}
	}

	@Override
	public void fetchData() {
		// While a load is running, this does nothing, so a refresh during paging is dropped rather
		// than queued.
		if (!mIsFetchingReply) {
			// Clearing before requesting page 1 keeps rows from being duplicated, and the header
			// stays hidden until a response arrives.
			mReplyList.clear();
			mAdapterReply.setShowHeader(false);
			mAdapterReply.notifyDataSetChanged();
			getReplyTopicals(1);
		}
	}

	@Override
	public void onViewResult(int resultCode, Intent data) {
		super.onViewResult(resultCode, data);
		// 14 is the result code of the comment screen that viewReplyComment opens. Results for 6 also trigger a reload.
		if (resultCode == 6 || resultCode == 14) {
			fetchData();
		}
	}

	@Override
	public void release() {
		super.release();
		mReplyList.clear();
		// The list is emptied before the adapter releases, since the adapter holds the same list.
		mAdapterReply.release();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The adapter is marked busy during touch scrolling and flinging. On idle it is redrawn,
		// the last visible row is recorded, and loading more is attempted.
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_FLING:
			mAdapterReply.setBusy(true);
			break;
		case OnScrollListener.SCROLL_STATE_IDLE:
			mAdapterReply.setBusy(false);
			mAdapterReply.notifyDataSetChanged();
			mPosition = view.getLastVisiblePosition();
			getNextPage();
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			mAdapterReply.setBusy(true);
			break;
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// When every row fits on screen, no scroll to the end can happen, so paging is tried here.
		// For example, 5 of 5 rows visible gives true, and 5 of 20 gives false.
		boolean loadMore = visibleItemCount == totalItemCount && totalItemCount > 1;
		if (loadMore) {
			mPosition = view.getLastVisiblePosition();
			getNextPage();
		}
	}

}
