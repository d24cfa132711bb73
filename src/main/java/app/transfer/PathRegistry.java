/*
 * A process-wide set of path strings that any thread can add to, query or clear. Every access
 * locks PathRegistry.class, so the HashSet is never used by two threads at once. null is never
 * stored: add ignores it and contains returns false for it.
 */
package app.transfer;

import java.util.HashSet;

/**
 * 路径注册表
 * 
 * 用于存储和管理文件路径集合，添加和清空操作是同步的
 */
public class PathRegistry {
    /** 存储路径的集合 */
    private static HashSet<String> paths;
    
    // 静态初始化块，初始化路径集合
    static {
        paths = new HashSet<String>();
    }

    /**
     * 添加路径到注册表
     * @param path 要添加的路径
     */
    public static void add(String path) {
        if (path != null) {
            // The null check runs before the lock is taken, so a null path costs no locking.
            synchronized (PathRegistry.class) {
                paths.add(path);
            }
        }
    }

    /**
     * 清空路径注册表
     */
    public static void clear() {
        synchronized (PathRegistry.class) {
            paths.clear();
        }
    }

    /**
     * 检查路径是否存在于注册表中
     * @param path 要检查的路径
     * @return 如果路径存在返回true，否则返回false
     */
    public static boolean contains(String path) {
        if (path == null) {
            return false;
        }
        synchronized (PathRegistry.class) {
            // The lookup happens under the same lock as add and clear, so it never sees the set
            // while it is being changed.
            return paths.contains(path);
        }
    }
}
