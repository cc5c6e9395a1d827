/*
 * Builds a list of scores and shows it in an alert dialog. initView must run before showAsDialog,
 * because it inflates the content view; the layout is inflated with the context passed to
 * initView, while the dialog uses the one given to getInstance.
 */
package cn.telvebex.gamecommunity.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import cn.telvebex.gamecommunity.adapter.ScoreListAdapter;
import cn.telvebex.gamecommunity.resource.Score;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog with the leaderboard that comes back after a score is submitted, the player's own score
 * on top.
 */
public class ScoreRankView {

	private Context mContext;
	private View mContentView;
	private List<Score> mScores = new ArrayList<Score>();

	private ScoreRankView(Context context) {
		mContext = context;
	}

	/**
	 * A new view each time, bound to the context the game passes in.
	 */
	public static ScoreRankView getInstance(Context context) {
		return new ScoreRankView(context);
	}

	public void initView(Context context, List<Score> leaderboards, Score currentUserScore) {
		// The player's score is flagged and put first; a null score leaves just the leaderboard.
		if (currentUserScore != null) {
			currentUserScore.isMyScore = true;
			mScores.add(currentUserScore);
		}
		// mScores starts empty on each new instance, so one initView gives the player's score
		// followed by the leaderboard in its given order.
		mScores.addAll(leaderboards);
		mContentView = LayoutInflater.from(context).inflate(ResourcesUtil.getLayout("gc_view_score_rank"), null);
		ScoreListAdapter adapter = new ScoreListAdapter(context);
		adapter.setItems(mScores);
		adapter.setShowHeader(true);
		((ListView) mContentView.findViewById(ResourcesUtil.getId("gcLvScores"))).setAdapter(adapter);
	}

	public void showAsDialog() {
		// The OK button has no listener and only closes the dialog; back closes it as well.
		new AlertDialog.Builder(mContext).setTitle(ResourcesUtil.getString("gc_leaderboard_title_score"))
				.setView(mContentView).setPositiveButton(ResourcesUtil.getString("gc_ok"), null).setCancelable(true)
				.create().show();
	}
}
