package app.transfer;

/**
 * 共享文本存储
 * 
 * 持有一个静态的 EventBus2 实例
 */
public class SharedTextStore {
	
	// 静态实例，用于共享存取
	private static EventBus2 instance = new EventBus2();

	/**
	 * 获取共享文本存取实例
	 *
	 * @return EventBus2实例
	 */
	public static EventBus2 getInstance() {
		// Always this holder's own bus, separate from the buses of the other holder classes.
		return instance;
	}
	
	/**
	 * 文本条目类，包含两个字符串字段和一个布尔字段
	 */
	public static class TextEntry {
		/**
		 * All three fields are public and start as null, false and null.
		 */
		public String tag;
		public boolean status;
		public String uri;
	}
}
