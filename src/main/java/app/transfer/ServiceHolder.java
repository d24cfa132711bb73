package app.transfer;

/**
 * 服务持有者
 * 
 * 持有一个静态的 EventBus2 实例
 */
public class ServiceHolder {
	
	// 静态实例，用于共享存取
	private static EventBus2 instance = new EventBus2();
	
	/**
	 * 获取服务持有者实例
	 *
	 * @return EventBus2实例
	 */
	public static EventBus2 getInstance() {
		// Each holder class owns a separate bus, so events posted here never reach the other
		// holders.
		return instance;
	}
	
	/**
	 * 空的状态标记类
	 */
	public static class State {
	}
}
