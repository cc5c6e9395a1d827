/*
 * Shows a paged leaderboard in four spans: total, day, week and month. Each span keeps its own
 * score list, adapter and fetching flag, but all of them share one ListView and the page counters
 * mCurrentPage, mPageCount and mPosition. initView must run first, because it creates the adapters
 * and wires the tab listeners. A tab click sets mLeaderboardDataSpan, binds that span's list and
 * adapter, releases the other adapters and reloads page 1. Scroll callbacks record the last
 * visible row, and getScores appends each page that arrives to the list it was started for.
 */
package cn.telvebex.gamecommunity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import cn.telvebex.gamecommunity.adapter.ScoreListAdapter;
import cn.telvebex.gamecommunity.resource.Score;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.ScoreType;
import cn.telvebex.gamecommunity.utility.Util;

import java.util.ArrayList;
import java.util.List;

public class ScoreView extends BaseView implements AbsListView.OnScrollListener {

    /**
     * Rows asked for per request; page 1 can hold one extra row, because the player's own score is
     * put in front, so 8 becomes 9.
     */
    private static final int PAGE_SIZE = 8;

    private ListView mLvLeaderboard;
    private ScoreListAdapter mAdapterTotal;
    private ScoreListAdapter mAdapterDay;
    private ScoreListAdapter mAdapterWeek;
    private ScoreListAdapter mAdapterMonth;
    /**
     * Each list is handed to its adapter by setItems on a tab click, emptied by fetchData before
     * page 1 and by release.
     */
    private List<Score> mScoresTotal = new ArrayList<Score>();
    private List<Score> mScoresDay = new ArrayList<Score>();
    private List<Score> mScoresWeek = new ArrayList<Score>();
    private List<Score> mScoresMonth = new ArrayList<Score>();
    /**
     * One flag per span, so a request still open for a hidden tab does not block loading the tab
     * now shown.
     */
    private boolean mIsFetchingScoresTotal = false;
    private boolean mIsFetchingScoresDay = false;
    private boolean mIsFetchingScoresWeek = false;
    private boolean mIsFetchingScoresMonth = false;
    // 0 = total, 1 = day, 2 = week, 3 = month
    private int mLeaderboardDataSpan;
    private int mLeaderboardType;
    private String mLeaderboardId;

    public ScoreView(Context context) {
        super(context);
    }

    public ScoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Loads the next page only when no request for that list is pending, more pages remain, a
     * last-visible position was recorded, that position is the adapter's last row, and the list
     * already has rows. An empty first load therefore never starts paging.
     */
    private void getNextPage(ScoreListAdapter adapter, List<Score> scores) {
        // The adapter is matched by identity; any adapter that is not day, week or month, null
        // included, reads the total flag.
        boolean fetching = adapter == mAdapterDay ? mIsFetchingScoresDay : adapter == mAdapterWeek ? mIsFetchingScoresWeek
                : adapter == mAdapterMonth ? mIsFetchingScoresMonth : mIsFetchingScoresTotal;
        // Example: if the adapter counts 8 rows, paging starts only once mPosition is 7 and
        // mCurrentPage is below mPageCount.
        if (!fetching && mCurrentPage < mPageCount && adapter != null && mPosition != -1 && mPosition == adapter.getCount() - 1 && scores.size() > 0) {
            // The request uses the current span, so the adapter and list passed in must belong to
            // that span; every caller picks them by mLeaderboardDataSpan.
            getScores(mLeaderboardDataSpan, adapter, scores, mCurrentPage + 1);
        }
    }

