/*
 * Contract for turning an update response stream into an UpdateInfo.
 */
package com.app.update;

import java.io.InputStream;

/**
 * 文件描述：xml解析器
 */
public interface UpdateParser {

    UpdateInfo parse(InputStream inputStream) throws Exception;
}
