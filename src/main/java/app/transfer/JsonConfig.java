package app.transfer;

import org.json.JSONObject;

/**
 * JSON配置类，用于读取JSON格式的配置数据
 */
public class JsonConfig {
	
	/**
	 * 从JSON配置中获取字符串值
	 * @param key 要查找的键名
	 * @param defaultValue 默认值
	 * @return 对应键的字符串值，键不存在时返回默认值；没有配置时返回null
	 */
	public static String getString(String key, String defaultValue) {
		JSONObject config=JsonHolder.getJsonObject();
		if (config != null) {
			return config.optString(key, defaultValue);
		}
		// With no config loaded this returns null, not defaultValue, which differs from getInt.
		return null;
	}
	
	/**
	 * 从JSON配置中获取整数值
	 * @param key 要查找的键名
	 * @param defaultValue 默认值
	 * @return 对应键的整数值，如果不存在则返回默认值
	 */
	public static int getInt(String key, int defaultValue) {
		JSONObject config=JsonHolder.getJsonObject();
		if (config != null) {
			// optInt also falls back to defaultValue when the stored value can't be read as an int.
			return config.optInt(key, defaultValue);
		}
		// With no config loaded defaultValue is returned.
		return defaultValue;
	}

	/**
	 * 从JSON配置中获取字符串值（getString的别名方法）
	 * @param key 要查找的键名
	 * @param defaultValue 默认值
	 * @return 同 getString
	 */
	public static String getStringValue(String key, String defaultValue) {
		return getString(key, defaultValue);
	}

	/**
	 * 获取 rateType 配置值
	 * @return rateType，默认为2
	 */
	public static int getRateType() {
		// Gives 2 when the key is missing or no config is loaded.
		return getInt("rateType", 2);
	}
}
