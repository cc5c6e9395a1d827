/*
 * Shows one game's home screen: a header with the game's icon, name, player count and achievement
 * count, above a single ListView whose rows switch among four tabs (movements, score leaderboard,
 * achievement players, topics). initData must run before initView, because initView shows the game
 * name and loads the header by game id. Each tab has its own backing list, adapter and in-flight
 * flag, but the paging fields mCurrentPage, mPageCount and mPosition come from BaseView and are
 * shared by all four tabs. Switching tabs puts that tab's adapter on the list, releases the other
 * three and reloads page 1. Later pages load when the list is idle on its last row, or when every
 * row fits on screen.
 */
package cn.telvebex.gamecommunity.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.telvebex.gamecommunity.activity.CommunityChildActivity;
import cn.telvebex.gamecommunity.adapter.AchievementPlayerAdapter;
import cn.telvebex.gamecommunity.adapter.MovementListAdapter;
import cn.telvebex.gamecommunity.adapter.ScoreListAdapter;
import cn.telvebex.gamecommunity.adapter.TopicalListAdapter;
import cn.telvebex.gamecommunity.db.DBHelper;
import cn.telvebex.gamecommunity.resource.Achievement;
import cn.telvebex.gamecommunity.resource.Game;
import cn.telvebex.gamecommunity.resource.Movement;
import cn.telvebex.gamecommunity.resource.Score;
import cn.telvebex.gamecommunity.resource.Topical;
import cn.telvebex.gamecommunity.resource.User;
import cn.telvebex.gamecommunity.utility.Const;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.ScoreType;
import cn.telvebex.gamecommunity.utility.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the list's scroll listener, so scroll events drive both adapter busy state
 * and paging.
 */
public class GameHomeView extends BaseView implements AbsListView.OnScrollListener {

    /**
     * Rows requested per page by each of the four loaders, so a first page holds at most 8 server
     * rows.
     */
    private static final int PAGE_SIZE = 8;
    // 游戏ID
    private String mGameId;
    // 游戏名称
    private String mGameName;
    // 游戏标签索引
    private int mTabIndex = 0;
    // 动态
    private MovementListAdapter mAdapterDynamic;
    /**
     * Backing list for tab 0, handed to its adapter in initListView; fetchData clears it and the
     * fetch callbacks append to it.
     */
    private List<Movement> mMovements = new ArrayList<Movement>();
    // 排行榜
    private ScoreListAdapter mAdapterScore;
    private List<Score> mScores = new ArrayList<Score>();
    /**
     * Built in initData from the game id and fixed arguments; it is the only query input passed to
     * Score.getScores.
     */
    private ScoreType mScoreType;
    // 成就达人
    private AchievementPlayerAdapter mAdapterAchievementUser;
    private List<User> mAchievementUsers = new ArrayList<User>();
    // 话题
    private TopicalListAdapter mAdapterTopic;
    private List<Topical> mTopicals = new ArrayList<Topical>();
    // UI属性
    private ListView mLvInfo;
    private ImageView mIvGameIcon;
    private TextView mTvGameName;
    private TextView mTvGameUserNum;// 游戏热度
    private TextView mTvGameAchievementNum;// 游戏成就数
    private LinearLayout mLnlGameInfo;
    private LinearLayout mLnlProgress;
    private TabView mTabView;

    // 是否正在获取数据
    private boolean mIsFetchingDynamic = false;
    /**
     * Each flag is true while that tab's request is pending and is cleared in both callbacks;
     * fetchData and getNextPage skip a tab whose flag is set, so one tab never has two requests at
     * once.
     */
    private boolean mIsFetchingScore = false;
    private boolean mIsFetchingAchievementPlayer = false;
    private boolean mIsFetchingTopic = false;

