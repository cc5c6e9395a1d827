/*
 * Help screen that shows a title built from a string resource plus a fixed version text, and a
 * body rendered from HTML.
 */
package cn.telvebex.gamecommunity.view;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.telvebex.gamecommunity.utility.ResourcesUtil;

public class SystemHelpView extends BaseView {

	public SystemHelpView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void initView() {
		TextView tvTitle = (TextView) findViewById(ResourcesUtil.getId("gcTvTitle"));
		String title = mActivity.getString(ResourcesUtil.getString("gc_system_help_title"));
		// The "{0}" placeholder is stripped and the version text is appended, instead of being
		// passed to a format call.
		title = title.replace("{0}", "");
		title += "2.0.0.8";
		tvTitle.setText(title);

		// toString drops any resource styling, so the text's markup is rendered by Html.fromHtml
		// instead.
		String content = mActivity.getText(ResourcesUtil.getString("gc_system_help_content")).toString();
		TextView tvContent = (TextView) findViewById(ResourcesUtil.getId("gcTvContent"));
		tvContent.setText(Html.fromHtml(content));
	}

	@Override
	public void fetchData() {}

	@Override
	public void refresh() {}

}
