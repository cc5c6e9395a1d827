/*
 * Read-only holder with getters only. params starts as an empty ArrayList, and getParams returns
 * that same list rather than a copy, so callers that change it change the dialog.
 */
package cn.telvebex.gamecommunity.resource;

import java.util.ArrayList;
import java.util.List;

/**
 * What the server asks before a setting or share is sent: an icon key (category "LoginType" + key),
 * the entries to show and the path that takes the answer. The screens build the dialog from it.
 */
public class PromptDialog {
	private String iconKey;
	private String action;
	private List<Param> params = new ArrayList<Param>();

	public String getIconKey() {
		return iconKey;
	}

	public List<Param> getParams() {
		return params;
	}

	public String getAction() {
		return action;
	}
}