    /**
     * Reads the game id and name from the launching intent; with a null intent all three fields
     * stay null, including mScoreType.
     */
    @Override
    public void initData(Intent intent) {
        // 获取gameId
        if (intent != null) {
            mGameId = intent.getStringExtra("gameId");
            mGameName = intent.getStringExtra("gameName");
            mScoreType = new ScoreType(mGameId, "0", 0, 0);
        }
    }

    @Override
    public void initView() {
        // View ids are looked up by resource name through ResourcesUtil rather than by generated
        // constants.
        mLnlGameInfo = (LinearLayout) findViewById(ResourcesUtil.getId("gcLnlGameInfo"));// 游戏相关信息
        mLnlProgress = (LinearLayout) findViewById(ResourcesUtil
                .getId("gcLnlProgress"));// 加载游戏相关信息中进度显示布局

        mIvGameIcon = (ImageView) findViewById(ResourcesUtil.getId("gcIvGameIcon"));
        mIvGameIcon.setBackgroundResource(Const.IMG_GAME);
        mTvGameName = (TextView) findViewById(ResourcesUtil.getId("gcTvGameName"));
        mTvGameUserNum = (TextView) findViewById(ResourcesUtil.getId("gcTvUserNum"));
        mTvGameAchievementNum = (TextView) findViewById(ResourcesUtil.getId("gcTvAchievementNum"));

        // Shows the intent's name at once; showGameInfo later overwrites it with the name returned
        // by the server.
        mTvGameName.setText(mGameName);

        mLvInfo = (ListView) findViewById(ResourcesUtil.getId("gcLvInfo"));
        // Clears any item listeners first; initListView sets them again per tab.
        mLvInfo.setOnScrollListener(this);
        mLvInfo.setOnItemClickListener(null);
        mLvInfo.setOnItemLongClickListener(null);
        // All four adapters are created up front and reused for the view's lifetime, so tab
        // switches never rebuild them.
        mAdapterDynamic = new MovementListAdapter(mActivity);
        mAdapterScore = new ScoreListAdapter(mActivity);
        mAdapterAchievementUser = new AchievementPlayerAdapter(mActivity);
        mAdapterTopic = new TopicalListAdapter(mActivity);

        mTabView = (TabView) findViewById(ResourcesUtil.getId("gcTabView"));
        // Label order sets the tab indices 0 to 3 that every switch on mTabIndex in this class
        // relies on.
        mTabView.initView(new int[]
            {
              ResourcesUtil.getString("gc_game_tab_dynamic"),
              ResourcesUtil.getString("gc_game_tab_leaderboard"),
              ResourcesUtil.getString("gc_game_tab_achievement"),
              ResourcesUtil.getString("gc_game_tab_topic")
            });
        // Each tab listener records its index, then calls initListView, which swaps in that tab's
        // adapter and reloads page 1.
        mTabView.setListener(0, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mTabIndex = 0;
                initListView();
            }
        });
        mTabView.setListener(1, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mTabIndex = 1;
                initListView();
            }
        });
        mTabView.setListener(2, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mTabIndex = 2;
                initListView();
            }
        });
        mTabView.setListener(3, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mTabIndex = 3;
                initListView();
            }
        });
        // Selects tab mTabIndex, which is 0 on first layout.
        mTabView.click(mTabIndex);
        // The header loads separately from the list, so the two requests can finish in either
        // order.
        refreshGameInfo();
    }

    public GameHomeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Loads the next page of the active tab only when more pages remain and that tab has no
     * pending request. The last visible row must be the adapter's last index, and the list must be
     * non-empty. For example, with getCount() of 8 the call fires only when mPosition is 7.
     */
    @Override
    public void getNextPage() {
        // mCurrentPage and mPageCount hold whatever the most recently finished request wrote,
        // whichever tab issued it.
        if (mCurrentPage < mPageCount) {
            switch (mTabIndex) {
                case 0:
                    if (!mIsFetchingDynamic
                        && mAdapterDynamic != null
                        && mPosition != -1
                        && mPosition == mAdapterDynamic.getCount() - 1
                        && mMovements.size() > 0) {
                        // Asks for the page after the last one received; the callback appends its
                        // rows to mMovements.
                        getGameMovements(mCurrentPage + 1);
                    }
                    break;
                case 1:
                    if (!mIsFetchingScore
                        && mAdapterScore != null
                        && mPosition != -1
                        && mPosition == mAdapterScore.getCount() - 1
                        && mScores.size() > 0) {
                        getGameScores(mCurrentPage + 1);
                    }
                    break;
                case 2:
                    if (!mIsFetchingAchievementPlayer
                        && mAdapterAchievementUser != null
                        && mPosition != -1
                        && mPosition == mAdapterAchievementUser.getCount() - 1
                        && mAchievementUsers.size() > 0) {
                        getPlayerAchivements(mCurrentPage + 1);
                    }
                    break;
                case 3:
                    if (!mIsFetchingTopic
                        && mAdapterTopic != null
                        && mPosition != -1
                        && mPosition == mAdapterTopic.getCount() - 1
                        && mTopicals.size() > 0) {
                        getGameTopicals(mCurrentPage + 1);
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Reloads the active tab from page 1. The list is cleared and the header hidden before the
     * request, so old rows vanish at once. If that tab already has a request pending, nothing
     * happens and the current rows stay.
     */
    @Override
    public void fetchData() {
        switch (mTabIndex) {
            case 0:
                if (!mIsFetchingDynamic) {
                    mMovements.clear();
                    mAdapterDynamic.setShowHeader(false);
                    mAdapterDynamic.notifyDataSetChanged();
                    getGameMovements(1);
                }
                break;
            case 1:
                if (!mIsFetchingScore) {
                    mScores.clear();
                    mAdapterScore.setShowHeader(false);
                    mAdapterScore.notifyDataSetChanged();
                    getGameScores(1);
                }
                break;
            case 2:
                if (!mIsFetchingAchievementPlayer) {
                    mAchievementUsers.clear();
                    mAdapterAchievementUser.setShowHeader(false);
                    mAdapterAchievementUser.notifyDataSetChanged();
                    getPlayerAchivements(1);
                }
                break;
            case 3:
                if (!mIsFetchingTopic) {
                    mTopicals.clear();
                    mAdapterTopic.setShowHeader(false);
                    mAdapterTopic.notifyDataSetChanged();
                    getGameTopicals(1);
                }

                break;
            default:
                break;
        }

    }

    /**
     * 获取游戏动态
     * 
     * @param currPage
     */
    private void getGameMovements(int currPage) {
        // The flag is set before the asynchronous call, so scroll events during the request cannot
        // start a second one.
        mIsFetchingDynamic = true;
        Movement.getGamerMovement(mGameId, currPage, PAGE_SIZE, new Movement.MovementListCallback() {

            @Override
            public void onSuccess(List<Movement> movements, int pageCount, int currPage) {
                // Stores the paging the server reports; later paging checks for any tab read these
                // values.
                mPageCount = pageCount;
                mCurrentPage = currPage;
                mIsFetchingDynamic = false;
                mMovements.addAll(movements);
                mAdapterDynamic.setShowHeader(true);
                // Turns off the next-page indicator on the last page: pageCount 3 with currPage 3
                // gives false, while currPage 2 gives true.
                mAdapterDynamic.setHasNextPage(mCurrentPage >= mPageCount ? false : true);
                mAdapterDynamic.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String msg) {
                // On failure the loaded rows stay, the message is shown and the header reappears;
                // clearing the flag lets a later scroll retry.
                mIsFetchingDynamic = false;
                Util.showMessage(mActivity, msg);
                mAdapterDynamic.setShowHeader(true);
                mAdapterDynamic.notifyDataChanged(true);
            }
        });

    }

    /**
     * 获取游戏排行榜
     * 
     * @param currPage
     */
    private void getGameScores(int currPage) {
        mIsFetchingScore = true;
        Score.getScores(mScoreType, currPage, PAGE_SIZE, new Score.GetScoresCallback() {

            @Override
            public void onSuccess(Score myScore, List<Score> scores, int pageCount, int currPage) {
                mIsFetchingScore = false;
                mPageCount = pageCount;
                mCurrentPage = currPage;
                // On the first page only, the player's own score goes to index 0 with isMyScore
                // set, so it heads the board. Later pages never repeat it, and the row is counted
                // in the adapter even though it is not part of the server's page.
                if (mCurrentPage == 1 && myScore != null) {
                    myScore.isMyScore = true;
                    scores.add(0, myScore);
                }
                // Rows are appended, so page 2 lands after page 1's entries and the player's own
                // row.
                mScores.addAll(scores);
                mAdapterScore.setShowHeader(true);
                mAdapterScore.setHasNextPage(mCurrentPage >= mPageCount ? false : true);
                mAdapterScore.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String msg) {
                Util.showMessage(mActivity, msg);
                mAdapterScore.setShowHeader(true);
                mAdapterScore.notifyDataChanged(true);
                mIsFetchingScore = false;
            }
        });
    }

    /**
     * 成就达人列表
     * 
     * @param currPage
     */
    private void getPlayerAchivements(int currPage) {
        mIsFetchingAchievementPlayer = true;
        // The list feeds the achievement tab; its callback updates the shared paging fields like
        // the other loaders do.
        Achievement.getPlayersLeaderboard(mGameId, false, currPage, PAGE_SIZE, new Achievement.GetPlayersCallback() {

            @Override
            public void onSuccess(List<User> users, int pageCount, int currPage) {
                mIsFetchingAchievementPlayer = false;
                mPageCount = pageCount;
                mCurrentPage = currPage;
                // Appends users, so each row here can be opened from the tab 2 item click
                // listener.
                mAchievementUsers.addAll(users);
                mAdapterAchievementUser.setShowHeader(true);
                mAdapterAchievementUser.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String msg) {
                mIsFetchingAchievementPlayer = false;
                Util.showMessage(mActivity, msg);
                mAdapterAchievementUser.setShowHeader(true);
                mAdapterAchievementUser.notifyDataChanged(true);
            }
        });
    }

    /**
     * 获取游戏话题
     * 
     * @param currPage
     */
    private void getGameTopicals(int currPage) {
        mIsFetchingTopic = true;
        Topical.getAllTopicals(mGameId, currPage, PAGE_SIZE, new Topical.GetTopicalCallback() {

            @Override
            public void onSuccess(List<Topical> topicals, int pageCount, int currentPage, long totalRows) {
                mPageCount = pageCount;
                mCurrentPage = currentPage;
                // Only the topic loader writes mTotalRows, from the server's row count.
                mTotalRows = totalRows;
                mIsFetchingTopic = false;
                mTopicals.addAll(topicals);
                mAdapterTopic.setShowHeader(true);
                // Same last-page rule as the other tabs: no indicator once mCurrentPage reaches
                // mPageCount.
                mAdapterTopic.setHasNextPage(mCurrentPage >= mPageCount ? false : true);
                mAdapterTopic.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String msg) {
                mIsFetchingTopic = false;
                Util.showMessage(mActivity, msg);
                mAdapterTopic.setShowHeader(true);
                mAdapterTopic.notifyDataChanged(true);
            }
        });
    }

    /**
     * 创建好初始化Listview
     */
    private void initListView() {
        // Binds the active tab's list to its adapter and sets that tab's item click behavior. It
        // releases the other three adapters and refetches page 1 through refresh, so every tab
        // selection discards loaded rows and starts over.
        switch (mTabIndex) {
            case 0:
                mAdapterDynamic.setItems(mMovements);
                mLvInfo.setAdapter(mAdapterDynamic);
                // Clears any click listener left by tab 2 or 3, since movement and score rows open
                // nothing.
                mLvInfo.setOnItemClickListener(null);
                mAdapterAchievementUser.release();
                mAdapterScore.release();
                mAdapterTopic.release();
                break;
            case 1:
                mAdapterScore.setItems(mScores);
                mLvInfo.setAdapter(mAdapterScore);
                mLvInfo.setOnItemClickListener(null);
                mAdapterAchievementUser.release();
                mAdapterDynamic.release();
                mAdapterTopic.release();
                break;
            case 2:
                mAdapterAchievementUser.setItems(mAchievementUsers);
                mLvInfo.setAdapter(mAdapterAchievementUser);
                mLvInfo.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The row's item is cast to User; a null item opens nothing.
                        User user = (User) parent.getItemAtPosition(position);
                        if (user != null) {
                            // CommunityChildActivity picks its screen from viewKey; the user id,
                            // name and this game id tell it whose achievements to show.
                            Intent intent = new Intent(mActivity, CommunityChildActivity.class);
                            intent.putExtra("viewKey", "ACHIEVEMENT_OF_USER");
                            intent.putExtra("userId", user.getUserId());
                            intent.putExtra("userName", user.getName());
                            intent.putExtra("gameId", mGameId);
                            mActivity.startActivity(intent);

                        }
                    }
                });
                mAdapterScore.release();
                mAdapterDynamic.release();
                mAdapterTopic.release();
                break;
            case 3:
                mAdapterTopic.setItems(mTopicals);
                mLvInfo.setAdapter(mAdapterTopic);
                mLvInfo.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Topic rows open the reply list. The topic id is used to request replies,
                        // and the remaining extras let that screen show the topic without
                        // refetching it.
                        Topical topical = (Topical) parent.getItemAtPosition(position);
                        if (topical != null) {
                            Intent intent = new Intent(mActivity, CommunityChildActivity.class);
                            intent.putExtra("viewKey", "TOPIC_REPLY_LIST");
                            intent.putExtra("topicalId", topical.getTopicalId());// 话题id,用于请求获取response
                            intent.putExtra("content", topical.getContent());// 话题内容
                            intent.putExtra("name", topical.getName());// 话题用户姓名
                            intent.putExtra("userId", topical.getUserId());// 话题用户id
                            intent.putExtra("responseNum", topical.getResponseNum());
                            intent.putExtra("createDate", topical.getCreateDate());
                            mActivity.startActivity(intent);
                        }

                    }
                });
                mAdapterAchievementUser.release();
                mAdapterDynamic.release();
                mAdapterScore.release();
                break;
            default:
                break;
        }
        // Calls fetchData for the newly active tab.
        refresh();
    }

    /**
     * 刷新游戏信息栏
     */
    private void refreshGameInfo() {
        // A locally cached copy of the game supplies the icon right away; the header stays hidden
        // behind the progress layout until the server answers.
        final Game cacheGame = DBHelper.getHelper(mActivity).getGameById(mGameId);
        if (cacheGame != null) {
            Game.getGameIcon(mActivity, cacheGame, mIvGameIcon);
        }
        mLnlGameInfo.setVisibility(View.GONE);
        mLnlProgress.setVisibility(View.VISIBLE);
        Game.getGameInfo(mGameId, new Game.LoadCallback() {

            // With no game details the screen cannot work, so a failure closes the activity.
            @Override
            public void onFailure(String msg) {
                Util.showMessage(mActivity, ResourcesUtil.getString("gc_game_no_detail_info"));
                mActivity.finish();
            }

            @Override
            public void onSuccess(Game game) {
                // A successful call returning null is treated like a failure and also closes the
                // activity.
                if (game == null) {
                    Util.showMessage(mActivity, ResourcesUtil.getString("gc_game_no_detail_info"));
                    mActivity.finish();
                } else {
                    // Saves the fresh game record so the next visit can show its icon from the
                    // cache.
                    DBHelper.getHelper(mActivity).saveGame(game);// 缓存有用游戏
                    showGameInfo(game);
                    // 缓存中没有图标时才重新加载
                    if (cacheGame == null || cacheGame.getGameIconBlob() == null) {
                        // The icon is fetched again only when the cache had no game or no icon
                        // bytes, so a cached icon is never loaded twice.
                        Game.getGameIcon(mActivity, game, mIvGameIcon);
                    }
                }
            }
        });
    }

    /**
     * 显示游戏信息栏
     * 
     * @param game
     */
    private void showGameInfo(Game game) {
        // Swaps the progress layout for the info layout and fills the two counters from resource
        // format strings with the game's user and achievement numbers.
        if (game != null) {
            mLnlProgress.setVisibility(View.GONE);
            mLnlGameInfo.setVisibility(View.VISIBLE);
            mTvGameName.setText(game.getGameName());
            mTvGameUserNum.setText(String.format(mActivity.getString(ResourcesUtil.getString("gc_game_user_num")),
                game.getUserNum()));
            mTvGameAchievementNum.setText(String.format(mActivity.getString(ResourcesUtil.getString("gc_game_achievement_num")),
                game.getAchievementNum()));
        }
    }

    /**
     * Refreshing this view means refetching page 1 of whichever tab is active.
     */
    @Override
    public void refresh() {
        fetchData();
    }

    /**
     * During touch or fling scrolling the active adapter is marked busy. When scrolling stops it
     * is marked idle and redrawn, the last visible row is recorded, and the next page is tried.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case SCROLL_STATE_IDLE:
                updateAdapterState(false);
                mPosition = view.getLastVisiblePosition();
                getNextPage();
                break;
            case SCROLL_STATE_FLING:
                updateAdapterState(true);
                break;
            case SCROLL_STATE_TOUCH_SCROLL:
                updateAdapterState(true);
                break;
            default:
                break;
        }

    }

    /**
     * 通知适配器更新状态,只有切换scroll状态完全停止和滚动开始的时候,才会通知更新
     * 
     * @param isBusy
     */
    private void updateAdapterState(boolean isBusy) {
        // Only the active tab's adapter changes state. On becoming idle it is redrawn so rows
        // drawn while busy render fully; going busy does not force a redraw.
        switch (mTabIndex) {
            case 0:
                mAdapterDynamic.setBusy(isBusy);
                if (!isBusy) {
                    mAdapterDynamic.notifyDataSetChanged();
                }
                break;
            case 1:
                mAdapterScore.setBusy(isBusy);
                if (!isBusy) {
                    mAdapterScore.notifyDataSetChanged();
                }
                break;
            case 2:
                mAdapterAchievementUser.setBusy(isBusy);
                if (!isBusy) {
                    mAdapterAchievementUser.notifyDataSetChanged();
                }
                break;
            case 3:
                mAdapterTopic.setBusy(isBusy);
                if (!isBusy) {
                    mAdapterTopic.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }

    /**
     * When all rows fit on screen the user cannot scroll to reach the idle-state path, so this
     * path tries paging instead. For example, with 5 rows all visible (visibleItemCount 5,
     * totalItemCount 5) it records the last position and calls getNextPage. A list of 0 or 1 rows
     * is skipped.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // 列表内容全部可见时尝试加载下一页
        if (visibleItemCount == totalItemCount && totalItemCount > 1) {
            mPosition = view.getLastVisiblePosition();
            getNextPage();
        }
    }

    /**
     * Lets BaseView release its state first, then empties each tab's backing list and releases its
     * adapter, covering all four tabs regardless of which one is active.
     */
    @Override
    public void release() {
        super.release();
        mAchievementUsers.clear();
        mAdapterAchievementUser.release();
        mMovements.clear();
        mAdapterDynamic.release();
        mScores.clear();
        mAdapterScore.release();
        mTopicals.clear();
        mAdapterTopic.release();
    }
}
