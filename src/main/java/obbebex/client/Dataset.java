package obbebex.client;

/**
 * A dataset offered by the web service in on-demand mode. The code is the pool name that callers
 * of <code>McConnection</code> use, and the value is what the web service calls receive.
 */
class Dataset {

	private String code;

	private String value;

	Dataset(String code, String value) {
		this.code = code;
		this.value = value;
	}

	public String getCode() {
		return code;
	}

	public String getValue() {
		return value;
	}
}
