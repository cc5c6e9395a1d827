/*
 * Plain holder of a community menu entry, with setters for every field but getters only for key,
 * name, parentKey and showOrder; id and the icon bytes can be set but not read back here.
 */
package cn.telvebex.gamecommunity.resource;

/**
 * An entry of the community menu, sent at login. The roots INTERACTION, USERHOME and STROLL have
 * parent key "0"; their entries name them as parent key.
 */
public class Module {
	private long id;
	private String key;
	private String name;
	private String parentKey;
	private int showOrder;
	/**
	 * The array is stored as given, not copied, so later changes to the caller's array show here.
	 */
	private byte[] moduleIconBlob;

	public void setId(long id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getParentKey() {
		return parentKey;
	}

	public void setParentKey(String parentKey) {
		this.parentKey = parentKey;
	}

	public int getShowOrder() {
		return showOrder;
	}

	public void setShowOrder(int showOrder) {
		this.showOrder = showOrder;
	}

	public void setModuleIconBlob(byte[] moduleIconBlob) {
		this.moduleIconBlob = moduleIconBlob;
	}
}