    /**
     * Marks the span as fetching before the request. Both callbacks clear that span's flag, so
     * refresh() can reload it again after either success or failure, even after a tab change.
     */
    private void getScores(final int leaderboardDataSpan, final ScoreListAdapter adapter, final List<Score> scores, int pageNumber) {
        // Set before the call, so scroll events that arrive while it runs cannot start a second
        // request for this span.
        updateFetchingValue(leaderboardDataSpan, true);
        // Leaderboard id and type come from initView; the span is the captured parameter, not the
        // field, which may change before the answer comes.
        Score.getScores(new ScoreType(mCurrentGameId, mLeaderboardId, mLeaderboardType, leaderboardDataSpan),
                pageNumber,
                PAGE_SIZE,
                new Score.GetScoresCallback() {

                    @Override
                    public void onSuccess(Score myScore, List<Score> scoresResult, int pageCount, int currentPage) {
                        updateFetchingValue(leaderboardDataSpan, false);
                        // the page counters are the shown tab's: a late answer of another tab
                        // leaves them
                        if (leaderboardDataSpan == mLeaderboardDataSpan) {
                            mPageCount = pageCount;
                            mCurrentPage = currentPage;
                        }
                        // Only page 1 gets the own score, inserted at index 0 so it leads the
                        // list.
                        if (currentPage == 1 && myScore != null) {
                            // 自己的得分
                            myScore.isMyScore = true;
                            scoresResult.add(0, myScore);
                        }
                        // Appends to the list captured for this request, which may belong to a tab
                        // no longer shown.
                        scores.addAll(scoresResult);
                        adapter.setShowHeader(true);
                        // Uses this answer's own numbers; for example, page 2 of 3 gives true.
                        adapter.setHasNextPage(currentPage < pageCount);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(String message) {
                        Util.showMessage(mActivity, message);
                        // Undoes fetchData's setShowHeader(false); rows already loaded stay in
                        // place.
                        adapter.setShowHeader(true);
                        adapter.notifyDataChanged(true);
                        updateFetchingValue(leaderboardDataSpan, false);
                    }
                });
    }

    /**
     * Acts only on the shown span's adapter: busy while touching or flinging, and on idle it
     * redraws and tries the next page.
     */
    private void updateAdapterState(boolean busy) {
        switch (mLeaderboardDataSpan) {
            case 1:
                mAdapterDay.setBusy(busy);
                if (!busy) {
                    mAdapterDay.notifyDataSetChanged();
                    getNextPage(mAdapterDay, mScoresDay);
                }
                break;
            case 2:
                mAdapterWeek.setBusy(busy);
                if (!busy) {
                    mAdapterWeek.notifyDataSetChanged();
                    getNextPage(mAdapterWeek, mScoresWeek);
                }
                break;
            case 3:
                mAdapterMonth.setBusy(busy);
                if (!busy) {
                    mAdapterMonth.notifyDataSetChanged();
                    getNextPage(mAdapterMonth, mScoresMonth);
                }
                break;
            default:
                mAdapterTotal.setBusy(busy);
                if (!busy) {
                    mAdapterTotal.notifyDataSetChanged();
                    getNextPage(mAdapterTotal, mScoresTotal);
                }
                break;
        }
    }

    /**
     * The default branch takes 0 and any other value, as do the other span switches here, so an
     * unknown span behaves as total.
     */
    private void updateFetchingValue(int leaderboardDataSpan, boolean isFetching) {
        switch (leaderboardDataSpan) {
            case 1:
                mIsFetchingScoresDay = isFetching;
                break;
            case 2:
                mIsFetchingScoresWeek = isFetching;
                break;
            case 3:
                mIsFetchingScoresMonth = isFetching;
                break;
            default:
                mIsFetchingScoresTotal = isFetching;
                break;
        }
    }

    /**
     * Unlike refresh, this path does not check the fetching flag before reloading.
     */
    @Override
    public void fetchData() {
        switch (mLeaderboardDataSpan) {
            case 1:
                fetchData(mAdapterDay, mScoresDay);
                break;
            case 2:
                fetchData(mAdapterWeek, mScoresWeek);
                break;
            case 3:
                fetchData(mAdapterMonth, mScoresMonth);
                break;
            default:
                fetchData(mAdapterTotal, mScoresTotal);
                break;
        }
    }

    /**
     * Clearing and hiding the header first empties the list at once; page 1's answer then resets
     * the page counters for this span.
     */
    public void fetchData(ScoreListAdapter adapter, List<Score> scores) {
        scores.clear();
        adapter.setShowHeader(false);
        adapter.notifyDataSetChanged();
        getScores(mLeaderboardDataSpan, adapter, scores, 1);
    }

    @Override
    public void getNextPage() {
        switch (mLeaderboardDataSpan) {
            case 1:
                getNextPage(mAdapterDay, mScoresDay);
                break;
            case 2:
                getNextPage(mAdapterWeek, mScoresWeek);
                break;
            case 3:
                getNextPage(mAdapterMonth, mScoresMonth);
                break;
            default:
                getNextPage(mAdapterTotal, mScoresTotal);
                break;
        }
    }

    /**
     * Adapters are created before the tab listeners that use them, and tab 0 is selected last,
     * after all four listeners are set.
     */
    public void initView(int leaderboardType, String leaderboardId) {
        mLeaderboardType = leaderboardType;
        mLeaderboardId = leaderboardId;

        mLvLeaderboard = (ListView) findViewById(ResourcesUtil.getId("gcLvScores"));
        // Scroll events drive paging through onScrollStateChanged and onScroll.
        mLvLeaderboard.setOnScrollListener(this);

        mAdapterTotal = new ScoreListAdapter(mActivity);
        mAdapterDay = new ScoreListAdapter(mActivity);
        mAdapterWeek = new ScoreListAdapter(mActivity);
        mAdapterMonth = new ScoreListAdapter(mActivity);

        TabView tabView = (TabView) findViewById(ResourcesUtil.getId("gcTabView"));
        // Tab order here matches span values 0 to 3 set by the listeners below.
        tabView.initView(new int[]{
                ResourcesUtil.getString("gc_leaderboard_title_total"), ResourcesUtil.getString("gc_leaderboard_title_day"),
                ResourcesUtil.getString("gc_leaderboard_title_week"), ResourcesUtil.getString("gc_leaderboard_title_month")});
        tabView.setListener(0, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The span is set first because setItems' list choice, refresh() and the request
                // it starts all go by it. The three other adapters are released while their tab
                // is hidden.
                mLeaderboardDataSpan = 0;
                mAdapterTotal.setItems(mScoresTotal);
                mLvLeaderboard.setAdapter(mAdapterTotal);
                mAdapterDay.release();
                mAdapterWeek.release();
                mAdapterMonth.release();
                refresh();
            }
        });
        tabView.setListener(1, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same steps as the total tab, for the day span.
                mLeaderboardDataSpan = 1;
                mAdapterDay.setItems(mScoresDay);
                mLvLeaderboard.setAdapter(mAdapterDay);
                mAdapterTotal.release();
                mAdapterWeek.release();
                mAdapterMonth.release();
                refresh();
            }
        });
        tabView.setListener(2, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same steps as the total tab, for the week span.
                mLeaderboardDataSpan = 2;
                mAdapterWeek.setItems(mScoresWeek);
                mLvLeaderboard.setAdapter(mAdapterWeek);
                mAdapterDay.release();
                mAdapterTotal.release();
                mAdapterMonth.release();
                refresh();
            }
        });
        tabView.setListener(3, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same steps as the total tab, for the month span.
                mLeaderboardDataSpan = 3;
                mAdapterMonth.setItems(mScoresMonth);
                mLvLeaderboard.setAdapter(mAdapterMonth);
                mAdapterDay.release();
                mAdapterWeek.release();
                mAdapterTotal.release();
                refresh();
            }
        });
        tabView.click(0);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                // Recorded before updateAdapterState, so getNextPage compares the row where
                // scrolling stopped.
                mPosition = view.getLastVisiblePosition();
                updateAdapterState(false);
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                updateAdapterState(true);
                break;

        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // When every row fits on screen no scroll happens, so this starts paging; for example, 5
        // of 5 rows visible. A list of one row does not qualify.
        if (visibleItemCount == totalItemCount && totalItemCount > 1) {
            mPosition = view.getLastVisiblePosition();
            getNextPage();
        }
    }

    @Override
    public void refresh() {
        switch (mLeaderboardDataSpan) {
            case 1:
                if (!mIsFetchingScoresDay) fetchData(mAdapterDay, mScoresDay);
                break;
            case 2:
                if (!mIsFetchingScoresWeek) fetchData(mAdapterWeek, mScoresWeek);
                break;
            case 3:
                if (!mIsFetchingScoresMonth) fetchData(mAdapterMonth, mScoresMonth);
                break;
            default:
                if (!mIsFetchingScoresTotal) fetchData(mAdapterTotal, mScoresTotal);
                break;
        }
    }

    @Override
    public void release() {
        mScoresDay.clear();
        mScoresMonth.clear();
        mScoresTotal.clear();
        mScoresWeek.clear();
        mAdapterDay.release();
        mAdapterWeek.release();
        mAdapterMonth.release();
        mAdapterTotal.release();
    }

}
