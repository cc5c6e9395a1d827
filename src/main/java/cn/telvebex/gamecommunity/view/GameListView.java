/*
 * Shows a paged list of games of one type and caches them in the local database. initView stores
 * the type, binds the adapter to mGames and calls refresh, which shows cached rows or, when there
 * are none, calls fetchData to wipe that type's cache and request page one. getGames appends each
 * page to mGames and inserts it into the database, and the page counters inherited from the base
 * view decide whether more pages exist. Scroll callbacks record the last visible position and call
 * getNextPage, and mIsFetchingData keeps only one request running at a time.
 */
package cn.telvebex.gamecommunity.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.telvebex.gamecommunity.activity.CommunityChildActivity;
import cn.telvebex.gamecommunity.adapter.GameListAdapter;
import cn.telvebex.gamecommunity.db.DBHelper;
import cn.telvebex.gamecommunity.resource.Game;
import cn.telvebex.gamecommunity.utility.GameType;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

import java.util.ArrayList;
import java.util.List;

public class GameListView extends BaseView implements AbsListView.OnScrollListener {

    private static final int PAGE_SIZE = 8;

    private ListView mLvGames;
    private GameListAdapter mAdapter;

    private int mGameType = 0;
    private List<Game> mGames = new ArrayList<Game>();
    private boolean mIsFetchingData = false;

    public GameListView(Context context) {
        super(context);
    }

    public GameListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void fetchData() {
        // While a request is pending the call is ignored, so the cache, the list and the adapter
        // are not cleared under a running request. The cached games and the stored list status for
        // this type are both dropped before page one is requested, so the new pages replace the
        // old rows rather than follow them.
        if (!mIsFetchingData) {
            DBHelper.getHelper(mActivity).deleteGames(mGameType);
            DBHelper.getHelper(mActivity).deleteListStatus(GameType.getFilterKey(mGameType));
            mGames.clear();
            mAdapter.setShowHeader(false);
            mAdapter.notifyDataSetChanged();
            getGames(1);
        }
    }

    public void getGames(int pageNum) {
        // Set before the request so that getNextPage and fetchData refuse to start another one
        // until a callback clears the flag.
        mIsFetchingData = true;
        Game.getGameList(mGameType, pageNum, PAGE_SIZE, new Game.GameTypicalCallback() {

            @Override
            public void onSuccess(List<Game> games, int pageCount, int pageNum) {
                // These inherited counters drive getNextPage and the has-next flag. With pageCount
                // 3 and pageNum 1 a next page exists; with pageNum 3 paging stops.
                mPageCount = pageCount;
                mCurrentPage = pageNum;
                mIsFetchingData = false;
                mGames.addAll(games);
                // Each game is tagged with this list's type before it is inserted, so refresh can
                // load it back by type. It then takes the row id the database assigned.
                for (Game game : games) {
                    game.setCacheType(mGameType);
                    long id = DBHelper.getHelper(mContext).insertGame(game);
                    game.setId(id);
                }
                mAdapter.setShowHeader(true);
                mAdapter.setHasNextPage(mCurrentPage < mPageCount);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String message) {
                // The flag is cleared on failure too, so a later scroll or refresh can try again.
                mIsFetchingData = false;
                Util.showMessage(mContext, message);
                mAdapter.setShowHeader(true);
                mAdapter.notifyDataChanged(true);
            }
        });
    }

    @Override
    public void getNextPage() {
        // A page is requested only when more pages exist, nothing is loading, the adapter exists,
        // games are already held, and the recorded last visible position is the adapter's final
        // index, for example position 9 when getCount returns 10.
        if (mCurrentPage < mPageCount && !mIsFetchingData && mAdapter != null) {
            if (mPosition != -1) {
                int count = mAdapter.getCount();
                if (mPosition == count - 1 && mGames.size() > 0) {
                    getGames(mCurrentPage + 1);
                }
            }
        }
    }

    public void initView(int gameType) {
        mGameType = gameType;
        mAdapter = new GameListAdapter(mActivity);
        mAdapter.setGameType(mGameType);
        mAdapter.setItems(mGames);
        mLvGames = (ListView) findViewById(ResourcesUtil.getId("gcLvGames"));
        mLvGames.setAdapter(mAdapter);
        mLvGames.setOnScrollListener(this);
        mLvGames.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Game game = (Game) parent.getItemAtPosition(position);
                if (game != null) {
                    // Opens the game's home screen in the child activity and identifies the game
                    // by its id and name.
                    Intent intent = new Intent(mContext, CommunityChildActivity.class);
                    intent.putExtra("viewKey", "GAME_HOME");
                    intent.putExtra("gameId", game.getGameId());
                    intent.putExtra("gameName", game.getGameName());
                    mContext.startActivity(intent);
                }
            }
        });
        refresh();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // When every row fits on screen the list cannot scroll, so no idle state would ever arrive
        // and the end check runs here instead. For example, 5 visible rows out of 5 trigger it,
        // while a single row does not.
        if (visibleItemCount == totalItemCount && totalItemCount > 1) {
            mPosition = view.getLastVisiblePosition();
            getNextPage();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Touch scrolling and flinging mark the adapter busy. Going idle clears the flag, redraws
        // the rows and checks whether the user has reached the end.
        switch (scrollState) {
        case SCROLL_STATE_FLING:
            mAdapter.setBusy(true);
            break;
        case SCROLL_STATE_IDLE:
            mAdapter.setBusy(false);
            mAdapter.notifyDataSetChanged();
            mPosition = view.getLastVisiblePosition();
            getNextPage();
            break;
        case SCROLL_STATE_TOUCH_SCROLL:
            mAdapter.setBusy(true);
            break;
        }
    }

    @Override
    public void refresh() {
        // Cached rows for this type are shown without a network call. getStatus is called with the
        // type's filter key before the next-page flag is worked out from mCurrentPage and
        // mPageCount.
        List<Game> appList = DBHelper.getHelper(mActivity).getGames(mGameType);
        if (appList == null || appList.isEmpty()) {
            fetchData();
        } else {
            getStatus(mActivity, GameType.getFilterKey(mGameType));
            mGames.clear();
            mGames.addAll(appList);
            mAdapter.setShowHeader(true);
            mAdapter.setHasNextPage(mCurrentPage < mPageCount);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void release() {
        mGames.clear();
        mAdapter.release();
    }

}
