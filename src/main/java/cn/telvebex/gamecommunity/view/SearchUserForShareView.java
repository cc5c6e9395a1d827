/*
 * Shows the phone's contacts as a checkable list so the user can pick up to five people to share a
 * game with. Choices live in mSelectedItems, keyed by phone number, and checkItems re-applies them
 * each time the contact list is rebuilt, so the choices survive a reload or a search filter. The
 * OK button joins the chosen numbers with commas and sends them, with the game id and request path
 * taken from the starting Intent, through Game.shareGame. initData must run before OK is pressed,
 * or both values stay null.
 */
package cn.telvebex.gamecommunity.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import cn.telvebex.gamecommunity.adapter.SearchUserListAdapter;
import cn.telvebex.gamecommunity.callback.SimpleCallback;
import cn.telvebex.gamecommunity.resource.Game;
import cn.telvebex.gamecommunity.resource.User;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class SearchUserForShareView extends BaseView implements OnScrollListener {

    private EditText mEdtNickName;
    private ListView mLvResults;

    private SearchUserListAdapter mAdapterFriend;

    /**
     * Keyed by telephone number, so two contacts sharing a number count as one choice, and
     * checkItems then marks both as checked.
     */
    private Map<String, User> mSelectedItems = new HashMap<String, User>();

    private String mGameId;
    private String mRequestPath;

    public SearchUserForShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Loads a fresh contact list on every call and flags each contact whose number is already
     * selected, since the new User objects start unchecked.
     */
    private List<User> checkItems() {
        List<User> items = Util.getPhoneContacts(mContext);
        for (User item : items) {
            if (mSelectedItems.containsKey(item.getTel())) {
                item.isChecked = true;
            }
        }
        return items;
    }

    @Override
    public void fetchData() {
        // The adapter is handed a whole new list here, while the search handler changes the
        // adapter's current list in place.
        mAdapterFriend.setItems(checkItems());
        mAdapterFriend.notifyDataSetChanged();
    }

    @Override
    public void initData(Intent data) {
        if (data != null) {
            mGameId = data.getStringExtra("gameId");
            mRequestPath = data.getStringExtra("requestPath");
        }
    }

    @Override
    public void initView() {
        mEdtNickName = (EditText) this.findViewById(ResourcesUtil.getId("gcEdtName"));

        mAdapterFriend = new SearchUserListAdapter(mContext);
        mAdapterFriend.setContacts(true);
        mAdapterFriend.setShowHeader(true);

        Button btnSearch = (Button) this.findViewById(ResourcesUtil.getId("gcBtnSearch"));
        btnSearch.requestFocus();
        btnSearch.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Matching is a plain, case-sensitive substring test on either the name or the
                // number, over a freshly reloaded list so that checked states are right.
                String queryString = mEdtNickName.getText().toString();
                if (!TextUtils.isEmpty(queryString)) {
                    mAdapterFriend.setContacts(true);
                    List<User> friends = new ArrayList<User>();

                    for (User f : checkItems()) {
                        if (f.getName().contains(queryString) || f.getTel().contains(queryString)) {
                            friends.add(f);
                        }
                    }

                    mAdapterFriend.getItems().clear();
                    mAdapterFriend.getItems().addAll(friends);
                    mAdapterFriend.notifyDataSetChanged();
                } else {
                    // An empty query restores the full contact list through refresh, which calls
                    // fetchData.
                    refresh();
                }
            }
        });

        final Button btnOK = (Button) this.findViewById(ResourcesUtil.getId("gcBtnOK"));
        btnOK.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Exactly five recipients is allowed; six or more is refused, and the limit text
                // is formatted with "5".
                if (mSelectedItems.size() == 0) {
                    Util.showMessage(mContext, ResourcesUtil.getString("gc_share_to_is_not_null"));
                } else if (mSelectedItems.size() > 5) {
                    Util.showMessage(mContext, Util.format(mContext.getResources().getString(ResourcesUtil.getString("gc_share_limits")), "5"));
                } else {
                    StringBuilder sb = new StringBuilder();
                    // HashMap iteration order is unspecified, so the numbers may go out in any
                    // order.
                    Iterator<Entry<String, User>> iterator = mSelectedItems.entrySet().iterator();
                    while (iterator.hasNext()) {
                        sb.append(iterator.next().getKey() + ",");
                    }
                    // Drops the trailing comma, so "111,222," becomes "111,222"; the map is
                    // non-empty here, so the builder always ends with a comma.
                    if (sb.length() > 1) sb.deleteCharAt(sb.length() - 1);

                    // The button stays disabled until either callback runs, which blocks double
                    // sends; both paths enable it again.
                    btnOK.setEnabled(false);
                    Util.showMessage(mContext, ResourcesUtil.getString("gc_share_sending"));
                    Game.shareGame(mContext, mRequestPath, mGameId, sb.toString(), new SimpleCallback() {

                        @Override
                        public void onSuccess(String message) {
                            Util.showMessage(mContext, message);
                            btnOK.setEnabled(true);
                        }

                        @Override
                        public void onFailure(String msg) {
                            Util.showMessage(mContext, msg);
                            btnOK.setEnabled(true);
                        }

                    });

                }
            }

        });

        Button btnBack = (Button) this.findViewById(ResourcesUtil.getId("gcBtnBack"));
        btnBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clears the selection before closing so no choices carry over into this object.
                mSelectedItems.clear();
                mActivity.finish();
            }

        });

        mLvResults = (ListView) this.findViewById(ResourcesUtil.getId("gcLvGameUsers"));
        mLvResults.setOnScrollListener(this);
        mLvResults.setAdapter(mAdapterFriend);
        mLvResults.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                // Toggles the flag on the adapter's own User object, so the row redraws with the
                // new state and the map follows the same toggle.
                User f = (User) l.getItemAtPosition(position);
                if (f != null) {
                    f.isChecked = !f.isChecked;
                    if (f.isChecked) {
                        mSelectedItems.put(f.getTel(), f);
                    } else {
                        mSelectedItems.remove(f.getTel());
                    }
                    mAdapterFriend.notifyDataSetChanged();
                }
            }

        });

        refresh();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Records the last visible row only when every row fits on screen and there is more than
        // one; nothing here loads more data.
        if (visibleItemCount == totalItemCount && totalItemCount > 1) {
            mPosition = view.getLastVisiblePosition();
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case OnScrollListener.SCROLL_STATE_IDLE:
                // While the list scrolls the adapter is marked busy, and going idle clears the
                // flag and redraws the rows.
                mAdapterFriend.setBusy(false);
                mAdapterFriend.notifyDataSetChanged();
                mPosition = view.getLastVisiblePosition();
                break;
            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            case OnScrollListener.SCROLL_STATE_FLING:
                mAdapterFriend.setBusy(true);
                break;
        }
    }

    @Override
    public void refresh() {
        fetchData();
    }

    @Override
    public void release() {
        mAdapterFriend.release();
    }

}
