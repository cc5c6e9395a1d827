/*
 * Lets the user pick users from a paged list in one of two tabs, friends or players, and sends the
 * chosen ids and names back to the calling activity. initData reads the function type, the allowed
 * count and the preselected ids from the intent. initView then builds the adapters and listeners
 * and clicks the starting tab, whose listener runs refresh, then fetchData, then getFriends or
 * getGameUsers for page 1. Scrolling to the last row calls getNextPage for the following page, and
 * a nickname search replaces the current tab's list with one page of matches. The selection lives
 * in mSelectedItems, keyed by user id, and is fed by row clicks and by checkItems matching loaded
 * users against the preselected ids; the OK button turns it into comma-joined ids and names.
 */
package cn.telvebex.gamecommunity.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import cn.telvebex.gamecommunity.activity.CommunityChildActivity;
import cn.telvebex.gamecommunity.adapter.SearchUserListAdapter;
import cn.telvebex.gamecommunity.resource.User;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchUserView extends BaseView implements AbsListView.OnScrollListener {
	/**
	 * Rows requested per page by every list fetch.
	 */
	private static final int PAGE_SIZE = 10;
	private SearchUserListAdapter mAdapterFriend;
	private SearchUserListAdapter mAdapterPlayer;
	private List<User> mUsersFriend = new ArrayList<User>();
	private List<User> mUsersPlayer = new ArrayList<User>();
	/**
	 * Chosen users keyed by user id; the OK button builds its result from this map alone.
	 */
	private Map<String,User> mSelectedItems = new HashMap<String,User>();
	/**
	 * Preselected ids split from the userIds extra. checkItems copies a loaded match into
	 * mSelectedItems, and unchecking a row removes its id here so a later load does not check it
	 * again.
	 */
	private List<String> mSelectedUserIds = new ArrayList<String>();
	/**
	 * Set while a request for that list is in flight, so fetchData and getNextPage do not start a
	 * second one and append duplicate rows.
	 */
	private boolean mIsFetchingFriend;
	private boolean mIsFetchingPlayer;

	private ListView mLvResults;
	private EditText mEdtNickName;
	private int mTabIndex;
	private int mFunctionUserType;//功能类型(竞技,竞技好友,聊天发送,分享)
	
	/**
	 * Stays -1 when the extra is absent and 0 when the intent is null; any value of zero or less
	 * lifts the limit in the OK handler.
	 */
	private int mChallengePeople;//挑战限制人数
	/**
	 * Comma-separated; initView splits it into mSelectedUserIds.
	 */
	private String mUserIds;//选中用户id

	public SearchUserView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Sets isChecked on each loaded user of the current tab whose id is already selected or
	 * preselected. A preselected match is also put into mSelectedItems, so it counts toward the OK
	 * result even if its row is never clicked. This method only sets flags and never clears them.
	 */
	private void checkItems() {
		List<User> user = (getTabIndex()==0) ? mUsersFriend : mUsersPlayer;
		for (User u : user) {
			if (mSelectedItems.containsKey(u.getUserId())){
				u.isChecked = true;
			}else{
				for(String userId : mSelectedUserIds){
					if (u.getUserId().equals(userId)){
						u.isChecked = true;
						mSelectedItems.put(userId, u);
						break;
					}
				}
			}
		}
	}

	/**
	 * Nickname search for the current tab. A blank name only shows a hint. Otherwise the list is
	 * emptied and replaced by page 1 of matches, with a progress dialog open until the reply.
	 * getNextPage does not page while the field holds text, so at most PAGE_SIZE matches appear. A
	 * failure closes the activity.
	 */
	private void findGameUsers(boolean isFriend,
			final SearchUserListAdapter adapter,final List<User> data) {
		String nickName = mEdtNickName.getEditableText().toString().trim();// 平台昵称
		if (TextUtils.isEmpty(nickName)) {
			Util.showMessage(mContext, ResourcesUtil.getString(
					"gc_search_need_name"));
			return;
		}
		data.clear();
		adapter.notifyDataSetChanged();
		// The flag is chosen by tab, not by isFriend; the search button passes true only on tab 0,
		// so the two agree.
		if(getTabIndex()==0){
			mIsFetchingFriend = true;
		}else{
			mIsFetchingPlayer = true;
		}
		Util.showProgressDialog(mContext);
		User.getGameUsers(isFriend, mCurrentGameId, nickName, 1, PAGE_SIZE,
				new User.UserListCallback() {

					@Override
					public void onSuccess(List<User> users, int pageCount,
							int currentPage) {
						Util.closeProgressDialog();
						mPageCount = pageCount;
						mCurrentPage = currentPage;
						if(getTabIndex()==0){
							mIsFetchingFriend = false;
						}else{
							mIsFetchingPlayer = false;
						}
						// Reply rows fill the emptied list, and checkItems then restores checks
						// for ids already chosen.
						data.addAll(users);
						checkItems();
						adapter.setShowHeader(true);
						// For example, page 1 of 3 gives true and page 3 of 3 gives false.
						adapter.setHasNextPage(mCurrentPage < mPageCount);
						adapter.notifyDataSetChanged();

					}

					@Override
					public void onFailure(String error) {
						Util.closeProgressDialog();
						Util.showMessage(mContext, error);
						if(getTabIndex()==0){
							mIsFetchingFriend = false;
						}else{
							mIsFetchingPlayer = false;
						}
						mActivity.finish();
					}
				});
	}

	/**
	 * Appends one page of the friend list to mUsersFriend; used for every nonzero function type.
	 * On failure it only shows the message and keeps the view open, unlike the game-user fetches.
	 */
	private void getFriends(int page) {
		mIsFetchingFriend = true;
		User.getFriends(null, page, PAGE_SIZE, new User.UserListCallback() {

			@Override
			public void onSuccess(List<User> users, int pageCount,
					int currentPage) {
				mPageCount = pageCount;
				mCurrentPage = currentPage;
				mIsFetchingFriend = false;
				mUsersFriend.addAll(users);
				checkItems();
				mAdapterFriend.setShowHeader(true);
				mAdapterFriend.setHasNextPage(mCurrentPage < mPageCount);
				mAdapterFriend.notifyDataSetChanged();

			}

			@Override
			public void onFailure(String error) {
				Util.showMessage(mContext, error);
				mIsFetchingFriend = false;
			}
		});
	}

	/**
	 * Appends one page of game users, friends or all players by isFriend, to the given list and
	 * adapter. The reply clears the same flag that was set here, and the current user is dropped
	 * from each page before it is shown.
	 */
	private void getGameUsers(final boolean isFriend, int page,
			final SearchUserListAdapter adapter,final List<User> data) {
		if (isFriend) {
			mIsFetchingFriend = true;
		} else {
			mIsFetchingPlayer = true;
		}
		User.getGameUsers(isFriend, null, page, PAGE_SIZE,
				new User.UserListCallback() {

					@Override
					public void onSuccess(List<User> users, int pageCount,
							int currentPage) {
						mPageCount = pageCount;
						mCurrentPage = currentPage;
						if (isFriend) {
							mIsFetchingFriend = false;
						} else {
							mIsFetchingPlayer = false;
						}
						//剔除自己
						for(User user:users){
							if (user.getUserId().equals(mCurrentUserId)) {
								users.remove(user);
								break;
							}
						}
						data.addAll(users);
						checkItems();
						adapter.setShowHeader(true);
						adapter.setHasNextPage(mCurrentPage < mPageCount);
						adapter.notifyDataSetChanged();

					}

					@Override
					public void onFailure(String error) {
						Util.showMessage(mContext, error);
						if (isFriend) {
							mIsFetchingFriend = false;
						} else {
							mIsFetchingPlayer = false;
						}
						mActivity.finish();
					}
				});
	}

	private int getTabIndex() {
		return mTabIndex;
	}

	private void setTabIndex(int tabIndex) {
		mTabIndex = tabIndex;
	}

	/**
	 * Reloads page 1 for the current mode. A nonzero function type always reloads the friend list
	 * through getFriends, whatever the tab, while type 0 reloads the current tab's game users.
	 * Each branch is skipped while its list is already fetching.
	 */
	@Override
	public void fetchData() {
		if (mFunctionUserType!=0){//非竞技(竞技好友,聊天发送,分享)
			if (!mIsFetchingFriend) {
				// Replies append, so the list is emptied and the header hidden before requesting
				// page 1.
				mUsersFriend.clear();
				mAdapterFriend.setShowHeader(false);
				mAdapterFriend.notifyDataSetChanged();
				getFriends(1);
			}
		}else{//竞技相关
			if (getTabIndex() == 0) {
				if (!mIsFetchingFriend) {
					mUsersFriend.clear();
					mAdapterFriend.setShowHeader(false);
					mAdapterFriend.notifyDataSetChanged();
					// Share display is on for the full friend list; a nickname search turns it
					// off.
					mAdapterFriend.setShowShare(true);
					getGameUsers(true, 1, mAdapterFriend ,mUsersFriend);
				}
			} else {
				if (!mIsFetchingPlayer) {
					mUsersPlayer.clear();
					mAdapterPlayer.setShowHeader(false);
					mAdapterPlayer.notifyDataSetChanged();
					getGameUsers(false, 1, mAdapterPlayer, mUsersPlayer);
				}
			}
		}
	}

	/**
	 * Must run before initView, which reads mUserIds and mFunctionUserType. A null intent leaves
	 * function type 0 and a limit of 0.
	 */
	@Override
	public void initData(Intent intent) {
		if (intent!=null){
			mChallengePeople = intent.getIntExtra("searchUserCount", -1);
			mUserIds = intent.getStringExtra("userIds");
			mFunctionUserType = intent
					.getIntExtra("userFuncType", 0);
			// 0 竞技相关 1 竞技好友 2聊天消息发送
		}
	}

	/**
	 * Both adapters are created before the tab click near the end, because that click reaches
	 * fetchData, which uses them.
	 */
	@Override
	public void initView() {
		mSelectedUserIds.clear();
		//选中用户id转成list
		if (!TextUtils.isEmpty(mUserIds)){
			// For example, "a,b" gives preselected ids a and b.
			String[] selectIds = mUserIds.split(",");
			for(int i=0;i<selectIds.length;i++){
				mSelectedUserIds.add(selectIds[i]);
			}
		}
		
		mEdtNickName = (EditText) findViewById(ResourcesUtil
				.getId("gcEdtName"));
		Button btnSearch = (Button) findViewById(ResourcesUtil
				.getId("gcBtnSearch"));
		btnSearch.requestFocus();
		btnSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (getTabIndex() == 0) {
					mAdapterFriend.setShowShare(false);
					findGameUsers(true, mAdapterFriend, mUsersFriend);
				} else {
					mAdapterPlayer.setShowShare(false);
					findGameUsers(false, mAdapterPlayer, mUsersPlayer);
				}
			}
		});
		mAdapterFriend = new SearchUserListAdapter(mContext);
		mAdapterPlayer = new SearchUserListAdapter(mContext);
		if (mFunctionUserType==0){//展示分数
			mAdapterFriend.setShowScore(true);
			mAdapterPlayer.setShowScore(true);
		}
		Button btnOK = (Button) findViewById(ResourcesUtil
				.getId("gcBtnOK"));
		btnOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The limit applies only when it is positive: with a limit of 3, up to three
				// chosen users pass and four show the limit message. A limit of 0 or -1 accepts
				// any count.
				if (mSelectedItems.size()<=mChallengePeople || mChallengePeople<=0){
					StringBuilder uids = new StringBuilder();
					StringBuilder names = new StringBuilder();
					// Ids and names come from one pass over the map, so their positions line up,
					// though the order is the map's and not the click order.
					for(Map.Entry<String, User> entry:mSelectedItems.entrySet()){
						uids.append(entry.getKey()+",");
						names.append(entry.getValue().getName()+",");
					}
					if (uids.length()>0){
						// Drops the trailing comma, so "u1,u2," becomes "u1,u2"; an empty
						// selection yields empty strings.
						uids.deleteCharAt(uids.length()-1);
					}
					if (names.length()>0){
						names.deleteCharAt(names.length()-1);
					}
					Intent intent = new Intent(mActivity,
							CommunityChildActivity.class);
					if(mFunctionUserType==0){//挑战发起
						intent.putExtra("viewKey", "CHALLENGE_CREATE_ARENA"); 
					}else if (mFunctionUserType==2){
						intent.putExtra("viewKey", "MESSAGE_SEND"); 
					}else {//分享好友选择
						intent.putExtra("viewKey", "SHARE_CREATE"); 
					}
					intent.putExtra("userIds", uids.toString());
					intent.putExtra("userNames", names.toString());
					// The viewKey extra, chosen by function type, goes back with the ids and names
					// under result code RESULT_FIRST_USER plus 10.
					mActivity.setResult(Activity.RESULT_FIRST_USER+10, intent);
					mActivity.finish();
				}else{
					//挑战人数超限
					Util.showMessage(mContext,
					String.format(mContext.getString(ResourcesUtil.getString("gc_challenge_people_limit")),mChallengePeople));
				}
			}
		});
		Button btnBack = (Button) findViewById(ResourcesUtil
				.getId("gcBtnBack"));
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back discards the selection and sets no result here.
				mSelectedItems.clear();
				mActivity.finish();
			}
		});
		mLvResults = (ListView) findViewById(ResourcesUtil
				.getId("gcLvGameUsers"));
		mLvResults.setOnScrollListener(this);
		mLvResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Toggles the row's own User object, so notifying the adapter shows the new state.
				// Unchecking also drops the id from the preselected list so checkItems will not
				// check it again.
				User user = (User) parent.getItemAtPosition(position);
				if (user != null) {
					user.isChecked = !user.isChecked;
					if(user.isChecked){
						mSelectedItems.put(user.getUserId(), user);
					}else{
						mSelectedItems.remove(user.getUserId());
						mSelectedUserIds.remove(user.getUserId());
					}
					if (getTabIndex() == 0) {
						mAdapterFriend.notifyDataSetChanged();
					} else {
						mAdapterPlayer.notifyDataSetChanged();
					}
				}
			}
		});
		TabView tabView = (TabView) findViewById(ResourcesUtil
				.getId("gcTabView"));
		tabView.initView(new int[] {
				ResourcesUtil.getString("gc_friend_my"),
				ResourcesUtil.getString("gc_friend_player")}, true);
		tabView.setListener(0, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Switching tabs empties the name field so paging resumes, points the list at this
				// tab's adapter, and reloads page 1 through refresh.
				setTabIndex(0);
				mEdtNickName.setText("");
				mAdapterFriend.setItems(mUsersFriend);
				mLvResults.setAdapter(mAdapterFriend);
				mAdapterPlayer.release();
				refresh();
			}
		});
		tabView.setListener(1, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setTabIndex(1);
				mEdtNickName.setText("");
				mAdapterPlayer.setItems(mUsersPlayer);
				mLvResults.setAdapter(mAdapterPlayer);
				mAdapterFriend.release();
				refresh();
			}
		});
		// Clicking the starting tab runs its listener, which starts the first fetch.
		tabView.click(mTabIndex);
		if (mFunctionUserType==1 || mFunctionUserType==2){//竞技好友,聊天发送 搜索 则无需tab
			tabView.setVisibility(View.GONE);
		} else {
			tabView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Covers lists whose rows all fit on screen, where no scroll can reach the end; for
		// example, 5 of 5 rows visible asks for the next page. A list of one row is excluded.
		if (visibleItemCount == totalItemCount && totalItemCount > 1) {
			mPosition = view.getLastVisiblePosition();
			getNextPage();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		// On idle the adapter leaves busy mode and redraws, then the last visible row is checked
		// for paging.
		case SCROLL_STATE_IDLE:
			if (getTabIndex() == 0) {
				mAdapterFriend.setBusy(false);
				mAdapterFriend.notifyDataSetChanged();
			} else {
				mAdapterPlayer.setBusy(false);
				mAdapterPlayer.notifyDataSetChanged();
			}
			mPosition = view.getLastVisiblePosition();
			getNextPage();
			break;
		case SCROLL_STATE_FLING:
		case SCROLL_STATE_TOUCH_SCROLL:
			if (getTabIndex() == 0) {
				mAdapterFriend.setBusy(true);
			} else {
				mAdapterPlayer.setBusy(true);
			}
			break;
		}
	}

	@Override
	public void refresh() {
		fetchData();
	}

	/**
	 * Loads the next page of the list that fetchData loads, as it loads it. A nickname search
	 * loads only page 1, so nothing is paged while the name field holds a name.
	 */
	@Override
	public void getNextPage() {
		// For example, on page 1 of 3 with 10 rows loaded, last visible position 9 and an empty
		// name field, page 2 is requested.
		if (mCurrentPage < mPageCount && mPosition != -1 && TextUtils.isEmpty(mEdtNickName.getText().toString().trim())) {
			// Nonzero function types page the friend list whatever the tab, as fetchData does.
			if (mFunctionUserType != 0 || getTabIndex() == 0) {
				if (!mIsFetchingFriend && mPosition == mAdapterFriend.getCount() - 1 && mUsersFriend.size() > 0) {
					if (mFunctionUserType != 0) {
						getFriends(mCurrentPage + 1);
					} else {
						getGameUsers(true, mCurrentPage + 1, mAdapterFriend, mUsersFriend);
					}
				}
			} else if (!mIsFetchingPlayer && mPosition == mAdapterPlayer.getCount() - 1 && mUsersPlayer.size() > 0) {
				getGameUsers(false, mCurrentPage + 1, mAdapterPlayer, mUsersPlayer);
			}
		}
	}

	/**
	 * Empties both lists and releases both adapters; mSelectedItems is kept.
	 */
	@Override
	public void release() {
		mUsersFriend.clear();
		mUsersPlayer.clear();
		mAdapterFriend.release();
		mAdapterPlayer.release();
	}

}
