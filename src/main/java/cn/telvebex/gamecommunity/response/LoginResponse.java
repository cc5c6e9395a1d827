package cn.telvebex.gamecommunity.response;

import java.util.List;

import org.json.JSONObject;

import cn.telvebex.gamecommunity.resource.Category;
import cn.telvebex.gamecommunity.resource.Module;
import cn.telvebex.gamecommunity.resource.User;
import cn.telvebex.gamecommunity.utility.JsonUtil;

/**
 * The answer to a login: the user, and the category and menu configuration of the community.
 */
public class LoginResponse extends Response {

	public LoginResponse(JSONObject json) {
		super(json);
	}

	public User getUser() {
		return JsonUtil.fromJson(getJson().optJSONObject("user"), User.class);
	}

	public int getCategoryVersion() {
		return getJson().optInt("categoryVersion");
	}

	public List<Category> getCategories() {
		return JsonUtil.listFromJson(getJson().optJSONArray("categories"), Category.class);
	}

	public List<Module> getModules() {
		return JsonUtil.listFromJson(getJson().optJSONArray("modules"), Module.class);
	}
}
