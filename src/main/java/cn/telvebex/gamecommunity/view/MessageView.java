/*
 * Shows a two-tab list of messages in one ListView: tab 0 holds the user's message sessions and
 * tab 1 holds system messages. Each tab has its own backing list, adapter and in-flight flag. The
 * tab listeners attach that tab's adapter and call refresh, which clears the list and requests
 * page 1. Scrolling to the last row requests the next page, and each page is appended. The
 * inherited page counters are shared by both tabs. initView must run before refresh, fetchData or
 * release, because it creates the adapters and finds the views.
 */
package cn.telvebex.gamecommunity.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.telvebex.gamecommunity.activity.CommunityChildActivity;
import cn.telvebex.gamecommunity.adapter.MessageListAdapter;
import cn.telvebex.gamecommunity.resource.Message;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

import java.util.ArrayList;
import java.util.List;

public class MessageView extends BaseView implements OnScrollListener {
	private ListView mLvMessages;
	private LinearLayout mLnlCreateMessage;
	private MessageListAdapter mAdapterMy;
	private MessageListAdapter mAdapterSystem;
	/**
	 * Both lists are changed in place and are handed to their adapters by the tab listeners, so
	 * each change is followed by a notify on the matching adapter.
	 */
	private List<Message> mMessagesMy = new ArrayList<Message>();
	private List<Message> mMessagesSystem = new ArrayList<Message>();

	/**
	 * Each flag is set before its request and cleared in both callbacks. While it is set,
	 * fetchData and getNextPage do nothing for that tab.
	 */
	private boolean mIsFetchingMy = false;
	private boolean mIsFetchingSystem = false;

	private static final int PAGE_SIZE = 8;

	/**
	 * 0 is the session tab and 1 is the system tab. With 2, fetchData only reveals the
	 * create-message panel. The value is read by initView's final tab.click, so setTabIndex must
	 * run before initView to open another tab.
	 */
	private int mTabIndex = 0;

	public int getTabIndex() {
		return mTabIndex;
	}

	public void setTabIndex(int tabIndex) {
		this.mTabIndex = tabIndex;
	}

	public MessageView(Context context) {
		super(context);
	}

	public MessageView(Context mContext, AttributeSet attrs) {
		super(mContext, attrs);
	}

	/**
	 * Appends the page to mMessagesMy, so a caller loading page 1 must clear the list first, as
	 * fetchData does.
	 */
	private void getMyMessages(int currentPage) {
		mIsFetchingMy = true;
		Message.receiveMessages(currentPage, PAGE_SIZE, new Message.ReceiveCallback() {
			// The next-page flag comes from the server's counts: pageNo 2 of pageCount 3 gives
			// true, and 3 of 3 gives false.
			public void onSuccess(List<Message> messages, int pageCount, int pageNo) {
				// the page counters are the shown tab's: a late answer of the other tab leaves them
				if (getTabIndex() == 0) {
					mPageCount = pageCount;
					mCurrentPage = pageNo;
				}
				mIsFetchingMy = false;

				mMessagesMy.addAll(messages);
				mAdapterMy.setShowHeader(true);
				mAdapterMy.setHasNextPage(pageNo < pageCount);
				mAdapterMy.notifyDataSetChanged();
			}

			public void onFailure(String errorMsg) {
				// The page counters are left unchanged here, so the next scroll to the end asks
				// for the same page again.
				mAdapterMy.setShowHeader(true);
				mAdapterMy.notifyDataChanged(true);
				Util.showMessage(mActivity, errorMsg);
				mIsFetchingMy = false;
			}
		});
	}

	private void getSystemMessage(int currentPage) {
		mIsFetchingSystem = true;
		Message.getSystemMessages(currentPage, PAGE_SIZE, new Message.ReceiveCallback() {
			public void onSuccess(List<Message> messages, int pageCount, int pageNo) {
				// Same rule as the session tab: only the shown tab's answer moves the shared
				// counters.
				if (getTabIndex() == 1) {
					mPageCount = pageCount;
					mCurrentPage = pageNo;
				}
				mIsFetchingSystem = false;

				mMessagesSystem.addAll(messages);
				mAdapterSystem.setShowHeader(true);
				mAdapterSystem.setHasNextPage(pageNo < pageCount);
				mAdapterSystem.notifyDataSetChanged();
			}

			public void onFailure(String errorMsg) {
				mAdapterSystem.setShowHeader(true);
				mAdapterSystem.notifyDataChanged(true);
				Util.showMessage(mActivity, errorMsg);
				mIsFetchingSystem = false;
			}
		});
	}

