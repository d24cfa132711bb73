package app.transfer;

/**
 * 配置存储
 * 
 * 持有一个静态的 EventBus2 实例
 */
public class ConfigStore {
	
	// 静态实例，用于共享存取
	private static EventBus2 instance = new EventBus2();

	/**
	 * 获取配置存取实例
	 *
	 * @return EventBus2实例
	 */
	public static EventBus2 getInstance() {
		// The same bus every time; it is set once at class load and never reassigned here.
		return instance;
	}
	
	/**
	 * 配置槽类，用于存储数据的容器
	 */
	public static class ConfigSlot {
		/** 槽中存储的值 */
		public Object val;
	}
}
