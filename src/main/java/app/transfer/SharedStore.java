package app.transfer;

/**
 * 共享存储
 * 
 * 持有一个静态的 EventBus2 实例
 */
public class SharedStore {
	
	// 静态实例，用于共享存取
	private static EventBus2 instance = new EventBus2();

	/**
	 * 获取共享存取实例
	 *
	 * @return EventBus2实例
	 */
	public static EventBus2 getInstance() {
		// Returns the same bus on every call; it is created once, when the class loads.
		return instance;
	}
	
	/**
	 * 槽类，用于存储共享数据的容器
	 */
	public static class Slot {
		/** 槽中存储的值 */
		public Object val;
	}
}
