/*
 * Pairs a value with its display text; toString returns the text, so a list that renders items
 * through toString shows the label, while getValue keeps the value.
 */
package cn.telvebex.gamecommunity.resource;

/**
 * A value with its label, the item of the spinners. The label is what the spinner shows.
 */
public class ListItem {
	private String value;
	private String text;

	public ListItem(String value, String text) {
		this.value = value;
		this.text = text;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return text;
	}
}
