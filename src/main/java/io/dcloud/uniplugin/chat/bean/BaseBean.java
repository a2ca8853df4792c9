package io.dcloud.uniplugin.chat.bean;

import java.io.Serializable;

/**
 * 基础模型
 */

public class BaseBean implements Serializable {
}
