package app.transfer;

/**
 * 缓存持有者
 * 
 * 持有一个静态的 EventBus2 实例
 */
public class CacheHolder {
	
	// 静态实例，用于共享存取
	private static EventBus2 instance = new EventBus2();

	/**
	 * 获取缓存持有者实例
	 *
	 * @return EventBus2实例
	 */
	public static EventBus2 getInstance() {
		// One bus per class, created at class load and shared by every caller of this holder.
		return instance;
	}
	
	/**
	 * 空的占位符类
	 */
	public static class Placeholder {
	}
}
