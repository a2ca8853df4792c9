package io.dcloud.uniplugin.base.interfaces;

/**
 * 服务接口
 */

public interface BaseService {

    /**
     * 启动
     */
    boolean start();

    /**
     * 停止
     */
    boolean stop();
}
