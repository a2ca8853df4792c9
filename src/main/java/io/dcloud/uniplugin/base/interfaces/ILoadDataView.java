/*
 * Lets a data-loading view supply the Android Context its loaders need.
 */
package io.dcloud.uniplugin.base.interfaces;

import android.content.Context;

/**
 * 获取数据
 */
public interface ILoadDataView {
    Context context();
}
