package com.cocos.game;

import androidx.core.content.FileProvider;

/**
 * 分享桥接使用的 FileProvider 子类，用于对分享文件进行短期授权。
 */
public final class ShareFileProvider extends FileProvider {
}