	@Override
	public void initView() {
		// Both adapters are built once, so switching tabs only swaps which one the ListView uses.
		mAdapterMy = new MessageListAdapter(mActivity);
		mAdapterSystem = new MessageListAdapter(mActivity);
		mLvMessages = (ListView) findViewById(ResourcesUtil.getId("gcLvMessages"));
		mLvMessages.setOnScrollListener(this);

		mLvMessages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Null items are skipped. Only the session tab opens a conversation, and system
				// messages ignore taps.
				Message message = (Message) parent.getItemAtPosition(position);
				if (message != null && getTabIndex() == 0) {
					Intent intent = new Intent(mActivity, CommunityChildActivity.class);
					intent.putExtra("viewKey", "MESSAGE_SESSION");
					intent.putExtra("messagefromId", message.getMessageFromId());
					intent.putExtra("messageFrom", message.getMessageFrom());
					mActivity.startActivityForResult(intent, 12);
				}
			}
		});

		mLvMessages.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				Message message = (Message) parent.getItemAtPosition(position);
				if (message == null) {
					// Returning true consumes the long press even when nothing is done, so no
					// ordinary click follows it.
					return true;
				}
				if (getTabIndex() == 0) {
					Util.showConfirmDialog(mContext,
							mContext.getString(ResourcesUtil.getString("gc_message_confirm_delete")), new View.OnClickListener() {
								public void onClick(View v) {
									// The list position is used directly as the index into
									// mMessagesMy.
									deleteMessageSession(position);
								}
							}, null);
				}
				return true;
			}
		});

		mLnlCreateMessage = (LinearLayout) findViewById(ResourcesUtil.getId("gcLnlCreateMessage"));
		Button btnCreateMessage = (Button) findViewById(ResourcesUtil.getId("gcBtnCreateMessage"));
		btnCreateMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, CommunityChildActivity.class);
				intent.putExtra("viewKey", "MESSAGE_SEND");
				mActivity.startActivity(intent);
			}
		});

		TabView tab = (TabView) findViewById(ResourcesUtil.getId("gcTabView"));
		tab.initView(new int[] { ResourcesUtil.getString("gc_message_my"), ResourcesUtil.getString("gc_message_system") });

		// Binds the session list, attaches its adapter, releases the other tab's adapter, then
		// reloads from page 1.
		tab.setListener(0, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTabIndex(0);
				mAdapterMy.setItems(mMessagesMy);
				mAdapterMy.setShowCount(true);
				mLvMessages.setAdapter(mAdapterMy);
				mAdapterSystem.release();
				refresh();
			}
		});

		// Mirror of the tab 0 listener, but counts are hidden for system messages.
		tab.setListener(1, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTabIndex(1);
				mAdapterSystem.setItems(mMessagesSystem);
				mAdapterSystem.setShowCount(false);
				mLvMessages.setAdapter(mAdapterSystem);
				mAdapterMy.release();
				refresh();
			}
		});

		tab.click(mTabIndex);
	}

	/**
	 * The session is deleted on the server by sender id. The row at the same index is removed
	 * locally only after the server confirms.
	 */
	private void deleteMessageSession(final int messageSessionIndex) {
		Message message = mMessagesMy.get(messageSessionIndex);
		if (message != null) {
			Util.showProgressDialog(mContext, ResourcesUtil.getString("gc_processing"));
			Message.deleteMessageSession(message.getMessageFromId(), new Message.DeleteCallback() {
				@Override
				public void onSuccess(String message) {
					// The progress dialog is closed in both callbacks so it cannot stay on screen.
					Util.closeProgressDialog();
					mMessagesMy.remove(messageSessionIndex);
					mAdapterMy.notifyDataSetChanged();
					Util.showMessage(mActivity, message);
				}

				@Override
				public void onFailure(String message) {
					Util.closeProgressDialog();
					Util.showMessage(mActivity, message);
				}
			});
		}
	}

	@Override
	public void refresh() {
		fetchData();
	}

	@Override
	public void fetchData() {
		// A second call while the tab's request is running is ignored. Otherwise the list is
		// emptied and redrawn with its header hidden before page 1 is requested.
		if (getTabIndex() == 0) {
			if (mIsFetchingMy) {
				return;
			}
			mMessagesMy.clear();
			mAdapterMy.setShowHeader(false);
			mAdapterMy.notifyDataSetChanged();
			getMyMessages(1);
		} else if (getTabIndex() == 1) {
			if (mIsFetchingSystem) {
				return;
			}
			mMessagesSystem.clear();
			mAdapterSystem.setShowHeader(false);
			mAdapterSystem.notifyDataSetChanged();
			getSystemMessage(1);
		} else if (getTabIndex() == 2) {
			mLnlCreateMessage.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void getNextPage() {
		// Loads only when more pages remain, the shown tab is idle, the last visible row is the
		// adapter's last row and the list is not empty. For example, with mCurrentPage 1,
		// mPageCount 3, 8 rows and mPosition 7, page 2 is requested.
		if (mCurrentPage < mPageCount) {
			if (getTabIndex() == 0) {
				if (!mIsFetchingMy && mAdapterMy != null && mPosition != -1) {
					if (mPosition == mAdapterMy.getCount() - 1) {
						if (mMessagesMy.size() > 0) {
							getMyMessages(mCurrentPage + 1);
						}
					}
				}
			} else if (getTabIndex() == 1) {
				if (!mIsFetchingSystem && mAdapterSystem != null && mPosition != -1) {
					if (mPosition == mAdapterSystem.getCount() - 1) {
						if (mMessagesSystem.size() > 0) {
							getSystemMessage(mCurrentPage + 1);
						}
					}
				}
			}
		}
	}

	@Override
	public void release() {
		// Empties both tabs and releases both adapters.
		mMessagesMy.clear();
		mMessagesSystem.clear();
		mAdapterMy.release();
		mAdapterSystem.release();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// When every row fits on screen (for example 5 visible of 5 total), the user cannot scroll
		// to the end, so the next-page check runs from here. A single row is ignored.
		if (visibleItemCount == totalItemCount && totalItemCount > 1) {
			mPosition = view.getLastVisiblePosition();
			getNextPage();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_FLING:
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			// Only the session adapter is told it is busy while the list moves.
			if (getTabIndex() == 0) {
				mAdapterMy.setBusy(true);
			}
			break;
		case OnScrollListener.SCROLL_STATE_IDLE:
			if (getTabIndex() == 0) {
				mAdapterMy.setBusy(false);
				mAdapterMy.notifyDataSetChanged();
			}
			// When scrolling stops, the session adapter is redrawn and the next-page check runs
			// with the new last visible row.
			mPosition = view.getLastVisiblePosition();
			getNextPage();
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
