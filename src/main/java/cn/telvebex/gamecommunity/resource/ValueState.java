package cn.telvebex.gamecommunity.resource;

/**
 * Four values of a request, kept to tell a repeated request from a changed one. Two states are equal
 * when all four values are equal (nulls included).
 */
public class ValueState {
	private final String value1;
	private final String value2;
	private final String value3;
	private final String value4;

	public ValueState(String value1, String value2, String value3, String value4) {
		this.value1 = value1;
		this.value2 = value2;
		this.value3 = value3;
		this.value4 = value4;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ValueState)) {
			return false;
		}
		ValueState vs = (ValueState) o;
		return same(value1, vs.value1) && same(value2, vs.value2) && same(value3, vs.value3) && same(value4, vs.value4);
	}

	@Override
	public int hashCode() {
		return java.util.Arrays.hashCode(new String[] { value1, value2, value3, value4 });
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
