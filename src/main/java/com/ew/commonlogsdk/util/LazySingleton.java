/*
 * Supplies one shared LazySingleton, created on the first getInstance call and guarded by
 * double-checked locking on the class.
 */
package com.ew.commonlogsdk.util;

public class LazySingleton {

    // 使用volatile关键字防止指令重排序，确保多线程环境下的正确性
    private static volatile LazySingleton instance;

    // 私有构造器，防止外部实例化
    private LazySingleton() {}

    public static LazySingleton getInstance() {
        if (instance == null) {
            synchronized (LazySingleton.class) {
                // Checked again under the lock, since another thread may have set instance after
                // the first check.
                if (instance == null) {
                    instance = new LazySingleton();
                }
            }
        }
        return instance;
    }
}
