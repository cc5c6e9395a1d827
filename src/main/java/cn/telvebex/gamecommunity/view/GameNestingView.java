/*
 * Shows a list of nested games fetched in one request, with no paging and no local cache. initView
 * binds the adapter to mGames and calls refresh, which simply runs fetchData. fetchData requests
 * games only while mGames is empty and otherwise just redraws the rows it already holds. Tapping a
 * row opens that game's details URL.
 */
package cn.telvebex.gamecommunity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.telvebex.gamecommunity.adapter.GameListAdapter;
import cn.telvebex.gamecommunity.api.GameCommunityMain;
import cn.telvebex.gamecommunity.resource.Game;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

import java.util.ArrayList;
import java.util.List;

public class GameNestingView extends BaseView {

    private ListView mLvNestingGames;
    private GameListAdapter mNestingGameListAdapter;

    private List<Game> mGames = new ArrayList<Game>();

    public GameNestingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void getGameList(boolean isAuthFetch) {
        // The request is made as an authorized fetch when fetchData found a logged-in user.
        Game.getNestedGames(isAuthFetch, new Game.GameListCallback() {

            @Override
            public void onSuccess(List<Game> games) {
                // A null or empty result leaves mGames unchanged, but the header is still
                // restored.
                if (games != null && !games.isEmpty()) {
                    mGames.addAll(games);
                }
                mNestingGameListAdapter.setShowHeader(true);
                mNestingGameListAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String message) {
                Util.showMessage(mActivity, message);
                mNestingGameListAdapter.setShowHeader(true);
                mNestingGameListAdapter.notifyDataChanged(true);
            }
        });
    }

    @Override
    public void fetchData() {
        // Once any games are held, later refresh calls redraw them instead of requesting again.
        // The header is hidden only while a request is pending.
        if ((mGames == null || mGames.isEmpty())) {
            mNestingGameListAdapter.setShowHeader(false);
            mNestingGameListAdapter.notifyDataSetChanged();
            boolean isAuthFetch = GameCommunityMain.getInstance().getLoginControllor().isUserLoggedIn();
            getGameList(isAuthFetch);
        } else {
            mNestingGameListAdapter.setShowHeader(true);
            mNestingGameListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void initView() {
        mNestingGameListAdapter = new GameListAdapter(mActivity);
        mNestingGameListAdapter.setGameType(8);
        mNestingGameListAdapter.setItems(mGames);
        mLvNestingGames = (ListView) findViewById(ResourcesUtil.getId("gcLvGames"));
        mLvNestingGames.setAdapter(mNestingGameListAdapter);
        mLvNestingGames.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Game g = (Game) parent.getItemAtPosition(position);
                if (g != null) {
                    // The game's details page is opened through Util.openUrl rather than through a
                    // community screen.
                    Util.openUrl(mActivity, g.getGameDetailsUrl());
                }
            }
        });
        refresh();
    }

    @Override
    public void refresh() {
        fetchData();
    }

    @Override
    public void release() {
        mGames.clear();
        mNestingGameListAdapter.release();
    }

}
