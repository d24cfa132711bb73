package app.transfer;

/**
 * 注册表持有者
 *
 * 持有一个静态的 EventBus2 实例
 */
public class RegistryHolder {

	// 静态实例，用于共享存取
	private static EventBus2 instance = new EventBus2();

	/**
	 * 获取注册表持有者实例
	 *
	 * @return EventBus2实例
	 */
	public static EventBus2 getInstance() {
		// Separate from the other holders' buses; the same instance is returned on every call.
		return instance;
	}

	/**
	 * 空白类，用于表示空值或占位
	 */
	public static class Blank {
	}
}
