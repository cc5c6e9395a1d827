/*
 * A dialog pinned to the top of the window that lists reminders and appears only when some arrive.
 * getAllReminds empties the list and requests all reminders. A non-empty answer fills the list and
 * messages mHandler, which redraws and shows the dialog. An empty answer or a failure leaves it
 * unshown. Tapping a reminder opens CommunityActivity at that reminder's request path, then closes
 * the dialog.
 */
package cn.telvebex.gamecommunity.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import cn.telvebex.gamecommunity.activity.CommunityActivity;
import cn.telvebex.gamecommunity.adapter.RemindAdapter;
import cn.telvebex.gamecommunity.resource.Remind;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;

import java.util.ArrayList;
import java.util.List;

public class RemindView extends Dialog {
	private View mContentView;
	private LayoutInflater mInflater;
	private Context mContext;
	private RemindAdapter mAdapter;
	private List<Remind> mReminds = new ArrayList<Remind>();

	private ListView mLvRemind;

	public RemindView(Context context) {
		// The default theme is looked up by name.
		this(context, ResourcesUtil.getStyle("Theme_dialog"));
	}

	public RemindView(Context context, int theme) {
		super(context, theme);

		mContext = context;
		// Must run before setContentView, because it inflates mContentView.
		initView();

		setContentView(mContentView);
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// Top gravity places the dialog at the upper edge of the window.
		lp.gravity = Gravity.TOP;
		window.setAttributes(lp);
	}

	private void initView() {
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContentView = mInflater.inflate(ResourcesUtil.getLayout("gc_popup_remind"), null);
		mAdapter = new RemindAdapter(mContext);
		mAdapter.setItems(mReminds);
		// The adapter receives this dialog.
		mAdapter.setRemindView(this);
		mLvRemind = (ListView) mContentView.findViewById(ResourcesUtil.getId("gcLvRemind"));
		mLvRemind.setAdapter(mAdapter);
		mLvRemind.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Remind remind = (Remind) parent.getItemAtPosition(position);
				if (remind != null) {
					startRemindDetails(remind);
				}
			}
		});

		ImageView ivClose = (ImageView) mContentView.findViewById(ResourcesUtil.getId("gcIvClose"));
		ivClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancel();
			}
		});
	}

	// Shows the dialog on the handler's thread once reminds have arrived
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			showAsDialog();
		}
	};

	private void showAsDialog() {
		// A dialog already on screen is cancelled first, then redrawn with the new list and shown
		// again.
		if (this.isShowing()) {
			cancel();
		}
		mAdapter.notifyDataSetChanged();
		show();
	}

	public void getAllReminds() {
		// Old reminders are dropped before the request, so a stale list is never shown.
		mReminds.clear();
		mAdapter.notifyDataSetChanged();
		Remind.getAllReminds(new Remind.GetRemindCallback() {
			@Override
			public void onSuccess(List<Remind> reminds) {
				// Null or empty results return without showing the dialog.
				if (reminds == null || reminds.size() == 0) {
					return;
				} else {
					// The list is filled before the message is sent, so showAsDialog redraws with
					// these items.
					mReminds.clear();
					mReminds.addAll(reminds);
					mHandler.sendEmptyMessage(0);
				}
			}

			@Override
			public void onFailure(String errorMsg) {
			}
		});
	}

	public void startRemindDetails(Remind remind) {
		// A null reminder only closes the dialog.
		if (remind == null) {
			cancel();
		} else {
			Intent intent = new Intent(mContext, CommunityActivity.class);
			// The reminder's request path and tab index 1 go to CommunityActivity, and the dialog
			// closes afterwards.
			intent.putExtra("DefaultFunctionKey", remind.getRequestPath());
			intent.putExtra("tabPageIndex", 1);
			mContext.startActivity(intent);
			cancel();
		}
	}
}
